/*
 * End-to-end tests of the routers. Each test gets a fresh non-persistent broker named "localhost"
 * from RouterRulesTest.startBroker, fills queues over the in-VM transport, and can start the
 * RouteConfiguration context with property overrides. It then polls queue depths through
 * MessageBrokerView until they match. The rollback test skips the context, drives
 * TransactionalBatchRouteAction directly on a transacted session, and uses a producer proxy that
 * fails partway through. Teardown closes the context before stopping the broker.
 */
package com.elvilia.jms.router;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.view.MessageBrokerView;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * Runs the jobs on an embedded broker and the RouteConfiguration context, joined as RouterApplication
 * joins them.
 */
class RouterJobsTest {

	private static final String QUEUE = "com.elvilia.solrloader.general";

	private BrokerService broker;
	private AnnotationConfigApplicationContext context;
	/**
	 * create=false makes the connection join the already started broker named localhost instead of
	 * silently starting a second one.
	 */
	private final ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://localhost?create=false");

	@BeforeEach
	void startBroker() throws Exception {
		broker = RouterRulesTest.startBroker("localhost");
	}

	@AfterEach
	void stop() throws Exception {
		// The rollback test never starts routers, and JUnit gives each test a new instance, so
		// context is null there.
		if (context != null) {
			// Routers are closed first so none of them is still using the broker when it stops.
			context.close();
		}
		broker.stop();
	}

	@Test
	void routesNormalAndLowToProcessing() throws Exception {
		send(QUEUE + ".normal", 5);
		send(QUEUE + ".low", 3);
		// The messages are queued before the routers start, so the 5 + 3 = 8 messages are already
		// waiting when routing begins.
		startRouters(Map.of());
		await(() -> size(QUEUE + ".processing") == 8 && size(QUEUE + ".normal") == 0 && size(QUEUE + ".low") == 0);
	}

	@Test
	void stopsRoutingWhenProcessingReachesTheThreshold() throws Exception {
		send(QUEUE + ".low", 10);
		// A batch size of 1 moves one message per run, so the test can expect routing to stop at
		// exactly 3 moved, leaving 10 - 3 = 7 on the low queue.
		startRouters(Map.of("low.queue.capacity.threshold", "3", "route.batch.size", "1"));
		await(() -> size(QUEUE + ".processing") == 3);
		// A few more scheduled runs must move nothing while the target stays full.
		Thread.sleep(500);
		assertEquals(3, size(QUEUE + ".processing"));
		assertEquals(7, size(QUEUE + ".low"));
	}

	@Test
	void failedSendRollsBackTheWholeBatch() throws Exception {
		send("source", 3);
		Connection connection = factory.createConnection();
		connection.start();
		Session session = connection.createSession(true, Session.SESSION_TRANSACTED);
		MessageProducer target = session.createProducer(session.createQueue("target"));
		// A one-element array lets the lambda change the count.
		int[] sends = {0};
		// Sends the first message for real, then fails.
		MessageProducer failingProducer = RouterRulesTest.fake(MessageProducer.class, (proxy, method, args) -> {
			// The first call is forwarded to the real producer and the second throws, so one
			// message was really sent inside the transaction before the failure.
			if (++sends[0] > 1) {
				throw new JMSException("send failed");
			}
			return method.invoke(target, args);
		});
		TransactionalBatchRouteAction action = new TransactionalBatchRouteAction(3, 1000);
		assertThrows(JMSException.class, () -> action.doWithProducerConsumer(session,
				session.createConsumer(session.createQueue("source")), failingProducer));
		// Once rolled back, a later commit on the same session has nothing left to commit.
		session.commit();
		connection.close();
		// An empty target shows that the one real send was undone too, and a full source shows
		// that all three receives were undone.
		assertEquals(0, size("target"));
		assertEquals(3, size("source"));
	}

	private void startRouters(Map<String, Object> settings) {
		Map<String, Object> all = new HashMap<>(settings);
		// This is put after the copied settings, so it wins over a test's own value, and addFirst
		// puts the whole map ahead of every other property source.
		all.put("router.idle.delay", "100");
		context = new AnnotationConfigApplicationContext();
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", all));
		context.register(RouteConfiguration.class);
		context.refresh();
	}

	private void send(String queue, int count) throws JMSException {
		try (Connection connection = factory.createConnection()) {
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = session.createProducer(session.createQueue(queue));
			for (int i = 0; i < count; i++) {
				producer.send(session.createTextMessage("message " + i));
			}
		}
	}

	private long size(String queue) throws Exception {
		return new MessageBrokerView(broker).getDestinationView(queue).getQueueSize();
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// The ten-second deadline bounds a condition that never comes true.
		long end = System.currentTimeMillis() + 10_000;
		while (!done.call() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// The condition is checked once more after the loop, so a timed-out wait fails here
		// instead of returning quietly.
		assertTrue(done.call());
	}
}
