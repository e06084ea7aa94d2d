/*
 * Adds to Spring's JMS operations a call that gives a callback a session, a consumer on one queue
 * and a producer on another.
 */
package com.elvilia.jms.router;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.springframework.jms.core.JmsOperations;

public interface JmsRouteOperations extends JmsOperations {

	<T> T execute(String consumerQueue, String producerQueue, ProducerConsumerCallback<T> callback);

	interface ProducerConsumerCallback<T> {

		T doWithProducerConsumer(Session session, MessageConsumer consumer, MessageProducer producer) throws JMSException;
	}
}
