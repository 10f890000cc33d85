/*
 * Turns the WebSocketInfo stream into one callback per event kind and makes sure onClose runs at
 * most once, whether the stream completes, fails or is unsubscribed.
 */
package com.pelvelio.zingmsg.dhh.websocket;

import okhttp3.WebSocket;
import okio.ByteString;
import rx.Subscriber;

/**
 * Subscriber to {@link RxWebSocket#get}: hands each socket event to the matching callback.
 * onClose runs once, when the stream ends or the subscription is dropped.
 */
public abstract class WebSocketSubscriber extends Subscriber<WebSocketInfo> {
    private boolean closed;

    public WebSocketSubscriber() {
        // Registered in the constructor, so unsubscribing also reaches close.
        add(rx.subscriptions.Subscriptions.create(new rx.functions.Action0() {
            @Override
            public void call() {
                close();
            }
        }));
    }

    @Override
    public final void onNext(WebSocketInfo info) {
        // Checked in this order; a reconnect event has no payload and no onOpen, so it reaches the
        // last branch.
        if (info.onOpen) {
            onOpen(info.webSocket);
        } else if (info.string != null) {
            onMessage(info.string);
        } else if (info.byteString != null) {
            onMessage(info.byteString);
        } else if (info.onReconnect) {
            onReconnect();
        }
    }

    @Override
    public final void onCompleted() {
        close();
    }

    /**
     * Left overridable; this call and the unsubscribe hook both go through the closed flag, so
     * onClose does not run twice.
     */
    @Override
    public void onError(Throwable e) {
        close();
    }

    private void close() {
        // The flag is tested and set under the lock, but onClose runs outside it, so a slow
        // onClose does not block the other path into close.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        onClose();
    }

    public void onOpen(WebSocket webSocket) {
    }

    public void onMessage(String string) {
    }

    public void onMessage(ByteString byteString) {
    }

    protected void onReconnect() {
    }

    protected void onClose() {
    }
}
