package com.si.celery.connection;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeoutException;

/**
 * Opens AMQP connections to the broker named by an amqp:// or amqps:// URI.
 */
public class AMQPConnectionFactory {
    private ConnectionFactory factory = new ConnectionFactory();

    public void setURI(String uri) throws URISyntaxException, NoSuchAlgorithmException, KeyManagementException {
        factory.setUri(uri);
    }

    public Connection build() throws IOException, TimeoutException {
        return factory.newConnection();
    }

    /**
     * Opens a channel on the connection; when that fails, the connection is aborted so it is not
     * left open.
     */
    public Channel createChannel(Connection conn) throws IOException {
        try {
            return conn.createChannel();
        } catch (IOException e) {
            conn.abort();
            throw e;
        }
    }
}
