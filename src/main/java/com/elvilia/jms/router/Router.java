package com.elvilia.jms.router;

public interface Router {

	/**
	 * Returns the number of messages moved. Zero means nothing was moved this pass.
	 */
	int route();
}
