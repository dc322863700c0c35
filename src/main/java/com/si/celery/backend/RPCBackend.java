/*
 * Stores and fetches task results over RabbitMQ. connect opens a connection and channel lazily,
 * from the builder's backendURI or else config.resultBackend. push connects, takes routing data
 * from the config's default queue and routing key, turns the subtask into a JSON payload and
 * publishes it. get registers a consumer on the named queue that completes a SettableFuture, then
 * blocks on that future, bounded by the hard limit when one is given. Connection and publish
 * failures are logged with their stack trace and rethrown as the backend's own exception types.
 */
package com.si.celery.backend;

import com.google.common.util.concurrent.SettableFuture;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.si.celery.backend.exception.BackendConnectionException;
import com.si.celery.backend.exception.GetException;
import com.si.celery.backend.exception.PushException;
import com.si.celery.backend.rabbit.RabbitBackendConsumer;
import com.si.celery.conf.Config;
import com.si.celery.connection.AMQPConnectionFactory;
import com.si.celery.connection.ConnectionInf;
import com.si.celery.logging.CeleryLogger;
import com.si.celery.message.ResultMessageV2;
import com.si.celery.queue.ClientQueueUtils;
import com.si.celery.task.result.AsyncResult;
import com.si.celery.task.result.json.ResultJsonUtils;
import com.si.celery.task.subtask.SubtaskRunner;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * RPC backend class, working over RabbitMQ.
 */
public class RPCBackend implements Backend {
    private ClientQueueUtils utils;
    /**
     * Connection and channel pair; when the builder supplies one, establishConnection does
     * nothing.
     */
    private ConnectionInf connInf;
    private String backendURI;
    private Config config;

    private static RPCBackend of(String backendURI, ConnectionInf connInf, Config config) {
        RPCBackend backend = new RPCBackend();
        backend.config = config;
        backend.backendURI = backendURI;
        backend.connInf = connInf;
        return backend;
    }

    /**
     * The message and full stack trace are joined as "msg\nstack\n", logged, and then carried in
     * the new exception as text only; the cause object itself is not attached.
     */
    private void throwBackendConnectionException(Exception e) throws BackendConnectionException {
        String msg = e.getMessage();
        String stackTrace = ExceptionUtils.getStackTrace(e);
        String fmsg = String.format("%s\n%s\n", msg, stackTrace);
        CeleryLogger.logError(fmsg);
        throw new BackendConnectionException(fmsg);
    }

    private void establishConnection() throws BackendConnectionException {
        if (this.connInf == null) {
            try {
                AMQPConnectionFactory connFactory = new AMQPConnectionFactory();
                // The explicit URI wins; config.resultBackend is read only when backendURI is
                // null.
                String backendAddress = this.backendURI;

                if (backendAddress == null) {
                    backendAddress = this.config.resultBackend;
                }

                connFactory.setURI(backendAddress);
                Connection conn = connFactory.build();
                Channel channel = connFactory.createChannel(conn);
                this.connInf = new ConnectionInf(conn, channel);

            } catch (NoSuchAlgorithmException e) {
                throwBackendConnectionException(e);
            } catch (KeyManagementException e) {
                throwBackendConnectionException(e);
            } catch (URISyntaxException e) {
                throwBackendConnectionException(e);
            } catch (IOException e) {
                throwBackendConnectionException(e);
            } catch (TimeoutException e) {
                throwBackendConnectionException(e);
            }
        }
    }

    @Override
    public void connect() throws BackendConnectionException {
        // A half-built connInf, missing its channel or connection, is dropped first, because
        // establishConnection only connects when connInf is null.
        if (this.connInf == null || this.connInf.getChannel() == null
                || this.connInf.getConnection() == null) {
            this.connInf = null;
            establishConnection();
        }
    }

    private void throwPushException(Exception e) throws PushException {
        String msg = e.getMessage();
        String stackTrace = ExceptionUtils.getStackTrace(e);
        String fmsg = String.format("%s\n%s\n", msg, stackTrace);
        CeleryLogger.logError(fmsg);
        throw new PushException(fmsg);
    }
    
    /**
     * The exchange name comes from defaultQueue, the same value used for the queue name, and the
     * routing key comes from defaultRoutingKey.
     */
    private ResultMessageV2 packageMessage(SubtaskRunner subtask, AsyncResult result){
        String taskName = subtask.getTaskName();
        String queueName = this.config.defaultQueue;
        String routingKey = this.config.defaultRoutingKey;
        String exchangeName = this.config.defaultQueue;

        ResultMessageV2 message = ResultMessageV2.builder()
                                                .queueName(queueName)
                                                .routingKey(routingKey)
                                                .exchangeName(exchangeName)
                                                .task(taskName).build();
        return message;
    }

    @Override
    public void push(SubtaskRunner task, AsyncResult result) throws PushException {
        try {
            // Connecting first makes sure a channel exists before publishing; a failure here is
            // rewrapped, so the PushException text holds the already formatted connection error.
            connect();

            ResultMessageV2 message = packageMessage(task, result);
            String payload = ResultJsonUtils.createTaskResultPayload(task);

            // Publishes with no message properties; the payload is the JSON text encoded as UTF-8
            // bytes.
            this.connInf.getChannel().basicPublish(message.getExchangeName(), message.getRoutingKey(),
                    null, payload.getBytes(StandardCharsets.UTF_8));
        }
         catch (BackendConnectionException  e) {
            throwPushException(e);
        } catch (IOException e) {
            throwPushException(e);
        }
        
    }

    /**
     * Requires connInf to be set, either through the builder or a prior connect(). Otherwise
     * getChannel() is called on null.
     */
    @Override 
    public String get(String queueName, Long hardTimeLimit) throws GetException, IOException, ExecutionException,
    InterruptedException, TimeoutException{
        SettableFuture<String> fut = SettableFuture.create();
        // The consumer receives the channel, the future and config.acceptContent; get returns once
        // that consumer sets the future.
        this.connInf.getChannel().basicConsume(queueName, new RabbitBackendConsumer(this.connInf.getChannel(), fut, this.config.acceptContent));
        String rval = null;
        // The limit is in milliseconds: 5000 waits at most five seconds and then throws
        // TimeoutException, while null, 0 or a negative value waits with no bound.
        if (hardTimeLimit != null && hardTimeLimit>0){
            rval = fut.get(hardTimeLimit, TimeUnit.MILLISECONDS);
        }
        else{
            rval = fut.get();
        }
        return rval;
    }

    public static RPCBackendBuilder builder() {
        return new RPCBackendBuilder();
    }

    public static class RPCBackendBuilder {
        private String backendURI;
        private ConnectionInf connInf;
        private Config config;

        RPCBackendBuilder() {
        };

        public RPCBackendBuilder backendURI(String backendURI) {
            this.backendURI = backendURI;
            return this;
        }

        public RPCBackendBuilder connInf(ConnectionInf connInf) {
            this.connInf = connInf;
            return this;
        }

        public RPCBackendBuilder config(Config config) {
            this.config = config;
            return this;
        }

        /**
         * No connection is made here; that happens on connect or push, unless a prebuilt connInf
         * was supplied.
         */
        public RPCBackend build() {
            return RPCBackend.of(backendURI, connInf, config);
        }

        public String toString() {
            return "RPCBackend.RPCBackendBuilder(backendURI=" + this.backendURI + ", connInf="
                    + this.connInf + ", config=" + this.config + ")";
        }
    }

    
}
