// Stand-in for the Naver login SDK's OAuthErrorCode (com.nhn.android.naverlogin.data, not served).
package com.nhn.android.naverlogin.data;

/**
 * Why the last login did not succeed. NONE after a successful login.
 */
public enum OAuthErrorCode {
    NONE("none", "no error"),
    CLIENT_USER_CANCEL("user_cancel", "the user cancelled the login"),
    SERVER_ERROR_ACCESS_DENIED("access_denied", "the user or the server refused the access"),
    SERVER_ERROR_SERVER_ERROR("server_error", "the login server failed");

    private final String code;
    private final String desc;

    OAuthErrorCode(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
