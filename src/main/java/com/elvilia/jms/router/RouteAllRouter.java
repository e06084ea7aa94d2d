/*
 * Repeats the delegate until it reports nothing moved and returns the sum of the batches.
 */
package com.elvilia.jms.router;

public class RouteAllRouter implements Router {

	private final Router delegate;

	public RouteAllRouter(Router delegate) {
		this.delegate = delegate;
	}

	@Override
	public int route() {
		int total = 0;
		int perBatch;
		// A batch of zero, or a negative count, ends the loop; with a conditional delegate, the
		// loop also ends once the target queue reaches its threshold.
		while ((perBatch = delegate.route()) > 0) {
			total += perBatch;
		}
		return total;
	}
}
