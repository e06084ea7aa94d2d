/*
 * Moves exactly one batch per call. It asks the route template to open a session on the source and
 * target queues and runs the batch action in it. The action's Integer count is unboxed as the
 * number routed.
 */
package com.elvilia.jms.router;

import com.elvilia.jms.router.JmsRouteOperations.ProducerConsumerCallback;

public class SingleOperationRouter implements Router {

	private final JmsRouteOperations routeOperations;
	private final ProducerConsumerCallback<Integer> action;

    private final String consumerQueue;
    private final String producerQueue;

    public SingleOperationRouter(JmsRouteOperations routeOperations,
                                 String consumerQueue,
                                 String producerQueue,
                                 ProducerConsumerCallback<Integer> action) {
		this.routeOperations = routeOperations;
	    this.consumerQueue = consumerQueue;
	    this.producerQueue = producerQueue;
        this.action = action;
    }

	@Override
	public int route() {
		// Each call runs in a fresh template execution, so each batch gets its own session work
		// and its own commit.
		return routeOperations.execute(consumerQueue, producerQueue, action);
	}
}
