/*
 * Declares the RabbitMQ topology as beans: a log exchange feeding the SQL log queue, and a task
 * exchange with a wait queue and a handle queue. The two task queues form a delay: a message
 * published to TASK_EXCHANGE with key TASK_WAIT_QUEUE_2_TASK_EXCHANGE lands in the wait queue, and
 * if it is still there when its TTL ends the broker dead-letters it back to TASK_EXCHANGE with key
 * TASK_HANDLE_QUEUE_2_TASK_EXCHANGE, which routes it to the handle queue. All exchanges and queues
 * are durable and never auto-deleted.
 */
package com.minezo.joelibutil.config;

import com.minezo.joelibutil.util.orign.DateUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 消息交换模型 RoutingKey对应一个Exchange message都是发送到Exchange message -->
 * Exchange Exchange{@link RabbitTemplate} ---queueBindingKey--> Queue
 * Queue{@link SimpleMessageListenerContainer} ---queueBindingKey-->
 * NormalListener
 */
@Configuration
public class MessageConfig {

	/**
	 * Exchange used for log messages; SQL log messages reach SQL_LOG_QUEUE through it with key
	 * SQL_LOG_QUEUE_2_LOG_EXCHANGE.
	 */
	public static final String LOG_EXCHANGE = "LOG_EXCHANGE";

	public static final String SQL_LOG_QUEUE = "SQL_LOG_QUEUE";

	/**
	 * Routing key binding SQL_LOG_QUEUE to LOG_EXCHANGE; the keys contain no dots or wildcards, so
	 * on these topic exchanges they only match that exact key.
	 */
	public static final String SQL_LOG_QUEUE_2_LOG_EXCHANGE = "SQL_LOG_QUEUE_2_LOG_EXCHANGE";

	/**
	 * 定时任务交换机
	 */
	public static final String TASK_EXCHANGE = "TASK_EXCHANGE";

	/**
	 * 任务等待队列
	 */
	public static final String TASK_WAIT_QUEUE = "TASK_WAIT_QUEUE";

	/**
	 * 任务处理队列
	 */
	public static final String TASK_HANDLE_QUEUE = "TASK_HANDLE_QUEUE";

	/**
	 * 任务处理队列2任务交换机路由
	 */
	public static final String TASK_HANDLE_QUEUE_2_TASK_EXCHANGE = "TASK_HANDLE_QUEUE_2_TASK_EXCHANGE";

	/**
	 * 任务等待队列到任务交换机路由键
	 */
	public static final String TASK_WAIT_QUEUE_2_TASK_EXCHANGE = "TASK_WAIT_QUEUE_2_TASK_EXCHANGE";

	/**
	 * 死信交换机
	 */
	public static final String DEAD_EXCHANGE_PARAM = "x-dead-letter-exchange";

	/**
	 * 死信交换机根据路由键对应的队列
	 */
	public static final String DEAD_ROUTING_KEY_PARAM = "x-dead-letter-routing-key";

	/**
	 * 队列消息存活时间
	 */
	public static final String TTL_PARAM = "x-message-ttl";

	@Bean
	public Exchange logExchange() {
		// 一个由routingKEY和BindingKey联合组成的键 client与queue绑定的用现有的binding(绑定键)比较和routingkey匹配。
		/*
		 * 这个键类似于Queue.bind()中的bindingKey用来在使用Topic类型的Exchange的时候匹配用，
		 * 在Direct类型的Exchange我们一般都把它设置成空字符串。 在全局匹配topic时使用，队列，交换机绑定时使用该路由键
		 * 就可以实现topic模式（使用点分割字符串存在层级关系）
		 */
		// 发日志用
		return new TopicExchange(MessageConfig.LOG_EXCHANGE, true, false);
	}

	@Bean
	public Exchange taskExchange() {
		return new TopicExchange(MessageConfig.TASK_EXCHANGE, true, false);
	}

	/**
	 * The wait queue carries the dead-letter target and the TTL; RabbitMQ refuses to redeclare an
	 * existing queue with different arguments, so changing them requires deleting the queue on the
	 * broker.
	 */
	@Bean
	public Queue taskWaitQueue() {
		Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put(MessageConfig.DEAD_EXCHANGE_PARAM, MessageConfig.TASK_EXCHANGE);
		arguments.put(MessageConfig.DEAD_ROUTING_KEY_PARAM, MessageConfig.TASK_HANDLE_QUEUE_2_TASK_EXCHANGE);
		// 消息存活三秒
		arguments.put(MessageConfig.TTL_PARAM, DateUtil.getMillis(3, TimeUnit.SECONDS));
		// Arguments: name, durable true, exclusive false, autoDelete false.
		return new Queue(MessageConfig.TASK_WAIT_QUEUE, true, false, false, arguments);
	}

	/**
	 * Receives only messages that expired in the wait queue, through the dead-letter key bound in
	 * bindTaskEc2TaskHandleQueue.
	 */
	@Bean
	public Queue taskHandleQueue() {
		return new Queue(MessageConfig.TASK_HANDLE_QUEUE, true, false, false, null);
	}

	@Bean
	public Queue sqlLogQueue() {
		return new Queue(MessageConfig.SQL_LOG_QUEUE, true, false, false, null);
	}

	// 日志交换机绑定sql队列
	@Bean
	public Binding bindLogEc2SqlLogQueue() {
		// Binding arguments run destination, destination type, exchange, routing key.
		return new Binding(MessageConfig.SQL_LOG_QUEUE, Binding.DestinationType.QUEUE,
				MessageConfig.LOG_EXCHANGE, MessageConfig.SQL_LOG_QUEUE_2_LOG_EXCHANGE, null);
	}

	@Bean
	public Binding bindTaskEc2TaskWaitQueue() {
		// Entry point of the delay: publishing to TASK_EXCHANGE with this key places a message in
		// the wait queue.
		return new Binding(MessageConfig.TASK_WAIT_QUEUE, Binding.DestinationType.QUEUE,
				MessageConfig.TASK_EXCHANGE, MessageConfig.TASK_WAIT_QUEUE_2_TASK_EXCHANGE, null);
	}

	@Bean
	public Binding bindTaskEc2TaskHandleQueue() {
		// Must use the same key as the wait queue's x-dead-letter-routing-key, or expired messages
		// are dropped instead of reaching the handle queue.
		return new Binding(MessageConfig.TASK_HANDLE_QUEUE, Binding.DestinationType.QUEUE,
				MessageConfig.TASK_EXCHANGE, MessageConfig.TASK_HANDLE_QUEUE_2_TASK_EXCHANGE, null);
	}
}
