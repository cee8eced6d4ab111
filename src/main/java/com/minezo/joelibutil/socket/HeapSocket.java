/*
 * Serves a WebSocket endpoint at /socket/heap/{token} and forwards every event to Socket. The base
 * class hands open and close to SocketUtil with this instance, and its error and message hooks are
 * empty.
 */
package com.minezo.joelibutil.socket;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import org.springframework.stereotype.Component;

@ServerEndpoint(value = "/socket/heap/{token}")
@Component
public class HeapSocket extends Socket {

    /**
     * The {token} path segment binds to the token parameter and goes unchanged to the base onOpen.
     */
    @OnOpen
    @Override
    public void onOpen(Session session, @PathParam(value = "token") String token) {
        super.onOpen(session, token);
    }

    @OnClose
    @Override
    public void onClose() {
        super.onClose();
    }

    @OnError
    @Override
    public void onError(Throwable throwable) {
        super.onError(throwable);
    }

    @OnMessage
    @Override
    public void onMessage(String message) {
        super.onMessage(message);
    }
}
