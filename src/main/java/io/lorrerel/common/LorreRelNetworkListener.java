package io.lorrerel.common;

/**
 * Answer of one server operation, called on the main thread.
 */
public interface LorreRelNetworkListener<T> {
    void onSuccess(T result);

    void onFailure(LorreRelError error);
}
