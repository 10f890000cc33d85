package com.pelvelio.zingmsg.task;

/**
 * A unit of work for ThreadPool.go: a Runnable typed by what it takes (U) and what it gives (R).
 */
public interface RunTask<U, R> extends Runnable {
}
