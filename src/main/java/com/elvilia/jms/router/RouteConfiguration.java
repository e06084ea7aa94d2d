/*
 * Wires two routers that drain the low and normal source queues into one processing queue, each
 * run by its own scheduled task. Both share one transacted route template, one batch action and
 * one broker view. Each router is built as route-all around a capacity check around a single batch
 * move. The capacity check watches the processing queue, so the low router stops at a smaller
 * backlog than the normal router.
 */
package com.elvilia.jms.router;

import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.view.MessageBrokerView;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.jms.connection.CachingConnectionFactory;
import org.springframework.scheduling.annotation.EnableScheduling;

import com.elvilia.jms.router.JmsRouteOperations.ProducerConsumerCallback;

@Configuration
@EnableScheduling
public class RouteConfiguration {

	@Bean
	public static PropertySourcesPlaceholderConfigurer placeHolderConfigurer() {
		return new PropertySourcesPlaceholderConfigurer();
	}

	/**
	 * Each RouterTask bean is picked up by the scheduling enabled on this class and runs its
	 * router at a fixed delay.
	 */
	@Bean
	@Autowired
	public RouterTask normalRouterTask(@Qualifier("normalPriorityRouter") Router router) {
		return  new RouterTask(router);
	}

	@Bean
	@Autowired
	public RouterTask lowRouterTask(@Qualifier("lowPriorityRouter") Router router) {
		return  new RouterTask(router);
	}

	@Bean
	@Autowired
	public Router lowPriorityRouter(JmsRouteOperations routeOperations,
	                                @Value("${solr.loader.queue.name:com.elvilia.solrloader.general}.low") String consumerQueue,
									@Value("${solr.loader.queue.name:com.elvilia.solrloader.general}.processing") String producerQueue,
	                                ProducerConsumerCallback<Integer> action,
	                                MessageBrokerView brokerView,
	                                @Value("${low.queue.capacity.threshold:2000}") int routeCapacityThreshold) {
		return new RouterBuilder()
				.setRouteOperations(routeOperations)
				.setFromQueue(consumerQueue)
				.setToQueue(producerQueue)
				.setAction(action)
				.setBrokerView(brokerView)
				.setRouteCapacityThreshold(routeCapacityThreshold)
				.build();
	}

	@Bean
	@Autowired
	public Router normalPriorityRouter(JmsRouteOperations routeOperations,
	                                   @Value("${solr.loader.queue.name:com.elvilia.solrloader.general}.normal") String consumerQueue,
									   @Value("${solr.loader.queue.name:com.elvilia.solrloader.general}.processing") String producerQueue,
									   ProducerConsumerCallback<Integer> action,
									   MessageBrokerView brokerView,
									   @Value("${normal.queue.capacity.threshold:4000}") int routeCapacityThreshold) {
		return new RouterBuilder()
				.setRouteOperations(routeOperations)
				.setFromQueue(consumerQueue)
				.setToQueue(producerQueue)
				.setAction(action)
				.setBrokerView(brokerView)
				.setRouteCapacityThreshold(routeCapacityThreshold)
				.build();
	}
	@Bean
	@Autowired
	public JmsRouteOperations jmsRouteOperations(@Qualifier("routerConnectionFactory") ConnectionFactory connectionFactory) {
		JmsRouteTemplate jmsRouteTemplate = new JmsRouteTemplate();
		// Must stay transacted: the batch action commits or rolls back the session, and commit and
		// rollback fail on a non-transacted JMS session.
		jmsRouteTemplate.setSessionTransacted(true);
		jmsRouteTemplate.setConnectionFactory(connectionFactory);
		return jmsRouteTemplate;
	}

	@Bean
	public MessageBrokerView messageBrokerView(@Value("${solr.loader.broker.name:localhost}") String brokerName) {
		return new MessageBrokerView(brokerName);
	}

	@Bean
	public ProducerConsumerCallback<Integer> batchAction(@Value("${route.batch.size:100}") int batchSize,
	                                                     @Value("${route.batch.receive.timeout:-1}") int receiveTimeout) {
		return new TransactionalBatchRouteAction(batchSize, receiveTimeout);
	}

	@Bean(name = "routerConnectionFactory")
	public ConnectionFactory connectionFactory(@Value("${jms.broker.url:vm://localhost}") String brokerUrl,
	                                                 @Value("${session.cache.size:2}") int sessionCacheSize) {
		// Caching keeps sessions, consumers and producers open between scheduled runs instead of
		// reopening them on each template call.
		CachingConnectionFactory cachingConnectionFactory = new CachingConnectionFactory(new ActiveMQConnectionFactory(brokerUrl));
		cachingConnectionFactory.setCacheConsumers(true);
		cachingConnectionFactory.setCacheProducers(true);
		cachingConnectionFactory.setSessionCacheSize(sessionCacheSize);
		// After a connection exception the cached connection is reset, so a later run can connect
		// again.
		cachingConnectionFactory.setReconnectOnException(true);
		return cachingConnectionFactory;
	}
}
