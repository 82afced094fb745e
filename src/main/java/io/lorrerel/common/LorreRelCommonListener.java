package io.lorrerel.common;

/**
 * Result of an SDK call that answers no data.
 */
public interface LorreRelCommonListener {
    void onSuccess();

    void onFailure(LorreRelError error);
}
