/*
 * Unit tests of single router parts, run without the routing context. BatchRouteAction runs
 * against proxy consumers and producers that record their calls, and RouterBuilder validation runs
 * against a real named broker that supplies its MessageBrokerView. RouterTask error handling is
 * checked with System.err captured. The startBroker and fake helpers are also used by
 * RouterJobsTest.
 */
package com.elvilia.jms.router;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.view.MessageBrokerView;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.Test;

class RouterRulesTest {

	@Test
	void batchActionTakesAtMostBatchSizeAndReceivesByTimeoutSign() throws JMSException {
		// Batch 2 with 5 waiting stops after two receives, and a negative timeout selects
		// receiveNoWait.
		assertEquals(List.of("receiveNoWait", "receiveNoWait"), route(2, -1, 5, 2));
		// Batch 3 with only 1 waiting: the second receive returns null and ends the batch with 1
		// moved.
		assertEquals(List.of("receiveNoWait", "receiveNoWait"), route(3, -1, 1, 1));
		// A batch size of zero makes no receive call at all.
		assertEquals(List.of(), route(0, -1, 5, 0));
		assertEquals(List.of("receive[50]"), route(1, 50, 5, 1));
		// A timeout of 0 selects the no-argument receive, and a positive timeout is passed on as
		// receive(50).
		assertEquals(List.of("receive"), route(1, 0, 5, 1));
	}

	@Test
	void builderRejectsMissingPartsAndZeroThreshold() throws Exception {
		BrokerService broker = startBroker("rules");
		try {
			// The view finds the broker by the name "rules", so the broker must already be
			// started.
			MessageBrokerView brokerView = new MessageBrokerView("rules");
			UnaryOperator<RouterBuilder> complete = builder -> builder
					.setRouteOperations(new JmsRouteTemplate())
					.setFromQueue("from")
					.setToQueue("to")
					.setAction(new BatchRouteAction(1, -1))
					.setBrokerView(brokerView)
					.setRouteCapacityThreshold(1);
			assertNotNull(complete.apply(new RouterBuilder()).build());
			// Each entry breaks exactly one part of an otherwise complete builder, so each
			// assertion checks a single rule.
			List<UnaryOperator<RouterBuilder>> breaks = List.of(
					builder -> builder.setFromQueue(null),
					builder -> builder.setToQueue(null),
					builder -> builder.setRouteOperations(null),
					builder -> builder.setAction(null),
					builder -> builder.setBrokerView(null),
					builder -> builder.setRouteCapacityThreshold(0));
			for (UnaryOperator<RouterBuilder> broken : breaks) {
				assertThrows(IllegalStateException.class, () -> broken.apply(complete.apply(new RouterBuilder())).build());
			}
		} finally {
			broker.stop();
		}
	}

	@Test
	void routerTaskLogsTheErrorAndReturns() {
		RouterTask task = new RouterTask(() -> {
			throw new IllegalStateException("broken");
		});
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			// run must return normally; the printed text is the only sign that the error was seen.
			task.run();
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains("Error routing messages"));
	}

	/**
	 * Runs a BatchRouteAction against a consumer holding the given number of waiting messages, checks
	 * how many were moved and sent, and returns the receive calls made.
	 */
	private static List<String> route(int batchSize, int receiveTimeout, int waiting, int moved) throws JMSException {
		List<String> receives = new ArrayList<>();
		int[] left = {waiting};
		int[] sent = {0};
		MessageConsumer consumer = fake(MessageConsumer.class, (proxy, method, args) -> {
			// args is null for methods without parameters, so "receiveNoWait" and "receive" are
			// recorded bare, and receive(50) is recorded as "receive[50]".
			receives.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
			// Every call decrements the count. With 1 waiting, the first call sees 1 > 0 and
			// returns a message, and the next sees 0 and returns null.
			return left[0]-- > 0 ? new ActiveMQTextMessage() : null;
		});
		MessageProducer producer = fake(MessageProducer.class, (proxy, method, args) -> sent[0]++);
		assertEquals(moved, new BatchRouteAction(batchSize, receiveTimeout).doWithProducerConsumer(null, consumer, producer));
		assertEquals(moved, sent[0]);
		return receives;
	}

	/**
	 * The broker has no connector and is reached only through the vm transport by its name.
	 */
	static BrokerService startBroker(String name) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName(name);
		broker.setPersistent(false);
		broker.start();
		return broker;
	}

	static <T> T fake(Class<T> type, InvocationHandler handler) {
		// Every call on the proxy, including toString and equals, goes to the handler.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
	}
}
