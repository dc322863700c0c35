/*
 * Holds the settings a client of this library reads: broker and backend choice, exchange, queue
 * and routing names, serializers, retry and timeout values, mail settings for error emails,
 * scheduler and monitor logging, and thread pool sizing. Instances come from the Lombok builder,
 * and each field marked as a builder default takes its value from the matching private static
 * method whenever the builder was not given one. Every field is public and mutable, so code can
 * change a built instance directly. clone gives a field-by-field copy, so one base configuration
 * can be varied without touching the original's own field slots.
 */
package com.si.celery.conf;

import com.si.celery.enums.BackendType;
import com.si.celery.enums.BrokerType;
import com.si.celery.enums.QueuePersistenceType;
import com.si.celery.enums.ThreadPoolType;
import lombok.Builder;

import java.util.Map;

/**
 * Lombok generates the builder and an all-arguments constructor but no no-arguments constructor,
 * so instances are made through the builder. Calling build() with nothing set yields every default
 * below, with broker and databaseEngineOptions left null.
 */
@Builder
public class Config implements Cloneable {
    @Builder.Default
    public boolean brokerConnectionRetry = defaultBrokerConnectionRetry();

    @Builder.Default
    public String resultBackend = defaultResultBackend();

    @Builder.Default
    public String celeryCacheBackend = defaultCeleryCacheBackend();

    @Builder.Default
    public boolean sendEvents = defaultSendEvents();

    /**
     * The default is null, not an empty array, so a default Config has no queue list at all; a
     * clone holds the same array object as its source.
     */
    @Builder.Default
    public String[] queues = defaultQueues();

    @Builder.Default
    public String defaultExchangeType = defaultDefaultExchangeType();

    @Builder.Default
    public String defaultQueue = defaultDefaultQueue();

    @Builder.Default
    public String broadcastExchange = defaultBroadcastExchange();

    @Builder.Default
    public String broadcastExchangeType = defaultBroadcastExchangeType();

    @Builder.Default
    public String eventQueue = defaultEventQueue();

    @Builder.Default
    public String eventExchange = defaultEventExchange();

    @Builder.Default
    public String eventExchangeType = defaultEventExchangeType();

    @Builder.Default
    public String eventRoutingKey = defaultEventRoutingKey();

    @Builder.Default
    public String eventSerializer = defaultEventSerializer();

    @Builder.Default
    public String resultExchange = defaultResultExchange();

    @Builder.Default
    public String acceptContent = defaultAcceptContent();

    @Builder.Default
    public Integer workerPrefetchMultiplier = defaultWorkerPrefetchMultiplier();

    @Builder.Default
    public QueuePersistenceType defaultDeliveryMode = defaultDefaultDeliveryMode();

    @Builder.Default
    public String defaultRoutingKey = defaultDefaultRoutingKey();

    @Builder.Default
    public Long brokerConnectionTimeout = defaultBrokerConnectionTimeout();

    @Builder.Default
    public Integer brokerConnectionMaxRetries = defaultBrokerConnectionMaxRetries();

    @Builder.Default
    public String broadcastQueue = defaultBroadcastQueue();

    @Builder.Default
    public BackendType backendType = defaultBackendType();

    /**
     * This field has no builder default, so it stays null unless the builder sets it. Nothing in
     * this class derives it from brokerType.
     */
    public String broker;

    @Builder.Default
    public BrokerType brokerType = defaultBrokerType();

    @Builder.Default
    public boolean celerySendTaskErrorEmails = defaultCelerySendTaskErrorEmails();

    /**
     * Like queues, this defaults to null rather than an empty array, and a clone shares the array
     * with the instance it was copied from.
     */
    @Builder.Default
    public Admin[] admins = defaultAdmins();

    @Builder.Default
    public String serverEmail = defaultServerEmail();

    @Builder.Default
    public String mailHost = defaultMailHost();

    @Builder.Default
    public String mailHostUser = defaultMailHostUser();

