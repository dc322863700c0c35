/*
 * Client entry point that turns a task name and arguments into a future for an asynchronous
 * result. CeleryBuilder gathers settings, and the private factory copies them into a new instance,
 * then creates a worker pool from the config. Each sendTask overload clones the shared Config and
 * overlays the instance's broker URI, backend URI and backend type onto the clone. It then builds
 * a Task, hands it the executor and the clone, and calls applyAsync with or without time limits.
 * close shuts the pool down, so sends belong between build and close.
 */
package com.si.celery;

import com.si.celery.backend.Backend;
import com.si.celery.broker.Broker;
import com.si.celery.broker.exception.BrokerSendTaskException;
import com.si.celery.conf.Config;
import com.si.celery.enums.BackendType;
import com.si.celery.enums.BrokerType;
import com.si.celery.enums.ThreadPoolType;
import com.si.celery.task.Task;
import com.si.celery.task.result.AsyncResult;
import com.si.celery.task.subtask.Options;

import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Celery implements AutoCloseable {
    private Backend backend;
    private String backendURI;
    private BackendType backendType = BackendType.RPC;
    private Broker broker;
    private String brokerURI;
    private BrokerType brokerType = BrokerType.RABBITMQ;
    private String app_name;
    private boolean autofinalize;
    /**
     * Registered task names; registerTask and registeTask append to the list the builder supplied,
     * so that list must be non-null and mutable.
     */
    private ArrayList<String> tasks;
    private Config conf;
    /**
     * Null when conf.threadpoolExecutor matches neither pool type; close checks for that.
     */
    private ExecutorService executor;
    private ArrayList<Runnable> runnables = new ArrayList<>();
    /**
     * Default soft limit of 3*60*1000 = 180000 ms, three minutes; the hard limit below has the
     * same default. Setting either to 0 or less makes the first three sendTask overloads skip
     * limits entirely.
     */
    private Long timeLimit = 3*60*1000L; //in ms
    private Long hardTimeLimit = 3*60*1000L;
    /**
     * Delay passed to every time-limited applyAsync call; 0 by default.
     */
    private Long delay = 0L;

    /**
     * Reads conf, so conf must be set before this runs; the factory calls it once. The fixed pool
     * uses numThreads threads, the work-stealing pool sizes itself to the available processors,
     * and any other type leaves executor null.
     */
    private void createPoolIfNeeded() {
        if (conf.threadpoolExecutor == ThreadPoolType.THREAD_POOL_EXECUTOR) {
            executor = Executors.newFixedThreadPool(conf.numThreads.intValue());
        } else if (conf.threadpoolExecutor == ThreadPoolType.FORK_JOIN_POOL) {
            executor = Executors.newWorkStealingPool();
        }
    }

    public void submit() {

    }

    public Future<AsyncResult> sendTask(String taskName, Object[] args,
            Map<String, Object> kwargs, String correlationId, int priority, Task[] children, Options options) 
            throws BrokerSendTaskException, NoSuchAlgorithmException, KeyManagementException, URISyntaxException, CloneNotSupportedException {

        // Works on a clone so the per-send overrides below never change the shared conf that later
        // sends start from.
        Config conf = this.conf.clone();
        if (this.brokerURI != null) {
            conf.broker = this.brokerURI;
        }
        if (this.backendURI != null) {
            conf.resultBackend = this.backendURI;
        }
        // backendType starts as RPC and nothing in this class reassigns it, so the clone ends up
        // with RPC here.
        if (this.backendType != null) {
            conf.backendType = this.backendType;
        }
        // The constructor receives the original conf and its backendType; the clone carrying the
        // overrides is applied afterwards through setConfig, along with the executor.
        Task task = new Task(taskName, children, args, kwargs, this.backendURI, null,
                this.conf, this.conf.backendType, this.executor, correlationId, null, options, priority);
                
        task.setConfig(conf);
        task.setExecutor(executor);

        Future<AsyncResult> result = null;
        // Either limit at 0 or below selects the unlimited path; for example, timeLimit 0 with
        // hardTimeLimit 180000 still calls applyAsync() with no limits.
        if (this.hardTimeLimit <=0L || this.timeLimit <= 0L ){
            result = task.applyAsync();
        }
        else{
            result = task.applyAsync(this.timeLimit,
                    this.hardTimeLimit, this.delay);
        }
        return result;
    }

    /**
     * Same override and limit logic as the full overload, but the task is built from the name,
     * children, args and kwargs only, with no correlation id, priority or options.
     */
    public Future<AsyncResult> sendTask(String taskName, Object[] args,
            Map<String, Object> kwargs, Task[] children) 
            throws CloneNotSupportedException {

        Config conf = this.conf.clone();
        if (this.brokerURI != null) {
            conf.broker = this.brokerURI;
        }
        if (this.backendURI != null) {
            conf.resultBackend = this.backendURI;
        }
        if (this.backendType != null) {
            conf.backendType = this.backendType;
        }
        Task task = new Task(taskName, children, args, kwargs);
        task.setExecutor(executor);
        task.setConfig(conf);

        Future<AsyncResult> result = null;
        if (this.hardTimeLimit <=0L || this.timeLimit <= 0L ){
            result = task.applyAsync();
        }
        else{
            result = task.applyAsync(this.timeLimit,
                    this.hardTimeLimit, this.delay);
        }
        return result;
    }

    /**
     * Variant without children; otherwise identical to the overload above.
     */
    public Future<AsyncResult> sendTask(String taskName, Object[] args,
            Map<String, Object> kwargs) throws CloneNotSupportedException {

        Config conf = this.conf.clone();
        if (this.brokerURI != null) {
            conf.broker = this.brokerURI;
        }
        if (this.backendURI != null) {
            conf.resultBackend = this.backendURI;
        }
        if (this.backendType != null) {
            conf.backendType = this.backendType;
        }

        Task task = new Task(taskName, args, kwargs);
        task.setExecutor(executor);
        task.setConfig(conf);

        Future<AsyncResult> result = null;
        if (this.hardTimeLimit <=0L || this.timeLimit <= 0L ){
            result = task.applyAsync();
        }
        else{
            result = task.applyAsync(this.timeLimit,
                this.hardTimeLimit, this.delay);
        }
        return result;
    }

    /**
     * Uses the given limits directly, without the 0-or-less check of the other overloads, while
     * the delay still comes from the instance.
     */
    public Future<AsyncResult> sendTask(String taskName, Object[] args,
            Map<String, Object> kwargs, Long softTimeLimit, long hardTimeLimit)
            throws CloneNotSupportedException {

        Config conf = this.conf.clone();
        if (this.brokerURI != null) {
            conf.broker = this.brokerURI;
        }
        if (this.backendURI != null) {
            conf.resultBackend = this.backendURI;
        }
        if (this.backendType != null) {
            conf.backendType = this.backendType;
        }
        Task task = new Task(taskName, args, kwargs);
        task.setExecutor(executor);
        task.setConfig(conf);
        return task.applyAsync(softTimeLimit,
                hardTimeLimit, this.delay);
    }

    /**
     * Records the runtime class's fully qualified name; for example, an instance of class Foo in
     * package a.b adds "a.b.Foo".
     */
    public void registerTask(Object task) {
        String taskName = task.getClass().getName();
        this.tasks.add(taskName);
    }

    public void registeTask(String task) {
        this.tasks.add(task);
    }

    @Override
    public void close() {
        // shutdownNow interrupts running tasks and removes queued ones, which then never run, so
        // their futures from sendTask may never complete.
        if (executor != null) {
            this.executor.shutdownNow();
        }
    }

    /**
     * Creates a builder for {@link Celery}
     * 
     * @return created builder
     */
    public static CeleryBuilder builder() {
        return new CeleryBuilder();
    }

    /**
     * A builder of {@link Celery}
     */
    public static class CeleryBuilder {
        private String app_name;
        private Broker broker;
        private String brokerURI;
        private Backend backend;
        private String backendURI;
        private boolean autofinalize;
        private boolean set_as_current;
        private ArrayList<String> tasks;
        private Config conf;

        CeleryBuilder() {
        }

        public CeleryBuilder app_name(String app_name) {
            this.app_name = app_name;
            return this;
        }

        public CeleryBuilder broker(Broker broker) {
            this.broker = broker;
            return this;
        }

        public CeleryBuilder brokerURI(String brokerURI) {
            this.brokerURI = brokerURI;
            return this;
        }

        public CeleryBuilder backend(Backend backend) {
            this.backend = backend;
            return this;
        }

        public CeleryBuilder backendURI(String backendURI) {
            this.backendURI = backendURI;
            return this;
        }

        public CeleryBuilder autofinalize(boolean autofinalize) {
            this.autofinalize = autofinalize;
            return this;
        }

        public CeleryBuilder set_as_current(boolean set_as_current) {
            this.set_as_current = set_as_current;
            return this;
        }

        public CeleryBuilder tasks(ArrayList<String> tasks) {
            this.tasks = tasks;
            return this;
        }

        public CeleryBuilder conf(Config conf) {
            this.conf = conf;
            return this;
        }

        /**
         * Builds through the private factory, which also creates the thread pool, so conf must
         * have been set on this builder.
         */
        public Celery build() {
            return Celery.of(app_name, broker, brokerURI, backend,
                    backendURI, autofinalize, set_as_current, tasks, conf);
        }

        public String toString() {
            return "Celery.CeleryBuilder(app_name=" + this.app_name + ", broker=" + this.broker
                    + ", brokerURI=" + this.brokerURI + ", backend=" + this.backend + ", backendURI="
                    + this.backendURI + ", autofinalize=" + this.autofinalize + ", set_as_current="
                    + this.set_as_current + ", tasks=" + this.tasks + ", conf=" + this.conf + ")";
        }
    }

    /**
     * Copies builder values field by field; the tasks list is shared, not copied, so later changes
     * to the builder's list show up in the instance.
     */
    private static Celery of(String app_name, Broker broker, String brokerURI,
            Backend backend, String backendURI, boolean autofinalize, boolean set_as_current,
            ArrayList<String> tasks, Config conf) {
        Celery celery = new Celery();
        celery.app_name = app_name;
        celery.brokerURI = brokerURI;
        celery.broker = broker;
        celery.backendURI = backendURI;
        celery.backend = backend;
        celery.autofinalize = autofinalize;
        celery.tasks = tasks;
        celery.conf = conf;
        celery.createPoolIfNeeded();
        return celery;
    }

    /**
     * Values are in milliseconds, matching the defaults; these setters affect only sendTask calls
     * made afterwards.
     */
    public void setTimeLimit(Long timeLimit) {
        this.timeLimit = timeLimit;
    }

    public void setHardTimeLimit(Long hardTimeLimit) {
        this.hardTimeLimit = hardTimeLimit;
    }

    public void setDelay(Long delay) {
        this.delay = delay;
    }

}
