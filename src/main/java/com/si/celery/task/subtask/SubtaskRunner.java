/*
 * Waits for a subtask's result after the subtask has been dispatched. A SubtaskRunner is assembled
 * only through its hand-written builder, which passes every value to the private factory. get()
 * reads the reply-to name from the task message and chooses an RPC or Redis backend. It connects,
 * then blocks up to hardTimeLimit for the result string and wraps that string as the payload of an
 * AsyncResult. The other fields, such as args, kwargs, options and priority, are stored and
 * exposed through getters for other code. ResultJsonUtils calls get() to build JSON from the
 * outcome.
 */
package com.si.celery.task.subtask;

import com.si.celery.backend.RPCBackend;
import com.si.celery.backend.RedisBackend;
import com.si.celery.conf.Config;
import com.si.celery.connection.ConnectionInf;
import com.si.celery.enums.BackendType;
import com.si.celery.logging.CeleryLogger;
import com.si.celery.message.TaskMessageV2;
import com.si.celery.queue.ClientQueueUtils;
import com.si.celery.task.result.AsyncResult;
import com.si.celery.task.subtask.exception.SubtaskException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class SubtaskRunner {
    private ExecutorService executor;
    private boolean executed = false;
    private ConnectionInf connInf;
    private Config config;
    private BackendType backendType;
    private String backendURI;
    private String correlationId;
    private String taskName;
    private TaskMessageV2 message;
    private Object[] args;
    private Map<String, Object> kwargs;
    private Options options;
    private int priority;
    /**
     * Passed unchanged to the backend's get as its wait limit.
     */
    private Long hardTimeLimit;

    /**
     * Private, so SubtaskRunnerBuilder.build() is the only way to create a configured runner;
     * values are stored by reference, not copied.
     */
    private static SubtaskRunner of(String backendURI, ConnectionInf connInf, Config config,
                                    BackendType backendType, ExecutorService executor,
                                    String correlationId, TaskMessageV2 message, String taskName,
                                    Object[] args, Map<String, Object> kwargs, Options options,
                                    int priority, Long hardTimeLimit) {
        SubtaskRunner task = new SubtaskRunner();

        task.connInf = connInf;
        task.config = config;
        task.hardTimeLimit = hardTimeLimit;
        task.backendType = backendType;
        task.backendURI = backendURI;
        task.executor = executor;
        task.correlationId = correlationId;
        task.message = message;
        task.taskName = taskName;
        task.args = args;
        task.kwargs = kwargs;
        task.options = options;
        task.priority = priority;

        return task;
    }

    /**
     * SubtaskException must be unchecked because this method declares no throws clause. The logged
     * and thrown text is the original message, a newline, then the full stack trace.
     */
    private void raiseSubtaskException(Exception e) {
        String msg = e.getMessage();
        String stackTrace = ExceptionUtils.getStackTrace(e);
        String fmsg = String.format("%s\n%s\n", msg, stackTrace);
        CeleryLogger.logError(fmsg);
        throw new SubtaskException(fmsg);
    }

    /**
     * Each call builds and connects a fresh backend, so calling get twice makes two separate
     * fetches. A null message fails at getReplyTo with a NullPointerException before any backend
     * is touched.
     */
    public AsyncResult get() throws SubtaskException {
        String replyQueue = message.getReplyTo();
        AsyncResult asyncResult = null;
        String backendAddress = backendURI;

        // An explicit backendURI wins; for example, a null backendURI with config.resultBackend
        // set uses the config value.
        if(backendAddress == null) {
            backendAddress = config.resultBackend;
        }

        // A null backendType matches neither branch and ends in the IllegalArgumentException
        // below.
        if(backendType == BackendType.RPC) {
            try {
                RPCBackend backend = RPCBackend.builder()
                        .connInf(connInf)
                        .backendURI(backendAddress)
                        .config(config)
                        .build();
                backend.connect();

                String result = backend.get(replyQueue, hardTimeLimit);
                ClientQueueUtils utils = new ClientQueueUtils(connInf.getConnection(), connInf.getChannel());
                // Deletes the reply queue after its result has been read, using the connection and
                // channel of the same ConnectionInf given to the backend.
                utils.destroy(replyQueue);

                // The result string becomes the payload, and success is set true whenever the
                // backend returns. Call AsyncResult.parsePayloadJson to read the task's real
                // status from that payload.
                asyncResult = AsyncResult.builder()
                        .payload(result)
                        .success(true)
                        .build();

            } catch (IOException e) {
                // Each of the four failure types is logged and rethrown as SubtaskException, so a
                // caught failure never reaches the return below with a null result.
                raiseSubtaskException(e);
            } catch (InterruptedException e) {
                raiseSubtaskException(e);
            } catch (ExecutionException e) {
                raiseSubtaskException(e);
            } catch (TimeoutException e) {
                raiseSubtaskException(e);
            }
        } else if (backendType == BackendType.REDIS) {
            // Unlike the RPC branch, the Redis backend gets only the address, and no reply queue
            // is deleted afterwards.
            RedisBackend backend = RedisBackend.builder()
                    .backendURI(backendAddress)
                    .build();

            try {
                backend.connect();
                String result = backend.get(replyQueue, hardTimeLimit);
                asyncResult = AsyncResult.builder()
                        .success(true)
                        .payload(result)
                        .build();
            } catch (IOException e) {
                raiseSubtaskException(e);
            } catch (InterruptedException e) {
                raiseSubtaskException(e);
            } catch (ExecutionException e) {
                raiseSubtaskException(e);
            } catch (TimeoutException e) {
                raiseSubtaskException(e);
            }
        } else {
            throw new IllegalArgumentException("Backend Type not Supported");
        }

        return asyncResult;
    }

    /**
     * Returns a fresh builder each time; unset fields keep Java defaults, such as null references
     * and priority 0.
     */
    public static SubtaskRunnerBuilder builder() { return new SubtaskRunnerBuilder(); }

    public Config getConfig() { return config; }

    public BackendType getBackendType() { return backendType; }

    public String getBackendURI() { return backendURI; }

    public String getCorrelationId() { return correlationId; }

    public String getTaskName() { return taskName; }

    public TaskMessageV2 getMessage() { return message; }

    public Object[] getArgs() { return args; }

    public Map<String, Object> getKwargs() { return kwargs; }

    public Options getOptions() {
        return options;
    }

    public int getPriority() { return priority; }

    public Long getHardTimeLimit() { return hardTimeLimit; }

    public static class SubtaskRunnerBuilder {
        private String backendURI;
        private ConnectionInf connInf;
        private Config config;
        private BackendType backendType;
        private ExecutorService executor;
        private String correlationId;
        private TaskMessageV2 message;
        private String taskName;
        private Object[] args;
        private Map<String, Object> kwargs;
        private Options options;
        private int priority;
        private Long hardTimeLimit;

        SubtaskRunnerBuilder() {
        }

        public SubtaskRunnerBuilder backendURI(String backendURI) {
            this.backendURI = backendURI;
            return this;
        }

        public SubtaskRunnerBuilder connInf(ConnectionInf connInf) {
            this.connInf = connInf;
            return this;
        }

        public SubtaskRunnerBuilder config(Config config) {
            this.config = config;
            return this;
        }

        public SubtaskRunnerBuilder backendType(BackendType backendType) {
            this.backendType = backendType;
            return this;
        }

        public SubtaskRunnerBuilder executor(ExecutorService executor) {
            this.executor = executor;
            return this;
        }

        public SubtaskRunnerBuilder correlationId(String correlationId) {
            this.correlationId = correlationId;
            return this;
        }

        public SubtaskRunnerBuilder message(TaskMessageV2 message) {
            this.message = message;
            return this;
        }

        public SubtaskRunnerBuilder taskName(String taskName) {
            this.taskName = taskName;
            return this;
        }

        public SubtaskRunnerBuilder args(Object[] args) {
            this.args = args;
            return this;
        }

        public SubtaskRunnerBuilder kwargs(Map<String, Object> kwargs) {
            this.kwargs = kwargs;
            return this;
        }

        public SubtaskRunnerBuilder options(Options options) {
            this.options = options;
            return this;
        }

        public SubtaskRunnerBuilder priority(int priority) {
            this.priority = priority;
            return this;
        }

        public SubtaskRunnerBuilder hardTimeLimit(Long hardTimeLimit) {
            this.hardTimeLimit = hardTimeLimit;
            return this;
        }

        /**
         * Performs no checks, so a missing message or connInf shows up only when get() runs.
         */
        public SubtaskRunner build() {
            return SubtaskRunner.of(backendURI, connInf, config, backendType, executor, correlationId, message, taskName, args, kwargs, options, priority, hardTimeLimit);
        }

        @Override
        public String toString() {
            // Uses Arrays.deepToString so nested arrays inside args print their contents rather
            // than array identities.
            return "SubtaskRunner.SubtaskRunnerBuilder(backendURI=" + this.backendURI + ", connInf=" + this.connInf + ", config=" + this.config + ", backendType=" + this.backendType + ", executor=" + this.executor + ", correlationId=" + this.correlationId + ", message=" + this.message + ", taskName=" + this.taskName + ", args=" + Arrays.deepToString(this.args) + ", kwargs=" + this.kwargs + ", options=" + this.options + ", priority=" + this.priority + ", hardTimeLimit=" + this.hardTimeLimit + ")";
        }
    }
}