    @Builder.Default
    public String mailHostPassword = defaultMailHostPassword();

    @Builder.Default
    public Integer mailPort = defaultMailPort();

    @Builder.Default
    public boolean alwaysEager = defaultAlwaysEager();

    @Builder.Default
    public boolean eagerPropogatesExceptions = defaultEagerPropogatesExceptions();

    @Builder.Default
    public boolean trackStarted = defaultTrackStarted();

    @Builder.Default
    public boolean acksLate = defaultAcksLate();

    @Builder.Default
    public boolean storeErrorsEvenIfIgnored = defaultStoreErrorsEvenIfIgnored();

    @Builder.Default
    public Integer taskResultExpires = defaultTaskResultExpires();

    @Builder.Default
    public boolean ignoreResult = defaultIgnoreResult();

    @Builder.Default
    public Integer maxCachedResults = defaultMaxCachedResults();

    @Builder.Default
    public QueuePersistenceType resultPersistent = defaultResultPersistent();

    @Builder.Default
    public String resultSerializer = defaultResultSerializer();

    /**
     * This field also lacks a default and stays null unless given. A clone shares the same map
     * object with its source, so changes to its entries show in both.
     */
    public Map<String, Object> databaseEngineOptions;

    @Builder.Default
    public Integer defaultRateLimit = defaultDefaultRateLimit();

    @Builder.Default
    public boolean disableRateLimits = defaultDisableRateLimits();

    @Builder.Default
    public String celerybeatLogLevel = defaultCelerybeatLogLevel();

    @Builder.Default
    public String celerybeatLogFile = defaultCelerybeatLogFile();

    @Builder.Default
    public String celerybeatScheduleFilename = defaultCelerybeatScheduleFilename();

    @Builder.Default
    public Long celerybeatMaxLoopInterval = defaultCelerybeatMaxLoopInterval();

    @Builder.Default
    public String celerymonLogLevel = defaultCelerymonLogLevel();

    @Builder.Default
    public String celerymonLogFile = defaultCelerymonLogFile();

    @Builder.Default
    public ThreadPoolType threadpoolExecutor = defaultThreadpoolExecutor();

    /**
     * Object.clone copies each field value, so primitives, strings and enums become independent
     * per field, while the arrays queues and admins and the options map remain the same objects in
     * both instances. Because Config implements Cloneable, super.clone does not throw here despite
     * the declared exception.
     */
    @Override
    public Config clone() throws CloneNotSupportedException {
        Config cfg = (Config) super.clone();
        // Looking up an enum constant by its own name returns that same constant, so the copy's
        // brokerType equals the original's. If brokerType was set to null through the builder,
        // name() throws NullPointerException and the clone fails.
        cfg.brokerType=BrokerType.valueOf(brokerType.name());
        return cfg;
    }

    /**
     * This is declared after clone but handled like the other defaults: the builder fills it from
     * defaultNumThreads when it is left unset.
     */
    @Builder.Default
    public Integer numThreads = defaultNumThreads();

    /**
     * Each default method is private and static so the generated builder can call it without an
     * instance. Changing a return value here changes what every builder-made Config gets when that
     * field is left unset, but not instances built earlier.
     */
    private static boolean defaultBrokerConnectionRetry() {
        return true;
    }

    private static String defaultResultBackend() {
        return null;
    }

    private static String defaultCeleryCacheBackend() {
        return null;
    }

    private static boolean defaultSendEvents() {
        return false;
    }

    private static String[] defaultQueues() {
        return null;
    }

    private static String defaultDefaultExchangeType() {
        return "direct";
    }

    private static String defaultDefaultQueue() {
        return "celery";
    }

    private static String defaultBroadcastExchange() {
        return "celeryctl";
    }

    private static String defaultBroadcastExchangeType() {
        return "fanout";
    }

    private static String defaultEventQueue() {
        return "celeryevent";
    }

    private static String defaultEventExchange() {
        return "celeryevent";
    }

    private static String defaultEventExchangeType() {
        return "topic";
    }

