/*
 * Wraps the batch move in the session's transaction. Receives and sends are committed together on
 * success, or all undone on failure.
 */
package com.elvilia.jms.router;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

public class TransactionalBatchRouteAction extends BatchRouteAction {

	public TransactionalBatchRouteAction(int batchSize, int receiveTimeout) {
		super(batchSize, receiveTimeout);
	}

	@Override
	public Integer doWithProducerConsumer(Session session, MessageConsumer consumer, MessageProducer producer)
		throws JMSException {
		try {
			Integer count = super.doWithProducerConsumer(session, consumer, producer);
			// Commit comes only after every send, so the batch is taken from the source and
			// published to the target together.
			session.commit();
			return count;
		} catch (Exception e) {
			// Rollback discards the sends and returns the received messages to the source queue;
			// the exception is rethrown to the caller.
			session.rollback();
			throw e;
		}
	}
}
