package io.lorrerel.common;

/**
 * Result of an asynchronous SDK call: exactly one of onSuccess or onFailure is called.
 */
public interface LorreRelListener<T> {
    void onSuccess(T data);

    void onFailure(LorreRelError error);
}