    private static String defaultEventRoutingKey() {
        return "celeryevent";
    }

    private static String defaultEventSerializer() {
        return "json";
    }

    private static String defaultResultExchange() {
        return "celeryresult";
    }

    private static String defaultAcceptContent() {
        return "application/json";
    }

    private static Integer defaultWorkerPrefetchMultiplier() {
        return 4;
    }

    /**
     * Messages default to PERSISTENT delivery while results use NONPERSISTENT through
     * defaultResultPersistent, so the two settings are chosen independently and must be changed
     * separately.
     */
    private static QueuePersistenceType defaultDefaultDeliveryMode() {
        return QueuePersistenceType.PERSISTENT;
    }

    private static String defaultDefaultRoutingKey() {
        return "celery";
    }

    private static Long defaultBrokerConnectionTimeout() {
        return 10000L;
    }

    private static Integer defaultBrokerConnectionMaxRetries() {
        return 1000;
    }

    private static String defaultBroadcastQueue() {
        return "celeryctl";
    }

    private static BackendType defaultBackendType() {
        return BackendType.RPC;
    }

    private static BrokerType defaultBrokerType() {
        return BrokerType.RABBITMQ;
    }

    private static boolean defaultCelerySendTaskErrorEmails() {
        return false;
    }

    private static Admin[] defaultAdmins() {
        return null;
    }

    private static String defaultServerEmail() {
        return "celery@localhost";
    }

    private static String defaultMailHost() {
        return "localhost";

    }

    /**
     * The user name and password both default to null, so a default Config carries no mail
     * credentials alongside its localhost host and port 25.
     */
    private static String defaultMailHostUser() {
        return null;
    }

    private static String defaultMailHostPassword() {
        return null;
    }

    private static Integer defaultMailPort() {
        return 25;
    }

    private static boolean defaultAlwaysEager() {
        return false;
    }

    private static boolean defaultEagerPropogatesExceptions() {
        return true;
    }

    private static boolean defaultTrackStarted() {
        return false;
    }

    private static boolean defaultAcksLate() {
        return true;
    }

    private static boolean defaultStoreErrorsEvenIfIgnored() {
        return false;
    }

    private static Integer defaultTaskResultExpires() {
        return 600000;
    }

    private static boolean defaultIgnoreResult() {
        return false;
    }

    private static Integer defaultMaxCachedResults() {
        return 100;
    }

    private static QueuePersistenceType defaultResultPersistent() {
        return QueuePersistenceType.NONPERSISTENT;
    }

    private static String defaultResultSerializer() {
        return "json";
    }

    private static Integer defaultDefaultRateLimit() {
        return -1;
    }

    /**
     * This returns true while defaultDefaultRateLimit supplies -1, so a default Config has rate
     * limits switched off and also holds that -1 limit value.
     */
    private static boolean defaultDisableRateLimits() {
        return true;
    }

    private static String defaultCelerybeatLogLevel() {
        return "INFO";
    }

    private static String defaultCelerybeatLogFile() {
        return null;
    }

    private static String defaultCelerybeatScheduleFilename() {
        return "celerybeat-schedule";
    }

    private static Long defaultCelerybeatMaxLoopInterval() {
        return 300000L;
    }

    private static String defaultCelerymonLogLevel() {
        return "INFO";
    }

    private static String defaultCelerymonLogFile() {
        return null;
    }

    /**
     * Worker threads default to a fork-join pool; numThreads is set separately and does not change
     * when this is changed.
     */
    private static ThreadPoolType defaultThreadpoolExecutor() {
        return ThreadPoolType.FORK_JOIN_POOL;
    }

    /**
     * This is evaluated each time build() runs without numThreads, so the value follows the
     * processors the JVM reports at that moment, for example 8 on a machine reporting eight. A
     * later change in available processors does not alter an instance that is already built.
     */
    private static Integer defaultNumThreads() {
        return Runtime.getRuntime().availableProcessors();
    }


}
