package com.evnetra.drivin.app.Chat.listeners;

/**
 * Result of an asynchronous chat task: a value of type T, or an error of type U.
 */
public interface TaskCompletionListener<T, U> {

    void onSuccess(T value);

    void onError(U error);
}
