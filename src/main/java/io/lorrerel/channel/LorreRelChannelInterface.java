/*
 * Lifecycle of one sign-in channel. For an implementation such as LorreRelGooglePlay, doLogin's
 * answer comes back through doActivityResult, whose boolean tells whether the channel claimed the
 * request code.
 */
package io.lorrerel.channel;

import android.app.Activity;
import android.content.Intent;

import io.lorrerel.common.LorreRelListener;

/**
 * One sign-in channel, registered with LorreRelChannel.addChannel.
 */
public interface LorreRelChannelInterface {
    void doInit(Activity activity);

    void doLogin(Activity activity, int requestCode, LorreRelChannelListener listener);

    void doLocalUser(Activity activity, LorreRelListener listener);

    void doLogout(Activity activity, LorreRelListener listener);

    void doUnregister(Activity activity);

    boolean doValidLogin(Activity activity);

    boolean doActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
