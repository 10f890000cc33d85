/*
 * Value object for RxWebSocket events: each factory sets one kind of event, and
 * WebSocketSubscriber.onNext tells the kinds apart by which field is set.
 */
package com.pelvelio.zingmsg.dhh.websocket;

import okhttp3.WebSocket;
import okio.ByteString;

/**
 * One event of a websocket observed through RxWebSocket: opened, a text or binary message, or a
 * reconnect under way.
 */
public class WebSocketInfo {
    /**
     * Null only for a reconnect event, which has no socket yet.
     */
    WebSocket webSocket;
    String string;
    ByteString byteString;
    /**
     * The flags and payloads never mix: an open event has no message, and a message event has both
     * flags false.
     */
    boolean onOpen;
    boolean onReconnect;

    static WebSocketInfo open(WebSocket webSocket) {
        WebSocketInfo info = new WebSocketInfo();
        info.webSocket = webSocket;
        info.onOpen = true;
        return info;
    }

    static WebSocketInfo message(WebSocket webSocket, String string) {
        WebSocketInfo info = new WebSocketInfo();
        info.webSocket = webSocket;
        info.string = string;
        return info;
    }

    static WebSocketInfo message(WebSocket webSocket, ByteString byteString) {
        WebSocketInfo info = new WebSocketInfo();
        info.webSocket = webSocket;
        info.byteString = byteString;
        return info;
    }

    static WebSocketInfo reconnect() {
        WebSocketInfo info = new WebSocketInfo();
        info.onReconnect = true;
        return info;
    }
}
