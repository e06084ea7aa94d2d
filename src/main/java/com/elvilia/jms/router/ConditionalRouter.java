/*
 * Runs the delegate router only when the condition holds and reports zero moved otherwise, which
 * also ends a surrounding route-all loop.
 */
package com.elvilia.jms.router;

public class ConditionalRouter implements Router {

	private final Condition condition;
	private final Router delegate;

	public ConditionalRouter(Condition condition, Router delegate) {
		this.condition = condition;
		this.delegate = delegate;
	}

	@Override
	public int route() {
		if (condition.matches()) {
			return delegate.route();
		}
		return 0;
	}

	public interface Condition {
		boolean matches();
	}
}
