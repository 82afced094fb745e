/*
 * Implements the Naver channel over the Naver OAuthLogin SDK, which is held in a static field
 * shared by all instances. doInit reads the client id, secret and app title from resources and
 * initializes the SDK only when both the id and the secret are non-empty. doLogin, doLocalUser,
 * doLogout and doValidLogin check that field, and if it is null they log and return without
 * reaching a listener. Login results arrive through the SDK's handler rather than an activity
 * result, so doActivityResult never claims a request. doLocalUser fetches the profile on a
 * background task and maps the JSON reply to user info.
 */
package io.lorrerel.channel.naver;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;

import io.lorrerel.channel.LorreRelChannelInterface;
import io.lorrerel.channel.LorreRelChannelListener;
import io.lorrerel.channel.LorreRelChannelType;
import io.lorrerel.channel.LorreRelUserInfo;
import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelError;
import io.lorrerel.common.LorreRelListener;
import io.lorrerel.common.LorreRelLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LorreRelNaver implements LorreRelChannelInterface {
    /**
     * Static, so a successful init stays visible to every instance and to RequestApiTask.
     */
    private static OAuthLogin mOAuthLoginInstance = null;

    public LorreRelNaver(){
        Log.i("version","LorreRelNaver : "+ LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_channelnaver_version));
    }

    @Override
    public void doInit(Activity activity) {
        LorreRelLog.d("doInit");

        // Credentials and title come from the application context's resources; the activity is
        // only passed to the SDK's init.
        String clientId = LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_naver_clientid);
        String secretId = LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_naver_secretid);
        String clientName = LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_app_title);

        // If either value is empty, the SDK stays null and later calls log and return without
        // notifying any listener.
        if(TextUtils.isEmpty(clientId) || TextUtils.isEmpty(secretId)) {
            LorreRelLog.e("If use NaverLogin that you must set 'lorrerel_naver_clientid' and 'lorrerel_naver_secretid' in build.gradle!");
        } else {
            mOAuthLoginInstance = OAuthLogin.getInstance();
            mOAuthLoginInstance.init(activity, clientId, secretId, clientName);
        }
    }

    @Override
    public void doLogin(final Activity activity, int requestCode, @NonNull final LorreRelChannelListener listener) {
        LorreRelLog.d("doLogin - "+ requestCode);

        // Before init, the listener is never called.
        if(mOAuthLoginInstance == null) {
            LorreRelLog.e("not initialize yet. ignored");
        } else {
            mOAuthLoginInstance.startOauthLoginActivity(activity, new OAuthLoginHandler() {
                @Override
                public void run(boolean success) {
                    // Success carries an empty string; the profile is fetched afterwards through
                    // doLocalUser.
                    if (success) {
                        if(listener != null)
                            listener.onSuccess("");
                    } else {
                        // On failure, the error code and description are read back from the SDK
                        // for the same activity.
                        OAuthErrorCode errorCode = mOAuthLoginInstance.getLastErrorCode(activity);
                        String errorDesc = mOAuthLoginInstance.getLastErrorDesc(activity);

                        if(listener != null) {
                            // User cancellation maps to onCancel. Every other error becomes 2003,
                            // with the SDK code and description in the message.
                            if(errorCode == OAuthErrorCode.CLIENT_USER_CANCEL) {
                                listener.onCancel();
                            } else {
                                listener.onFailure(new LorreRelError(2003, "errorCode : " + errorCode.getCode() + ", errorDesc : " + errorDesc));
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void doLocalUser(final Activity activity, @NonNull LorreRelListener listener) {
        LorreRelLog.d("doLocalUser");

        // Both are required because the background task uses the activity for SDK calls and always
        // reports to the listener.
        if(activity == null || listener == null) {
            LorreRelLog.w("required activity and listener");
            return;
        }

        if(mOAuthLoginInstance == null) {
            LorreRelLog.e("not initialize yet. ignored");
        } else {
            // The profile request goes over the network, so it runs in doInBackground, and the
            // listener is called from onPostExecute.
            new RequestApiTask(activity, listener).execute();
        }
    }

    @Override
    public void doLogout(Activity activity, LorreRelListener listener) {
        LorreRelLog.d("doLogout");

        if(mOAuthLoginInstance == null) {
            LorreRelLog.e("not initialize yet. ignored");
        } else {
            // Success is reported right after the SDK logout call returns.
            mOAuthLoginInstance.logout(activity);
            if(listener != null)
                listener.onSuccess("");
        }
    }

    @Override
    public void doUnregister(Activity activity) {
        // Unregister only logs for this channel.
        LorreRelLog.d("doUnregister");
    }

    @Override
    public boolean doValidLogin(Activity activity) {
        LorreRelLog.d("doValidLogin");

        if(mOAuthLoginInstance == null) {
            LorreRelLog.e("not initialize yet. ignored");
        } else if(mOAuthLoginInstance.getState(activity) == OAuthLoginState.OK) {
            return true;
        }

        return false;
    }

    @Override
    public boolean doActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Naver results come through OAuthLoginHandler, so no request code is claimed here.
        return false;
    }

    /**
     * Inner task that reads the outer static SDK field and keeps the activity and listener until
     * onPostExecute.
     */
    private class RequestApiTask extends AsyncTask<Void, Void, String> {
        private Activity activity;
        private LorreRelListener listener;

        public RequestApiTask(Activity activity, LorreRelListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(Void... params) {
            String url = "https://openapi.naver.com/v1/nid/me";
            // Sends the access token currently stored by the SDK with the profile request on the
            // worker thread.
            String accessToken = mOAuthLoginInstance.getAccessToken(activity);
            return mOAuthLoginInstance.requestApi(activity, accessToken, url);
        }

        @Override
        protected void onPostExecute(String content) {
            // A failed request answers null content; it and a body that is not JSON report 2003.
            if (content == null) {
                listener.onFailure(new LorreRelError(2003, "profile request failed"));
                return;
            }
            try {
                JSONObject result = new JSONObject(content);

                // Success requires resultcode "00" and message "success". optString gives "" for a
                // missing key, so a reply without these keys fails with 2003 listing both values.
                if(result.optString("resultcode").equals("00") && result.optString("message").equals("success")) {
                    // The response member is read as a string and parsed again. If it is missing,
                    // "" fails to parse and the catch below reports 2003.
                    JSONObject response = new JSONObject(result.optString("response"));

                    // Records the provider as "naver" and the profile id before the listener runs.
                    LorreRel.getInstance().setSocialProvider(LorreRelChannelType.NAVER.name().toLowerCase());
                    LorreRel.getInstance().setSocialId(response.optString("id"));

                    // The photo URL and ID token are passed as empty strings; only id, name and
                    // email come from the reply.
                    listener.onSuccess(new LorreRelUserInfo(response.optString("id")
                            , response.optString("name")
                            , ""
                            , response.optString("email")
                            , ""));
                } else {
                    listener.onFailure(new LorreRelError(2003
                            , result.optString("resultcode") + ", " +result.optString("message")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse error reports 2003 with the exception message.
                listener.onFailure(new LorreRelError(2003, e.getMessage()));
            }
        }
    }
}
