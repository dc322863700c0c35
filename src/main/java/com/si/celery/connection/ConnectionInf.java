package com.si.celery.connection;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

/**
 * An AMQP connection together with the one channel opened on it.
 */
public class ConnectionInf {
    private Connection connection;
    private Channel channel;

    public ConnectionInf(Connection connection, Channel channel) {
        this.connection = connection;
        this.channel = channel;
    }

    public Connection getConnection() {
        return connection;
    }

    public Channel getChannel() {
        return channel;
    }
}
