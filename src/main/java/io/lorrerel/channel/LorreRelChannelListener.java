package io.lorrerel.channel;

import io.lorrerel.common.LorreRelListener;

/**
 * A sign-in result that the user may also cancel.
 */
public interface LorreRelChannelListener<T> extends LorreRelListener<T> {
    void onCancel();
}
