/*
 * Serves a WebSocket endpoint at /socket/operating/{token} and passes each lifecycle callback to
 * Socket. Connections are opened and closed via SocketUtil, and errors and text messages are
 * dropped.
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
@ServerEndpoint(value = "/socket/operating/{token}")
public class OperatingSocket extends Socket {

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
