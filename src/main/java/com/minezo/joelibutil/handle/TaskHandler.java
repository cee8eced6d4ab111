/*
 * Consumes task reminders from the handle queue, splits each message into a task id and an email
 * address, and sends a reminder mail through SMSTool. Acknowledgement is manual: a delivery is
 * acked only after the mail call returns, and any exception rejects it without requeueing.
 */
package com.minezo.joelibutil.handle;

import com.minezo.joelibutil.config.MessageConfig;
import com.minezo.joelibutil.util.SMSTool;
import com.rabbitmq.client.Channel;

import java.io.IOException;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitHandler;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.stereotype.Component;

/**
 * 慢SQL任务提醒: TASK_WAIT_QUEUE 中的消息三秒后死信到 TASK_HANDLE_QUEUE,
 * 消息为 "任务id" + SPLIT + "邮箱", 在此拆分并发送提醒邮件
 */
@RabbitListener(queues = MessageConfig.TASK_HANDLE_QUEUE)
@Component
public class TaskHandler {
    private static final String SPLIT = "SPLIT";

    private final SMSTool smsTool;

    public TaskHandler(SMSTool smsTool) {
        this.smsTool = smsTool;
    }

    /**
     * 发送成功则ACK, 失败则拒绝且不重入队
     */
    @RabbitHandler
    public void remindTask(String task, Message message, Channel channel) throws IOException {
        try {
            // A message without the separator gives a single element, so split[1] throws and the
            // message is rejected below.
            String[] split = task.split(SPLIT);
            smsTool.sendSMS2EmailForOneASSQLTaskRemind(split[0], split[1]);
            // Acknowledges only this delivery, since multiple is false.
            channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
        } catch (Exception e) {
            // With requeue false, a failed message is not redelivered from this queue.
            channel.basicReject(message.getMessageProperties().getDeliveryTag(), false);
        }
    }
}
