package com.minezo.joelibutil.util.orign;

import com.alibaba.fastjson2.JSON;
import com.minezo.joelibutil.service.impl.SysUserServiceImpl;
import com.minezo.joelibutil.socket.Socket;
import com.minezo.joelibutil.util.ContextUtil;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.websocket.Session;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * @description webSocket工具类
 */
public class SocketUtil {
    private SocketUtil() {
        // 避免实例化
    }

    /**
     * webSocket容器，存储各种session
     */
    protected static final ConcurrentMap<Class<?>, SocketMessage> MAP = new ConcurrentHashMap<>();

    /** 授权失败 */
    public static final String NO_AUTH = "NO_AUTH";

    public static class SocketMessage {
        /**
         * 线程安全的Socket
         */
        protected final List<Socket> sockets = new CopyOnWriteArrayList<>();

        /**
         * 线程安全的map, 用于存储session
         */
        protected final ConcurrentMap<String, Session> sessions = new ConcurrentHashMap<>();

    }

    private static SocketMessage socketMessage(Class<?> clazz) {
        // One container per socket type, even when two connections open at once.
        return MAP.computeIfAbsent(clazz, key -> new SocketMessage());
    }

    /**
     * 当 WebSocket 连接打开时被调用。
     * @param session 当前的 WebSocket 会话对象。
     * @param token JWT 令牌。
     * @param socket 当前的 WebSocket 处理类。
     */
    public static void onOpen(Session session, String token, Socket socket) {
        String connectId = null;
        try {
            // 设置当前的 WebSocket 会话对象
            socket.setSession(session);
            // 解析 JWT 令牌
            connectId = JWTUtil.parseJWT(token).getSubject();
            // 获取 RedisTemplate 对象
            RedisTemplate<Object, Object> redisTemplate = ContextUtil.getBean(RedisTemplate.class, "redisTemplate");

            // 检查用户是否存在
            if (StringUtils.isEmpty(connectId) || Boolean.FALSE.equals(redisTemplate.hasKey(SysUserServiceImpl.USER_LOG_IN + connectId))) {
                // 用户鉴权失败处理逻辑
                singlePoint(NO_AUTH, socket, null);
            } else {
                // 用户已登录,续期登录状态
                redisTemplate.expire(SysUserServiceImpl.USER_LOG_IN + connectId, 30, TimeUnit.MINUTES);
                
                // 检查是否已注册, 避免重复注册
                if (!socketMessage(socket.getClass()).sessions.containsKey(connectId)) {
                    // 将当前 WebSocket 处理类与用户 ID 关联，并保存到相应的数据结构中
                    socket.setConnectId(connectId);
                    socketMessage(socket.getClass()).sessions.put(connectId, session);
                    socketMessage(socket.getClass()).sockets.add(socket);
                }
            }
        } catch (Exception e) {
            // 当解析JWT出现其他异常时，同样视为鉴权失败
            singlePoint(NO_AUTH, socket, null);
        }
    }

    /**
     * 当 WebSocket 连接关闭时被调用。
     * @param socket 当前的 WebSocket 处理类。
     */
    public static void onClose(Socket socket) {
        // 检查是否存在与当前 WebSocket 处理类关联的键
        if (socket.getConnectId() != null && socketMessage(socket.getClass()).sessions.containsKey(socket.getConnectId())) {
            // 移除与当前 WebSocket 处理类关联的键值对
            socketMessage(socket.getClass()).sessions.remove(socket.getConnectId());
            // 从列表中移除当前 WebSocket 处理类
            socketMessage(socket.getClass()).sockets.remove(socket);
        }
    }

    /**
     * 单点消息，对客户端进行点对点的消息发送，不负责处理错误情况。
     * @param data 待发送的数据。
     * @param socket 当前的 WebSocket 处理类。
     * @param webPublicKey 发送前用SM2公钥加密传输。
     */
    public static void singlePoint(Object data, Socket socket, String webPublicKey) {
        // 检查当前 WebSocket 会话是否打开
        if (socket.getSession().isOpen()) {
            // 序列化数据
            String msg = serializeData(data);
            // 如果有公钥，则对序列化的数据进行加密
            if (StringUtils.isNotEmpty(webPublicKey)) {
                msg = SM2Util.encrypt(webPublicKey, msg);
            }
            // 发送数据到当前的 WebSocket 会话
            socket.getSession().getAsyncRemote().sendText(msg);
        }
    }

    /**
     * 序列化数据。
     * @param data 待序列化的数据对象。
     * @return 序列化后的 JSON 字符串。
     */
    public static String serializeData(Object data) {
        return JSON.toJSONString(data);
    }

    /**
     * 反序列化数据。
     * @param json 待反序列化的 JSON 字符串。
     * @param clazz 数据对象的类类型。
     * @return 反序列化后的数据对象。
     */
    public static <T> T deserializeData(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    /**
     * 广播消息给所有连接的客户端。
     * @param data 待广播的数据。
     * @param socket 当前的 WebSocket 处理类。
     * @param webPublicKey 公钥，用于加密数据，可选。
     */
    public static void broadcast(Object data, Socket socket, String webPublicKey) {
        // 遍历所有连接的会话
        for (Session onlineSession : socketMessage(socket.getClass()).sessions.values()) {
            // 检查会话是否仍然打开
            if (onlineSession.isOpen()) {
                // 序列化数据
                String msg = serializeData(data);
                // 如果有公钥，则对数据进行加密
                if (StringUtils.isNotEmpty(webPublicKey)) {
                    msg = SM2Util.encrypt(webPublicKey, msg);
                }
                // 异步发送数据给客户端
                onlineSession.getAsyncRemote().sendText(msg);
            }
        }
    }

    /**
     * 检查给定的 Socket 类型的消息池中是否存在会话。
     * @param socket 要检查的 WebSocket 处理类。
     * @return 如果存在会话则返回 true，否则返回 false。
     */
    public static boolean keyExists(Socket socket) {
        // 获取与指定 Socket 类型关联的消息池
        SocketMessage socketMessage = MAP.get(socket.getClass());
        // 如果消息池存在，则检查是否存在会话
        if (socketMessage != null) {
            return !socketMessage.sessions.isEmpty();
        }
        // 如果消息池不存在，则返回 false 表示没有会话
        return false;
    }
}
