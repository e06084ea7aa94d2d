/*
 * Holds while the watched broker queue has fewer messages than the threshold.
 */
package com.elvilia.jms.router;

import org.apache.activemq.broker.view.BrokerDestinationView;

import com.elvilia.jms.router.ConditionalRouter.Condition;

public class QueueCondition implements Condition {

	private final BrokerDestinationView queueView;
	private final int capacityThreshold;

	public QueueCondition(BrokerDestinationView queueView, int capacityThreshold) {
		this.queueView = queueView;
		this.capacityThreshold = capacityThreshold;
	}

	@Override
	public boolean matches() {
		// The check is strictly below: with threshold 2000, a size of 1999 matches and 2000 does
		// not.
		return queueView.getQueueSize() < capacityThreshold;
	}
}
