// Stand-in for the Naver login SDK's OAuthLogin (com.nhn.android.naverlogin, not served): signs in a local stand-in account and answers its profile.
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;

import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * One shared instance. The login screen is not shown: a login signs the stand-in account in at
 * once, unless a test has set the next login to cancel or fail. State is static, so tests clear it
 * with reset().
 */
public class OAuthLogin {
    private static final OAuthLogin instance = new OAuthLogin();

    private static final String DEFAULT_ID = "naver_user_1";
    private static final String DEFAULT_NAME = "Naver User";
    private static final String DEFAULT_EMAIL = "naver_user_1@example.com";

    // requestApi runs on a worker thread, so the fields it reads are volatile.
    private static volatile String clientId = null;
    private static volatile String accessToken = null;
    private static volatile String accountId = DEFAULT_ID;
    private static volatile String accountName = DEFAULT_NAME;
    private static volatile String accountEmail = DEFAULT_EMAIL;

    private static OAuthErrorCode lastErrorCode = OAuthErrorCode.NONE;
    private static String lastErrorDesc = "";

    // Outcome of the next login only: null signs in, any other code fails with it.
    private static OAuthErrorCode nextErrorCode = null;
    private static String nextErrorDesc = "";

    // Set by a test: the next profile request fails as with no connection, and answers null.
    private static volatile boolean nextRequestFails = false;

    public static OAuthLogin getInstance() {
        return instance;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        OAuthLogin.clientId = clientId;
    }

    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        boolean success;

        // A login set up by a test to cancel or fail keeps the current token.
        if (nextErrorCode == null) {
            accessToken = UUID.randomUUID().toString().replace("-", "");
            lastErrorCode = OAuthErrorCode.NONE;
            lastErrorDesc = "";
            success = true;
        } else {
            lastErrorCode = nextErrorCode;
            lastErrorDesc = nextErrorDesc;
            nextErrorCode = null;
            nextErrorDesc = "";
            success = false;
        }

        // The handler runs later on the main looper, as after a login screen.
        handler.sendEmptyMessage(success == true ? 1 : 0);
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return lastErrorCode;
    }

    public String getLastErrorDesc(Context context) {
        return lastErrorDesc;
    }

    public OAuthLoginState getState(Context context) {
        if (clientId == null) {
            return OAuthLoginState.NEED_INIT;
        }
        return accessToken == null ? OAuthLoginState.NEED_LOGIN : OAuthLoginState.OK;
    }

    public void logout(Context context) {
        accessToken = null;
    }

    public String getAccessToken(Context context) {
        return accessToken;
    }

    /**
     * Answers the profile API (/v1/nid/me) for the signed-in account. A missing or stale token
     * answers result code 024. A request that a test set to fail answers null.
     */
    public String requestApi(Context context, String accessToken, String url) {
        if (nextRequestFails) {
            nextRequestFails = false;
            return null;
        }
        JSONObject result = new JSONObject();
        try {
            if (accessToken == null || accessToken.equals(OAuthLogin.accessToken) == false) {
                result.put("resultcode", "024");
                result.put("message", "Authentication failed (invalid access token)");
            } else {
                JSONObject response = new JSONObject();
                response.put("id", accountId);
                response.put("name", accountName);
                response.put("email", accountEmail);

                result.put("resultcode", "00");
                result.put("message", "success");
                result.put("response", response);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result.toString();
    }

    // ---- test only ----

    /** The next login reports a user cancel (CLIENT_USER_CANCEL). */
    public static void setNextLoginCancel() {
        setNextLoginFailure(OAuthErrorCode.CLIENT_USER_CANCEL, OAuthErrorCode.CLIENT_USER_CANCEL.getDesc());
    }

    /** The next login fails with this code and description. */
    public static void setNextLoginFailure(OAuthErrorCode code, String desc) {
        nextErrorCode = code;
        nextErrorDesc = desc;
    }

    /** The next profile request fails and answers null. */
    public static void setNextRequestFailure() {
        nextRequestFails = true;
    }

    /** The stand-in account that logins sign in and requestApi answers. */
    public static void setAccount(String id, String name, String email) {
        accountId = id;
        accountName = name;
        accountEmail = email;
    }

    /** Signed out, default account, no pending outcome. The init from init() is kept. */
    public static void reset() {
        accessToken = null;
        accountId = DEFAULT_ID;
        accountName = DEFAULT_NAME;
        accountEmail = DEFAULT_EMAIL;
        lastErrorCode = OAuthErrorCode.NONE;
        lastErrorDesc = "";
        nextErrorCode = null;
        nextErrorDesc = "";
        nextRequestFails = false;
    }
}
