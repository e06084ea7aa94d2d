/*
 * Runs its router on a fixed delay and logs any exception, so one failed run does not end later
 * runs.
 */
package com.elvilia.jms.router;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

public class RouterTask {

	private static final Logger LOGGER = LoggerFactory.getLogger(RouterTask.class);

	private Router router;

	public RouterTask(Router router) {
		this.router = router;
	}

	/**
	 * Fixed delay counts from the end of a run, so a long route-all loop never overlaps the next
	 * run.
	 */
	@Scheduled(fixedDelayString = "${router.idle.delay:1000}")
	public void run() {
		try {
			router.route();
		} catch (Exception e) {
			LOGGER.error("Error routing messages", e);
		}
	}
}
