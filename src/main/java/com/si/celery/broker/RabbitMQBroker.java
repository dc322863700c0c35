/*
 * Publishes task messages to RabbitMQ and returns a SubtaskRunner built around each sent message.
 * A caller passes either a ready ConnectionInf or a broker URI, and connect() builds a connection
 * and channel only when none exists yet. Each sendTask call fills in null arguments and ids and
 * builds a fresh ClientQueueUtils over the shared connection. It then declares and binds the
 * routing queue, and a reply queue for the RPC backend, packs headers, properties and body into a
 * TaskMessageV2, publishes it and wraps the result. close() shuts the channel first and then the
 * connection.
 */
package com.si.celery.broker;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.si.celery.broker.exception.BrokerConnectionException;
import com.si.celery.broker.exception.BrokerSendTaskException;
import com.si.celery.broker.json.JSONUtils;
import com.si.celery.conf.Config;
import com.si.celery.connection.AMQPConnectionFactory;
import com.si.celery.connection.ConnectionInf;
import com.si.celery.enums.BackendType;
import com.si.celery.enums.QueuePersistenceType;
import com.si.celery.logging.CeleryLogger;
import com.si.celery.message.TaskMessageV2;
import com.si.celery.queue.ClientQueueUtils;
import com.si.celery.task.subtask.SubtaskRunner;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class RabbitMQBroker implements AutoCloseable, Broker{
	/**
	 * Read by connect() only when no ConnectionInf was supplied.
	 */
	private String 				brokerURI;
	/**
	 * Shared channel and connection; null until connect() or the ConnectionInf constructor sets
	 * it, and sendTask and close dereference it.
	 */
	private ConnectionInf 		connInf;
	private Config   			config;
	/**
	 * Replaced on every sendTask call; the private queue helpers read it, so they must run after
	 * it is assigned.
	 */
	private ClientQueueUtils 	utils;
	private TaskMessageV2 		message;
	/**
	 * Written into the origin header of every message; null unless setOrigin was called.
	 */
	private String 				origin;
	/**
	 * Optional routing queue; when null, config.defaultQueue is used for both the queue name and
	 * the exchange name.
	 */
	private String 				queueName;
	
	public RabbitMQBroker(String brokerURI, Config config) {
		this.config = config;
		this.brokerURI = brokerURI;
	}
	
	/**
	 * With a ready ConnectionInf, connect() does nothing and this broker uses that connection,
	 * which close() will also shut.
	 */
	public RabbitMQBroker(ConnectionInf connInf, Config config) {
		this.connInf = connInf;
		this.config = config;
		
	}
	
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	@Override
	public void setOrigin(String origin) {
		this.origin = origin;
	}
	
	/**
	 * Always throws: the message and full stack trace are joined, logged, and passed on as the new
	 * exception's text, so only the text of the cause travels with it.
	 */
	private void throwBrokerConnectionException(Exception e) throws BrokerConnectionException {
		String msg = e.getMessage();
		String stackTrace = ExceptionUtils.getStackTrace(e);
		String fmsg = String.format("%s\n%s\n", msg, stackTrace);
		CeleryLogger.logError(fmsg);
		throw new BrokerConnectionException(fmsg);
	}
	
	@Override
	public void connect() throws BrokerConnectionException{
		// Skips all work when a ConnectionInf already exists, so a repeated call keeps the same
		// channel instead of opening another connection.
		if(connInf == null) {
			//connection
			try {
				// Each checked exception from building the URI, connection or channel is rethrown
				// as BrokerConnectionException through the helper above.
				AMQPConnectionFactory connFactory = new AMQPConnectionFactory();
				connFactory.setURI(this.brokerURI);
				Connection conn = connFactory.build();
				Channel channel = connFactory.createChannel(conn);
				connInf = new ConnectionInf(conn,channel);
			}
			catch (NoSuchAlgorithmException e) {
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
		}
	}
	private void createRoutingQueueIfNeeded(boolean declareExchange) throws IOException {
		//Create queue
		boolean isDurable = true;
		// Queues are durable unless the configured delivery mode is NONPERSISTENT, the same
		// setting that picks the message delivery mode in getBasicProperties.
		if(config.defaultDeliveryMode == QueuePersistenceType.NONPERSISTENT)
			isDurable = false;
		
		String routingQueue = queueName;
		if(routingQueue == null)
			routingQueue = config.defaultQueue;
		utils.createRoutingQueue(routingQueue, isDurable);
		//exchange
		String exchange 	= routingQueue;
		String routingKey 	= config.defaultRoutingKey;
		if(declareExchange) {
			String exchangeType = config.defaultExchangeType;
			utils.declareExchange(exchange, exchangeType);
		}
		utils.bindToQueue(routingQueue, exchange, routingKey);
	}
	
	/**
	 * Declares the reply queue for RPC results and returns its name: the given uuid when non-null,
	 * otherwise a random UUID; for example "abc" yields a queue named "abc".
	 */
	private String createResultQueue(String uuid) {
		String fuuid = UUID.randomUUID().toString();
		if(uuid != null) 
			fuuid = uuid;
		boolean isDurable = true;
		if(config.defaultDeliveryMode == QueuePersistenceType.NONPERSISTENT)
			isDurable = false;
		utils.createResultQueue(fuuid, isDurable);
		return fuuid;
	}

	
	/**
	 * The map carries the task name, with id and root_id both set to the correlation id, plus text
	 * forms of args and kwargs and the scheduling fields. The "timelimit" entry ends up as the
	 * two-element array of hard and then soft limit, because the later put replaces the single
	 * value; a missing limit stays a null element.
	 */
	private Map<String, Object> getHeaders(String correlationId, String taskName, Date expires, Long timelimit, 
			Long softTimeLimit, Object[] args, Map<String,Object> kwargs, Date eta, int retries) {
		Long[] timeLimit = {timelimit, softTimeLimit};
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("lang", "py");
		headers.put("task", taskName);
		headers.put("expires", expires);
		headers.put("retries", retries);
		headers.put("timelimit", timelimit);
		headers.put("origin", origin);
		headers.put("argsrepr", JSONUtils.convertArgsToString(args));
		headers.put("eta", eta);
		headers.put("kwargsrepr", JSONUtils.convertKwargsToString(kwargs));
		headers.put("id", correlationId);
		headers.put("root_id", correlationId);
		headers.put("timelimit", timeLimit);
		return headers;
	}
	
	private AMQP.BasicProperties getBasicProperties(String taskName,
			String replyTo, String correlationId, Date expires, Integer priority, Long timeLimit, Long softTimeLimit, 
			Object[] args, Map<String,Object> kwargs, Date eta, int retries
			) {
    	// AMQP delivery mode 2 marks the message persistent and 1 non-persistent, following the
    	// same config value that sets queue durability.
    	int deliveryMode = 2;
    	if(config.defaultDeliveryMode == QueuePersistenceType.NONPERSISTENT)
    		deliveryMode = 1;
    	Map<String, Object> propHeaders = getHeaders(correlationId,
    			taskName, expires, timeLimit, softTimeLimit, args, kwargs, eta, retries);
    	AMQP.BasicProperties props = new AMQP.BasicProperties()
    			.builder()
    			.contentType(config.acceptContent)
    			.deliveryMode(deliveryMode)
    			.correlationId(correlationId)
    			.priority(priority)
    			.replyTo(replyTo)
    			.contentEncoding("utf-8")
    			.headers(propHeaders)
    			.build();

		return props;
	}
	
	/**
	 * Declares the routing queue and its exchange first, then, only for the RPC backend, a result
	 * queue named after uuid, or a random name when uuid is null. Returns the name in use, which
	 * is the unchanged uuid for other backends.
	 */
	private String createQueues(boolean declareExchange,String uuid) throws IOException {
		String fuuid = uuid;
		// Route to the queue
		createRoutingQueueIfNeeded(true);

		// If the result backend is RPC, create a reply queue
		if(config.backendType == BackendType.RPC) {
			fuuid = createResultQueue(uuid);
		}
		return fuuid;
	}
	
	/**
	 * Publishes to the message's own exchange and routing key with its prebuilt properties; the
	 * body objects are turned into a string and sent as UTF-8 bytes, to match the utf-8 content
	 * encoding header.
	 */
	private void sendTaskMessage(TaskMessageV2 message) throws IOException, NoSuchAlgorithmException {
		Channel channel = connInf.getChannel();
		String bodyString = JSONUtils.convertBodyToString(message.getBodyObjects());
		channel.basicPublish(
				message.getExchangeName(), 
				message.getRoutingKey(), 
				message.getProperties(), 
				bodyString.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Options element of the body; chord, chain, callbacks and errbacks are all null, so no
	 * follow-up work is attached to the task.
	 */
	private Map<String, Object> getBodyTaskConfig() {
		Map<String, Object> objMap = new HashMap<>();
		objMap.put("chord", null);
		objMap.put("chain", null);
		objMap.put("callbacks", null);
		objMap.put("errbacks", null);
		return objMap;
	}
	
	/**
	 * Body layout is a three-element array of args, kwargs and the options map, for example args
	 * {2, 3} with an empty kwargs map gives [{2, 3}, {}, options].
	 */
	private Object[] getBody(Object[] args, Map<String, Object> kwargs) {
		Object[] body = new Object[3];
		body[0] = args;
		body[1] = kwargs;
		body[2] = getBodyTaskConfig();
		return body;
	}
	
	private TaskMessageV2 packageMessage(String taskName, Object[] args, Map<String,Object> kwargs, String replyTo, String correlationId, 
			Date expires, Integer priority, Long timeLimit, Long softTimeLimit, Date eta, int retries) {
		 TaskMessageV2 message = null;
		 Object[] bodyObjects = getBody(args, kwargs);
		 // Resolves the routing queue the same way as createRoutingQueueIfNeeded, so the exchange
		 // name and routing key match the binding declared just before publishing.
		 String routingQueue = queueName;
		 if(routingQueue == null)
			 routingQueue = config.defaultQueue;
		 String routingKey = config.defaultRoutingKey;
		 String exchangeName = routingQueue;
		 AMQP.BasicProperties props = getBasicProperties(taskName, replyTo, correlationId, expires, priority, 
				 													timeLimit, softTimeLimit, args, kwargs, eta, retries);
		 message = TaskMessageV2.builder()
				 .replyTo(replyTo)
				 .correlationId(correlationId)
				 .properties(props)
				 .task(taskName)
				 .queueName(routingQueue)
				 .routingKey(routingKey)
				 .exchangeName(exchangeName)
				 .bodyObjects(bodyObjects)
				 .build();
		 return message;
	}
	
	/**
	 * Always throws, like throwBrokerConnectionException: the message plus stack trace is logged
	 * and becomes the new exception's text.
	 */
	public void throwBrokerSendTaskException(Exception e) throws BrokerSendTaskException {
        String msg = e.getMessage();
        String stackTrace = ExceptionUtils.getStackTrace(e);
        String fmsg = String.format(
                "%s\n%s\n", msg, stackTrace);
        CeleryLogger.logError(fmsg);
        throw new BrokerSendTaskException(fmsg);
	}

	/**
	 * connInf must already be set, by connect() or the ConnectionInf constructor. The steps run in
	 * a fixed order: utils is built before queues are declared, and queues and exchange exist
	 * before the publish that targets them. IO and NoSuchAlgorithm failures are rethrown as
	 * BrokerSendTaskException, so a SubtaskRunner is returned only after a successful publish.
	 */
	@Override
	public SubtaskRunner sendTask(String taskName, Object[] args, Map<String,Object> kwargs, 
			String replyTo,	String correlationId, Date expires, int priority, Long timeLimit, 
			Long softTimeLimit, Date eta, int retries ) throws BrokerSendTaskException {
		 TaskMessageV2 message  = null;
		 SubtaskRunner subtask = null;
		try {
			//Ensure Non-Null parameters
			Map<String, Object> fkwargs = kwargs; 
			// Null kwargs become an empty map and null args an empty array, so the body and the
			// repr headers never hold null for them.
			if(fkwargs==null) 
				fkwargs = new HashMap<>(); 
			
			Object[] fargs = args; 
			if(fargs==null) 
				fargs = new Object[0];
			
			connInf.getChannel();
			// A new helper over the current connection on each call; createRoutingQueueIfNeeded
			// and createResultQueue read this field.
			utils = new ClientQueueUtils(connInf);
			// uuid gen
			String freplyTo     = replyTo;
			String fcorrelationId = correlationId;
			// A missing replyTo gets a random UUID, which names the reply queue under the RPC
			// backend; a missing correlation id gets its own separate random UUID, which also
			// becomes the id and root_id headers.
			if(freplyTo == null)
				freplyTo = UUID.randomUUID().toString();
			if(fcorrelationId == null && freplyTo != null)
				fcorrelationId = UUID.randomUUID().toString();
			// queue creation
			this.createQueues(true,freplyTo);
			// Packaging task message
			message = this.packageMessage(taskName, fargs, fkwargs, freplyTo, fcorrelationId, expires, priority,
					 timeLimit, softTimeLimit, eta, retries);
			// Send Task Message
			this.sendTaskMessage(message);
			// The runner receives the same connInf and config as this broker, together with the
			// correlation id, hard time limit and the message just published.
			subtask = SubtaskRunner.builder()
					.config(config)
					.connInf(connInf)
					.hardTimeLimit(timeLimit)
					.backendType(config.backendType)
					.correlationId(fcorrelationId)
					.args(fargs)
					.kwargs(fkwargs)
					.taskName(taskName)
					.priority(priority)
					.message(message)
					.build();
			}
		catch (IOException e) {
			throwBrokerSendTaskException(e);
		} catch (NoSuchAlgorithmException e) {
			throwBrokerSendTaskException(e);
		}
		return subtask;
	}
	
	/**
	 * Takes the soft limit before the hard one and forwards hard as timeLimit and soft as
	 * softTimeLimit; reply queue, correlation id, expiry and ETA are left to defaults, and retries
	 * is 0.
	 */
	public SubtaskRunner sendTask(String taskName, Object[] args, Map<String,Object> kwargs, 
			Long softTimeLimit, Long hardTimeLimit, int priority) throws BrokerSendTaskException {
		
		return this.sendTask(taskName, args, kwargs, null, null, null, priority,hardTimeLimit,softTimeLimit,null,0);
	}

	/**
	 * Sends with priority 0, no time limits, no expiry or ETA, retries 0, and generated reply and
	 * correlation ids.
	 */
	@Override
	public SubtaskRunner sendTask(String taskName, Object[] args, Map<String,Object> kwargs) throws BrokerSendTaskException{
		
		return this.sendTask(taskName, args, kwargs, null, null, null, 0,null,null,null,0);
	}
	
    /**
     * Logs only and does not rethrow, so close() does not propagate IO or timeout errors.
     */
    private void logBrokerCloseException(Exception e) {
        String msg = e.getMessage();
        String stackTrace = ExceptionUtils.getStackTrace(e);
        String fmsg = String.format(
        "%s\n%s\n",msg,stackTrace);
        CeleryLogger.logError(fmsg);
    }

   /**
    * Closes the channel before its connection, each only while still open, so a second call skips
    * both. connInf must be non-null, meaning connect() or the ConnectionInf constructor has run.
    */
   @Override
   public void close() {
        try {
            if (connInf.getChannel().isOpen())
                connInf.getChannel().close();
            if (connInf.getConnection().isOpen())
                connInf.getConnection().close();
        } catch (IOException e) {
            logBrokerCloseException(e);
        } catch (TimeoutException e) {
            logBrokerCloseException(e);
        }
    }
}
