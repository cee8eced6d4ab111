/*
 * Base for the WebSocket endpoint classes. Each instance stands for one connection and holds a
 * connect id and its Session. Open and close are passed to SocketUtil together with the instance
 * itself. The error and message hooks have empty bodies. equals, hashCode and toString are built
 * on the two fields.
 */
package com.minezo.joelibutil.socket;

import com.minezo.joelibutil.util.orign.SocketUtil;

import javax.websocket.Session;
import javax.websocket.server.PathParam;

public abstract class Socket {


    protected String connectId;

    protected Session session;

    /**
     * This method sets neither connectId nor session itself; SocketUtil gets the session, the
     * token and this object.
     */
    public void onOpen(Session session, @PathParam(value = "token") String token) {
        SocketUtil.onOpen(session, token, this);
    }

    public void onClose() {
        SocketUtil.onClose(this);
    }

    public void onError(Throwable throwable) {

    }

    public void onMessage(String message) {

    }

    public String getConnectId() {
        return this.connectId;
    }

    public Session getSession() {
        return this.session;
    }

    public void setConnectId(final String connectId) {
        this.connectId = connectId;
    }

    public void setSession(final Session session) {
        this.session = session;
    }


    /**
     * Two sockets are equal when both connectId and session match, with null matching null;
     * canEqual keeps the check symmetric if a subclass narrows it.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Socket)) return false;
        final Socket other = (Socket) o;
        if (!other.canEqual(this)) return false;
        final Object thisConnectId = this.getConnectId();
        final Object otherConnectId = other.getConnectId();
        if (thisConnectId == null ? otherConnectId != null : !thisConnectId.equals(otherConnectId))
            return false;
        final Object thisSession = this.getSession();
        final Object otherSession = other.getSession();
        if (thisSession == null ? otherSession != null : !thisSession.equals(otherSession)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Socket;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals. A null field adds 43, so both null gives (1*59+43)*59+43
        // = 6061. Changing either field after the object is put in a hash-based collection leaves
        // it in the wrong bucket.
        final int PRIME = 59;
        int result = 1;
        final Object thisConnectId = this.getConnectId();
        result = result * PRIME + (thisConnectId == null ? 43 : thisConnectId.hashCode());
        final Object thisSession = this.getSession();
        result = result * PRIME + (thisSession == null ? 43 : thisSession.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "Socket(connectId=" + this.getConnectId() + ", session=" + this.getSession() + ")";
    }
}
