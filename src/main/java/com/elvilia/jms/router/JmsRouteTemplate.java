/*
 * Implements the source-to-target execute on top of JmsTemplate. It resolves both queue names in
 * the template's session, opens a consumer and a producer, and hands all three to the callback.
 * The callback's result, or its JMSException translated by the template, is what the caller sees.
 */
package com.elvilia.jms.router;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.SessionCallback;

public class JmsRouteTemplate extends JmsTemplate implements JmsRouteOperations {

	@Override
	public <T> T execute(final String consumerQueue, final String producerQueue,
	                     final ProducerConsumerCallback<T> callback) {

		// The true flag starts the connection; a consumer on a stopped connection receives no
		// messages.
		return super.execute(new SessionCallback<T>() {

			@Override
			public T doInJms(Session session) throws JMSException {
				Destination consumerDestination = resolveDestinationName(session, consumerQueue);
				Destination producerDestination = resolveDestinationName(session, producerQueue);
				MessageConsumer consumer = session.createConsumer(consumerDestination);
				MessageProducer producer = session.createProducer(producerDestination);
				return callback.doWithProducerConsumer(session, consumer, producer);
			}
		}, true);
	}
}
