/*
 * Contract for sending tasks to a broker: set the origin, connect, then send a task by name with
 * positional and keyword arguments and get back a SubtaskRunner. The long sendTask form adds
 * reply, timing, priority and retry settings.
 */
package com.si.celery.broker;

import com.si.celery.broker.exception.BrokerConnectionException;
import com.si.celery.broker.exception.BrokerSendTaskException;
import com.si.celery.task.subtask.SubtaskRunner;

import java.util.Date;
import java.util.Map;

public interface Broker {
	public void setOrigin(String origin);
	
	public void connect() throws BrokerConnectionException;
	
	public SubtaskRunner sendTask(String taskName, Object[] args, Map<String,Object> kwargs, String replyTo, String correlationId, Date expires, int priority, Long timeLimit, 
			Long softTimeLimit, Date eta, int retries) throws BrokerSendTaskException;
	
	public SubtaskRunner sendTask(String taskName, Object[] args, Map<String,Object> kwargs) throws BrokerSendTaskException;

}
