/*
 * Keeps task results in Redis lists used as first-in, first-out queues. push appends the subtask's
 * JSON payload to the list named by its message's queue name, and get pops from the head of the
 * named list. connect creates the client lazily, and close releases it.
 */
package com.si.celery.backend;

import com.si.celery.backend.exception.BackendConnectionException;
import com.si.celery.backend.exception.GetException;
import com.si.celery.backend.exception.PushException;
import com.si.celery.task.result.AsyncResult;
import com.si.celery.task.result.json.ResultJsonUtils;
import com.si.celery.task.subtask.SubtaskRunner;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import redis.clients.jedis.Jedis;

public class RedisBackend implements Backend, AutoCloseable{

    private Jedis redis;
    private String backendURI;

     private static RedisBackend of(String backendURI){
        RedisBackend backend = new RedisBackend();
        backend.backendURI = backendURI;
        return backend;
    }

    @Override
    public void connect() throws BackendConnectionException {
        // push and get use redis directly, so this must have run with a non-null backendURI before
        // either is called.
        if (this.redis == null && this.backendURI != null){
            this.redis = new Jedis(this.backendURI);
        }
    }

    @Override
    public void push(SubtaskRunner task, AsyncResult result) throws PushException {
        String payload = ResultJsonUtils.createTaskResultPayload(task);
        // RPUSH at the tail paired with LPOP at the head yields first-in, first-out order.
        this.redis.rpush(task.getMessage().getQueueName(), payload);

        
    }
    @Override
    public String get(String queueName, Long hardTimeLimit) 
        throws GetException, IOException, ExecutionException, 
            InterruptedException, TimeoutException{

        // Does not block: Jedis returns null when the list is empty or absent, so callers must
        // handle null.
        return this.redis.lpop(queueName);
    }


    @Override
    public void close(){
        if (this.redis != null){
            this.redis.close();
        }
    }

    public static RedisBackendBuilder builder() {
        return new RedisBackendBuilder();
    }

     public static class RedisBackendBuilder {
        private String backendURI;

        RedisBackendBuilder() {
        };

        public RedisBackendBuilder backendURI(String backendURI) {
            this.backendURI = backendURI;
            return this;
        }

        public RedisBackend build() {
            return RedisBackend.of(backendURI);
        }

        public String toString() {
            return "RedisBackend.RedisBackendBuilder(backendURI=" + this.backendURI + ")";
        }
    }


}
