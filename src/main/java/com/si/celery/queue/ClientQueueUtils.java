/*
 * Wraps one RabbitMQ channel to declare exchanges and queues, bind queues to exchanges, and delete
 * queues. Either constructor captures a channel and a connection, taken from a ConnectionInf or
 * passed in directly. Every operation goes through the channel. declareExchange and bindToQueue
 * pass IOException on to the caller. The three queue methods catch it, print the stack trace and
 * return false.
 */
package com.si.celery.queue;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.si.celery.connection.ConnectionInf;

import java.io.IOException;

public class ClientQueueUtils {

    private Channel channel = null;
    private Connection connection = null;

    public ClientQueueUtils(ConnectionInf connInf) {
        this.channel = connInf.getChannel();
        this.connection = connInf.getConnection();
    }

    public ClientQueueUtils(Connection connection, Channel channel) {
        this.channel = channel;
        this.connection = connection;
    }

    public void declareExchange(String exchange, String exchangeType) throws IOException {
        // The third argument declares the exchange durable. Redeclaring an existing exchange with
        // different properties is rejected by the broker.
        this.channel.exchangeDeclare(exchange,exchangeType, true);
    }

    public void bindToQueue(String queueName, String exchangeName, String routingKey) throws IOException {
        this.channel.queueBind(queueName, exchangeName, routingKey);
    }
    /**
     * Declares a non-exclusive, non-auto-delete queue named by uuid with no extra arguments. It
     * returns true only when the declare reports zero consumers, and false when the declare throws
     * IOException.
     */
    public boolean createResultQueue(String uuid, boolean durable){
            boolean wasCreated = false;
            try {

                AMQP.Queue.DeclareOk isOk = this.channel.queueDeclare(uuid, durable, false,
                        false, null);
                if (isOk.getConsumerCount() == 0) {
                    wasCreated = true;
                }
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            return wasCreated;
    }

    public boolean createRoutingQueue(String queue, boolean durable) {
        String routingQueue = queue;
        boolean wasCreated = false;
        // A null queue name falls back to the queue named "celery".
        if (routingQueue == null)
            routingQueue = "celery";
        try {
            AMQP.Queue.DeclareOk isOk = this.channel.queueDeclare(routingQueue, durable, false,
                    false, null);
            // A consumer count can't be negative, so any declare that doesn't throw returns true.
            if (isOk.getConsumerCount() >= 0) {
                wasCreated = true;
            }
        }catch (IOException e)
        {
            e.printStackTrace();
        }
        return wasCreated;
    }

    public boolean destroy(String uuid){
        boolean wasDeleted = false;
        try {
            // queueDelete with only a name deletes the queue whether or not it is in use or still
            // holds messages. Any reply that comes back counts as deleted.
            AMQP.Queue.DeleteOk isOk = this.channel.queueDelete(uuid);
            if (isOk.getMessageCount() >= 0)
            {
                wasDeleted =true;
            }
        }
        catch(IOException e){
            e.printStackTrace();
        }

        return wasDeleted;
    }

}
