package com.elvilia.jms.router;

import org.apache.activemq.broker.BrokerService;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the embedded broker that RouteConfiguration looks up by name, then the routers' context.
 * The first argument replaces the broker's TCP address.
 */
public class RouterApplication {

	public static void main(String[] args) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName(System.getProperty("solr.loader.broker.name", "localhost"));
		broker.setPersistent(false);
		broker.addConnector(args.length > 0 ? args[0] : "tcp://localhost:61616");
		broker.start();
		new AnnotationConfigApplicationContext(RouteConfiguration.class).registerShutdownHook();
	}
}
