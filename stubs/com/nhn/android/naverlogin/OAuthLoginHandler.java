// Stand-in for the Naver login SDK's OAuthLoginHandler (com.nhn.android.naverlogin, not served).
package com.nhn.android.naverlogin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the login outcome on the main looper. OAuthLogin sends message 1 for success and 0 for
 * failure or cancel.
 */
public abstract class OAuthLoginHandler extends Handler {
    public OAuthLoginHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        run(msg.what == 1);
    }

    public abstract void run(boolean success);
}
