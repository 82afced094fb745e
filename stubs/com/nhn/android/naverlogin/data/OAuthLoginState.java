// Stand-in for the Naver login SDK's OAuthLoginState (com.nhn.android.naverlogin.data, not served).
package com.nhn.android.naverlogin.data;

public enum OAuthLoginState {
    NEED_INIT,
    NEED_LOGIN,
    OK
}
