/*
 * Wraps okhttp websockets as rx 1 observables and keeps a shared map from each url to the socket
 * that last opened for it, which send reads. get builds a cold observable whose subscribe action
 * opens a socket through connect. The listener pushes open and message events into the subscriber
 * and turns a close or a failure into onError. timeout and retryWhen then resubscribe after
 * RECONNECT_DELAY_MS, and every subscribe after the first begins with a reconnect event.
 * Unsubscribing removes the map entry and closes the socket.
 */
package com.pelvelio.zingmsg.dhh.websocket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;
import rx.Observable;
import rx.Subscriber;
import rx.subscriptions.Subscriptions;

/**
 * Websockets (okhttp 3) as rx 1 observables. Subscribing to {@link #get} opens the socket and
 * emits its events; a failure, a close by the server or no event within the timeout reconnects
 * after a short pause (emitting a reconnect event); unsubscribing closes the socket.
 * {@link #send} writes to the socket open for a url.
 */
public final class RxWebSocket {
    /**
     * Pause before each resubscribe, applied through the timer in get's retryWhen.
     */
    static final long RECONNECT_DELAY_MS = 1000;

    /**
     * A read timeout of 0 turns off okhttp's own read timeout, so the client does not drop an idle
     * socket; idle detection is left to the timeout operator in get.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build();
    /**
     * Keyed by url, so send can reach at most one socket per url; a later open for the same url
     * replaces the earlier entry.
     */
    private static final Map<String, WebSocket> openSockets = new ConcurrentHashMap<>();

    private RxWebSocket() {
    }

    public static Observable<WebSocketInfo> get(final String url, long timeout, TimeUnit unit) {
        // Shared by every subscription to the returned observable, including the resubscriptions
        // made by retryWhen, so only the very first subscribe skips the reconnect event.
        final AtomicBoolean first = new AtomicBoolean(true);
        // timeout raises an error when no event arrives within the given time. That error, like an
        // onError from the listener, goes into retryWhen, where each error is mapped to a timer,
        // so the chain resubscribes after RECONNECT_DELAY_MS, e.g. 1000 ms. No error is passed
        // downstream, so the retries never stop.
        return Observable.create(new Observable.OnSubscribe<WebSocketInfo>() {
            @Override
            public void call(Subscriber<? super WebSocketInfo> subscriber) {
                // getAndSet reads and clears the flag in one step: the first call sees true and
                // emits nothing, and each later call (a retry) emits reconnect before connecting.
                if (!first.getAndSet(false)) {
                    subscriber.onNext(WebSocketInfo.reconnect());
                }
                connect(url, subscriber);
            }
        }).timeout(timeout, unit).retryWhen(errors -> errors.flatMap(
                e -> Observable.timer(RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS)));
    }

    private static void connect(final String url, final Subscriber<? super WebSocketInfo> subscriber) {
        final WebSocket webSocket = client.newWebSocket(new Request.Builder().url(url).build(),
                new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket webSocket, Response response) {
                        // The socket can finish opening after the subscriber has gone, for example
                        // after a timeout; it is then closed with the normal code 1000 and never
                        // registered.
                        if (subscriber.isUnsubscribed()) {
                            webSocket.close(1000, null);
                            return;
                        }
                        // Registered only after the handshake, so send never sees a socket that is
                        // still connecting.
                        openSockets.put(url, webSocket);
                        subscriber.onNext(WebSocketInfo.open(webSocket));
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(WebSocketInfo.message(webSocket, text));
                        }
                    }

                    @Override
                    public void onMessage(WebSocket webSocket, ByteString bytes) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(WebSocketInfo.message(webSocket, bytes));
                        }
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        // Answers the server's close with code 1000 so that onClosed follows and
                        // ends this attempt.
                        webSocket.close(1000, null);
                    }

                    @Override
                    public void onClosed(WebSocket webSocket, int code, String reason) {
                        ended(webSocket, new IllegalStateException("closed " + code + " " + reason));
                    }

                    @Override
                    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                        ended(webSocket, t);
                    }

                    private void ended(WebSocket webSocket, Throwable t) {
                        // The two-argument remove deletes the entry only while the map still holds
                        // this socket, so a newer socket for the same url stays reachable.
                        openSockets.remove(url, webSocket);
                        if (!subscriber.isUnsubscribed()) {
                            // This error drives the retryWhen chain in get, which reconnects.
                            subscriber.onError(t);
                        }
                    }
                });
        // Runs on unsubscribe, which also happens when an error or timeout ends this attempt, so
        // each attempt's socket is closed and unregistered.
        subscriber.add(Subscriptions.create(() -> {
            openSockets.remove(url, webSocket);
            webSocket.close(1000, null);
        }));
    }

    /**
     * Sends a text message on the socket open for the url; false when none is open or the socket
     * refuses it.
     */
    public static boolean send(String url, String msg) {
        // Null when no socket has opened for the url or the last one has ended; okhttp's send
        // returns false when the message cannot be queued, e.g. when the socket is closing.
        WebSocket webSocket = openSockets.get(url);
        return webSocket != null && webSocket.send(msg);
    }
}
