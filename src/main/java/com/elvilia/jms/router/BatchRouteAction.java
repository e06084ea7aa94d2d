/*
 * Moves up to a fixed number of messages from a consumer to a producer in one call and returns how
 * many it moved. It first receives every message into a list, then sends each one in arrival
 * order. The receive timeout picks the receive style for each pull. Commit and rollback are left
 * to a subclass.
 */
package com.elvilia.jms.router;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import com.elvilia.jms.router.JmsRouteOperations.ProducerConsumerCallback;

public class BatchRouteAction implements ProducerConsumerCallback<Integer> {

	private final int batchSize;
	private final int receiveTimeout;

	public BatchRouteAction(int batchSize, int receiveTimeout) {
		this.batchSize = batchSize;
		this.receiveTimeout = receiveTimeout;
	}

	@Override
	public Integer doWithProducerConsumer(Session session, MessageConsumer consumer, MessageProducer producer)
		throws JMSException {
		List<Message> messages = new ArrayList<>();
		Message received;
		// The loop ends when the batch is full or a receive returns null. For example, with
		// batchSize 100, timeout -1 and 30 messages waiting, it takes 30, the 31st receiveNoWait
		// returns null, and it returns 30; a batchSize of zero or less receives nothing.
		while (messages.size() < batchSize && (received = doReceive(consumer)) != null) {
			messages.add(received);
		}
		// Sending starts only after receiving ends, so a failed receive sends nothing.
		for (Message message : messages) {
			producer.send(message);
		}
		return messages.size();
	}

	/**
	 * A positive timeout waits up to that many milliseconds, a negative one returns at once, and
	 * zero blocks until a message arrives or the consumer is closed.
	 */
	private Message doReceive(MessageConsumer consumer) throws JMSException {
		if (receiveTimeout > 0) {
			return consumer.receive(receiveTimeout);
		} else if (receiveTimeout < 0) {
			return consumer.receiveNoWait();
		} else {
			return consumer.receive();
		}
	}
}
