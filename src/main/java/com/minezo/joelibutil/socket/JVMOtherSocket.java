/*
 * Serves a WebSocket endpoint at /socket/otherJvm/{token}, relaying open, close, error and message
 * events to Socket. Only open and close lead anywhere, into SocketUtil.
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

@ServerEndpoint(value = "/socket/otherJvm/{token}")
@Component
public class JVMOtherSocket extends Socket {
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
