/*
 * Serves a WebSocket endpoint at /socket/thread/{token}; every handler defers to Socket, so
 * SocketUtil handles opening and closing, and errors and incoming messages are ignored.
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

@Component
@ServerEndpoint(value = "/socket/thread/{token}")
public class ThreadSocket extends Socket {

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
