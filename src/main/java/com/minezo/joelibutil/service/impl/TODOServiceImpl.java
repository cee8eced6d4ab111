package com.minezo.joelibutil.service.impl;

import com.alibaba.fastjson2.JSONObject;
import com.minezo.joelibutil.config.MessageConfig;
import com.minezo.joelibutil.mapper.SysUserMapper;
import com.minezo.joelibutil.pojo.TODO;
import com.minezo.joelibutil.service.TODOService;
import com.minezo.joelibutil.util.orign.UserUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/*
 * @Description 待办相关业务
 */

@Service
public class TODOServiceImpl implements TODOService
{
    private final RedisTemplate<Object, Object> redisTemplate;
    private final RabbitTemplate rabbitTemplate;
    private final SysUserMapper sysUserMapper;

    public TODOServiceImpl(RedisTemplate<Object, Object> redisTemplate, RabbitTemplate rabbitTemplate, SysUserMapper sysUserMapper)
    {
        this.redisTemplate = redisTemplate;
        this.rabbitTemplate = rabbitTemplate;
        this.sysUserMapper = sysUserMapper;
    }

    @Override
    public List<TODO<?>> getUserAllSQLTodo()
    {
        String userId = UserUtil.getUserId();
        // Each user has a separate hash, so a user only ever reads their own items.
        Map<Object, Object> entries = redisTemplate.opsForHash().entries("SQL_TODO_HASH:" + userId);
        List<TODO<?>> todos = new ArrayList<>();
        if (entries.isEmpty())
            return todos;
        for (Map.Entry<Object, Object> entry : entries.entrySet())
        {
            // The id is taken from the hash field name, not from the stored value.
            TODO<?> todo = ((JSONObject) entry.getValue()).to(TODO.class).setId((String) entry.getKey());
            todos.add(todo);
        }
        return todos;
    }

    @Override
    public void finishTodoWithSQL(String todoId, int status)
    {
        String id = UserUtil.getUserId();
        Object origin = redisTemplate.opsForHash().get("SQL_TODO_HASH:" + id, todoId);
        // A missing entry, or a value the serializer did not return as a JSONObject, is skipped
        // without an error.
        if (origin instanceof JSONObject)
        {
            TODO<?> todo = ((JSONObject) origin).to(TODO.class);
            todo.setStatus(status);
            redisTemplate.opsForHash().put("SQL_TODO_HASH:" + id, todoId, todo);
        }
    }

    @Override
    public void remindTaskAfter3Days(String taskId)
    {
        String to = sysUserMapper.getEmailById(UserUtil.getUserId());
        rabbitTemplate.convertAndSend(MessageConfig.TASK_EXCHANGE, MessageConfig.TASK_WAIT_QUEUE_2_TASK_EXCHANGE, taskId + "SPLIT" + to);
    }
}
