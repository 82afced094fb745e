package io.lorrerel.channel;

import io.lorrerel.common.LorreRelAppStatus;

/**
 * A login listener that also hears the app status found after the login: an update is needed
 * (the status carries the user info as payload) or the game is in maintenance.
 */
public interface LorreRelAppStatusChannelListener<T> extends LorreRelChannelListener<T> {
    void onNeedUpdate(LorreRelAppStatus status);

    void onMainternance(LorreRelAppStatus status);
}
