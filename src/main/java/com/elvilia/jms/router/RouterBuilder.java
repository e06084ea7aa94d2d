/*
 * Collects queue names, template, action, broker view and threshold, then nests routers from the
 * inside out. First a single-batch router moves one batch. Next a capacity check on the target
 * queue wraps it. Last a route-all loop wraps that. Each stage checks its required inputs and
 * throws IllegalStateException if any is missing.
 */
package com.elvilia.jms.router;

import org.apache.activemq.broker.view.MessageBrokerView;

import com.elvilia.jms.router.JmsRouteOperations.ProducerConsumerCallback;

public class RouterBuilder {

	private String fromQueue;
	private String toQueue;
	private MessageBrokerView brokerView;
	/**
	 * Zero counts as unset: build fails unless a nonzero threshold was given.
	 */
	private int routeCapacityThreshold;
	private JmsRouteOperations routeOperations;
	private ProducerConsumerCallback<Integer> action;

	private Router router;

	public RouterBuilder setFromQueue(String fromQueue) {
		this.fromQueue = fromQueue;
		return this;
	}

	public RouterBuilder setToQueue(String toQueue) {
		this.toQueue = toQueue;
		return this;
	}

	public RouterBuilder setBrokerView(MessageBrokerView brokerView) {
		this.brokerView = brokerView;
		return this;
	}

	public RouterBuilder setRouteCapacityThreshold(int routeCapacityThreshold) {
		this.routeCapacityThreshold = routeCapacityThreshold;
		return this;
	}

	public RouterBuilder setRouteOperations(JmsRouteOperations routeOperations) {
		this.routeOperations = routeOperations;
		return this;
	}

	public RouterBuilder setAction(ProducerConsumerCallback<Integer> action) {
		this.action = action;
		return this;
	}

	private RouterBuilder buildSingleBatchRouter() {
		if (fromQueue == null ||
			toQueue == null ||
			routeOperations == null ||
			action == null) {
			throw new IllegalStateException();
		}
		this.router = new SingleOperationRouter(routeOperations, fromQueue, toQueue, action);
		return this;
	}

	private RouterBuilder buildConditionalRouter() {
		if (router == null || routeCapacityThreshold == 0 || brokerView == null) {
			throw new IllegalStateException();
		}
		try {
			// The size is read from the target queue, not the source, so routing pauses when the
			// destination backs up.
			this.router = new ConditionalRouter(new QueueCondition(
					brokerView.getDestinationView(toQueue),
					routeCapacityThreshold), router);
		} catch (Exception e) {
			// Any failure from the broker view is wrapped, so build throws only unchecked
			// exceptions.
			throw new RuntimeException("Unable to create conditional router.", e);
		}
		return this;
	}

	private RouterBuilder buildRouteAllRouter() {
		if (router == null) {
			throw new IllegalStateException();
		}
		this.router = new RouteAllRouter(router);
		return this;
	}

	/**
	 * The call order fixes the nesting to route-all around conditional around single, so the
	 * capacity check runs before every batch; each build starts over from a new single router.
	 */
	public Router build() {
		return buildSingleBatchRouter()
				.buildConditionalRouter()
				.buildRouteAllRouter()
				.router;
	}
}
