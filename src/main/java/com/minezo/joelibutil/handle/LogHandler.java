/*
 * Consumes SqlLog messages from SQL_LOG_QUEUE and stores each through SqlLogService, settling
 * every delivery by hand on the channel. A success is acknowledged and a duplicate key is rejected
 * for good. Any other failure is rejected back onto the queue.
 */
package com.minezo.joelibutil.handle;

import com.minezo.joelibutil.entity.SqlLog;
import com.minezo.joelibutil.service.SqlLogService;
import com.rabbitmq.client.Channel;

import java.io.IOException;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitHandler;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Component;

@RabbitListener(queues = "SQL_LOG_QUEUE")
@Component
public class LogHandler {

    private final SqlLogService sqlLogService;

    @Autowired
    @Lazy
    public LogHandler(SqlLogService sqlLogService) {
        this.sqlLogService = sqlLogService;
    }

    @RabbitHandler
    public void saveSQLLog(SqlLog sqlLog, Message message, Channel channel) throws IOException {
        // 若数据已经存在，则拒绝，并且不重入队
        // 若发生异常，则拒绝，重入队
        // 若正常则ACK

        try {
            sqlLogService.saveLog(sqlLog);
            // multiple=true also acknowledges every earlier unacknowledged delivery on this
            // channel up to this tag.
            channel.basicAck(message.getMessageProperties().getDeliveryTag(), true);
        } catch (DuplicateKeyException e) {
            channel.basicReject(message.getMessageProperties().getDeliveryTag(), false);
        } catch (Exception e) {
            channel.basicReject(message.getMessageProperties().getDeliveryTag(), true);
        }

    }
}
