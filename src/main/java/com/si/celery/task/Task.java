/*
 * Sends one named task with its args and kwargs to a RabbitMQ broker and returns its result,
 * either on the caller's thread or through an executor. Every entry point takes the same path.
 * establishConnection opens a new connection and channel. push wraps them in a RabbitMQBroker,
 * connects, optionally picks a queue and sends the task. The returned SubtaskRunner's get() then
 * supplies the AsyncResult. config must be set before any call, and executor before the
 * Future-returning ones, because the shorter constructors leave both null.
 */
package com.si.celery.task;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.si.celery.broker.RabbitMQBroker;
import com.si.celery.broker.exception.BrokerConnectionException;
import com.si.celery.conf.Config;
import com.si.celery.connection.AMQPConnectionFactory;
import com.si.celery.connection.ConnectionInf;
import com.si.celery.enums.BackendType;
import com.si.celery.enums.BrokerType;
import com.si.celery.logging.CeleryLogger;
import com.si.celery.message.TaskMessageV2;
import com.si.celery.task.result.AsyncResult;
import com.si.celery.task.subtask.Options;
import com.si.celery.task.subtask.SubtaskRunner;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class Task {
    private ExecutorService executor;
    private boolean executed = false;
    private ConnectionInf connInf;
    private String brokerURI;
    private Config config;
    private BackendType backendType;
    private String backendURI;
    private String correlationId;
    public String taskName;
    private TaskMessageV2 message;
    private Object[] args;
    private Map<String, Object> kwargs;
    private Options options;
    /**
     * Passed unchanged to every sendTask. It stays 0 unless the full constructor supplies another
     * value.
     */
    private int priority = 0;
    private Task children[];


    public Task(String taskName, Task[] children, Object[] args, Map<String, Object> kwargs) {
        this.taskName = taskName;
        this.children = children;
        this.args = args;
        this.kwargs = kwargs;
    }

    public Task(String taskName, Object[] args, Map<String, Object> kwargs) {
        this.taskName = taskName;
        this.args = args;
        this.kwargs = kwargs;
    }

    public Task(String taskName, Task[] children, Object[] args, Map<String, Object> kwargs, String backendURI,
                ConnectionInf connInf, Config config, BackendType backendType,
                ExecutorService executor, String correlationId, TaskMessageV2 message,
                Options options, int priority) {

        this.connInf = connInf;
        this.config = config;
        this.backendType = backendType;
        this.backendURI = backendURI;
        this.executor = executor;
        this.correlationId = correlationId;
        this.message = message;
        this.taskName = taskName;
        this.args = args;
        this.kwargs = kwargs;
        this.options = options;
        this.priority = priority;
    }

    /**
     * Set the configuration.
     */
    public void setConfig(Config config) {
        this.config = config;
    }

    public void setExecutor(ExecutorService executor) {
        this.executor = executor;
    }

    public void executeChildren() {
        // Do nothing at the moment..
    }

    /**
     * Checks the broker type first and the connection second, so a non-RabbitMQ config fails with
     * IllegalArgumentException even when connInf is null. A null queueName leaves the broker's own
     * queue in place. A null time limit throws NullPointerException when it is unboxed for the
     * comparison.
     */
    private SubtaskRunner push(ConnectionInf connInf, String queueName, Long softTimeLimit, Long hardTimeLimit) {
        SubtaskRunner runner = null;
        if (config.brokerType != BrokerType.RABBITMQ) {
            throw new IllegalArgumentException("Broker type not Supported!");
        }
        RabbitMQBroker broker = null;
        if (connInf == null) {
            throw new NullPointerException("Broker URI is not Provided");
        }
        broker = new RabbitMQBroker(connInf, config);
        broker.connect();
        if (queueName != null) {
            broker.setQueueName(queueName);
        }
        // Both limits are replaced with 300 only when both are zero or negative. For example,
        // push(inf) passes 0 and 0 and sends 300 and 300. A soft limit of 5 with a hard limit of 0
        // is sent unchanged. sendTask takes the hard limit before the soft one.
        if (hardTimeLimit <= 0 && softTimeLimit <= 0) {
            runner = broker.sendTask(taskName, args, kwargs, null, correlationId, null, priority, 300L, 300L, null, 0);
        } else {
            runner = broker.sendTask(taskName, args, kwargs, null, correlationId, null, priority, hardTimeLimit, softTimeLimit, null, 0);
        }
        return runner;

    }

    private SubtaskRunner push(ConnectionInf connInf) {
        return push(connInf, null, 0L, 0L);
    }

    /**
     * Joins the message and the full stack trace, logs them, and throws BrokerConnectionException,
     * so callers see one exception type for every connection failure. It never returns normally.
     */
    private void throwBrokerConnectionException(Exception e) throws BrokerConnectionException {
        String msg = e.getMessage();
        String stackTrace = ExceptionUtils.getStackTrace(e);
        String fmsg = String.format("%s\n%s\n", msg, stackTrace);
        CeleryLogger.logError(fmsg);
        throw new BrokerConnectionException(fmsg);
    }

    /**
     * Uses the instance brokerURI and falls back to config.broker when it is null. Each call opens
     * its own connection and channel. Any of the five caught exceptions is turned into
     * BrokerConnectionException by the helper, so a normal return always carries a built
     * ConnectionInf.
     */
    private ConnectionInf establishConnection() throws BrokerConnectionException {
        ConnectionInf inf = null;
        try {
            String brokerURI = this.brokerURI;
            if (brokerURI == null) {
                brokerURI = config.broker;
            }
            AMQPConnectionFactory connFactory = new AMQPConnectionFactory();
            connFactory.setURI(brokerURI);
            Connection conn = connFactory.build();
            Channel channel = connFactory.createChannel(conn);
            inf = new ConnectionInf(conn, channel);
        } catch (NoSuchAlgorithmException e) {
            throwBrokerConnectionException(e);
        } catch (KeyManagementException e) {
            throwBrokerConnectionException(e);
        } catch (URISyntaxException e) {
            throwBrokerConnectionException(e);
        } catch (IOException e) {
            throwBrokerConnectionException(e);
        } catch (TimeoutException e) {
            throwBrokerConnectionException(e);
        }
        return inf;
    }

    /**
     * Blocks the calling thread. The task goes to the broker's own queue with the 300 defaults,
     * and executed is set only after runner.get() has returned.
     */
    public AsyncResult get() {
        ConnectionInf inf = establishConnection();
        SubtaskRunner runner = push(inf);
        AsyncResult result = runner.get();
        executed = true;
        return result;
    }

    public Future<AsyncResult> delay() {
        // Run async after 1 second..
        Future<AsyncResult> fut = executor.submit(() -> {
            Thread.sleep(1000);
            ConnectionInf inf = establishConnection();
            SubtaskRunner runner = push(inf);
            return runner.get();
        });

        // Set Executed.
        executed = true;
        return fut;
    }

    /**
     * A null delay fails inside the job when it is unboxed for sleep. A negative one makes
     * Thread.sleep throw IllegalArgumentException. Either failure only surfaces through the
     * Future.
     */
    public Future<AsyncResult> delay(Long delay) {
        // Run async after DELAY milliseconds..
        Future<AsyncResult> fut = executor.submit(() -> {
            Thread.sleep(delay);
            ConnectionInf inf = establishConnection();
            SubtaskRunner runner = push(inf);
            return runner.get();
        });

        // Set Executed.
        executed = true;
        return fut;
    }


    /**
     * A null queueName keeps the broker's own queue. Zero or negative limits become 300 in push
     * only when both are non-positive.
     */
    public Future<AsyncResult> applyAsync(String queueName, Long softTimeLimit, Long hardTimeLimit, Long delay) {
        // Run async after DELAY milliseconds..
        Future<AsyncResult> fut = executor.submit(() -> {
            // Zero or negative delays skip the sleep, so unlike delay(Long) a negative value is
            // accepted here. A null one still fails on unboxing.
            if (delay > 0)
                Thread.sleep(delay);
            ConnectionInf inf = establishConnection();
            SubtaskRunner runner = push(inf, queueName, softTimeLimit, hardTimeLimit);
            return runner.get();
        });

        // Set Executed.
        executed = true;
        return fut;
    }


    public Future<AsyncResult> applyAsync(Long softTimeLimit, Long hardTimeLimit, Long delay) {
        // Run async after DELAY milliseconds..
        Future<AsyncResult> fut = executor.submit(() -> {
            if (delay > 0)
                Thread.sleep(delay);
            ConnectionInf inf = establishConnection();
            // config.defaultQueue is read when the job runs, not when it is submitted, so a
            // setConfig call in between changes the queue used.
            SubtaskRunner runner = push(inf, config.defaultQueue, softTimeLimit, hardTimeLimit);
            return runner.get();
        });

        // Set Executed.
        executed = true;
        return fut;
    }

    /**
     * Behaves like delay(): it waits one second, keeps the broker's own queue and uses the 300
     * defaults.
     */
    public Future<AsyncResult> applyAsync() {
        return this.delay();
    }
}
