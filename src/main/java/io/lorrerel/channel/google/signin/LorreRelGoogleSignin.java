/*
 * Implements the Google channel of the sign-in interface on top of the Play services
 * GoogleSignInClient. doInit builds the client from the default_web_client_id resource and
 * requests an ID token. Every later method except doValidLogin first checks the client through
 * isInit; if it is missing, the method shows a toast and returns without calling any listener.
 * doLogin stores the listener, checks that Play services is available and then launches the
 * sign-in intent. The outcome comes back through doActivityResult, which reports success, cancel
 * or failure to that stored listener. doLocalUser reads the last signed-in account, and doLogout
 * and doUnregister sign the client out.
 */
package io.lorrerel.channel.google.signin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import io.lorrerel.channel.LorreRelChannel;
import io.lorrerel.channel.LorreRelChannelInterface;
import io.lorrerel.channel.LorreRelChannelListener;
import io.lorrerel.channel.LorreRelChannelType;
import io.lorrerel.channel.LorreRelUserInfo;
import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelError;
import io.lorrerel.common.LorreRelListener;
import io.lorrerel.common.LorreRelLog;
import io.lorrerel.common.LorreRelSendLog;

public class LorreRelGoogleSignin implements LorreRelChannelInterface {
    /**
     * Listener from the most recent doLogin call. The error-dialog cancel handler and
     * doActivityResult both report to it, and it stays set after a result is delivered.
     */
    private LorreRelChannelListener mLoginListener;
    /**
     * Request code that doLogin passes to startActivityForResult when launching the sign-in
     * intent.
     */
    private int mRequestCode;

    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Request code given to the Play services error dialog. doActivityResult consumes a result
     * with this code and does nothing further with it.
     */
    private static final int REQCODE_ERRDIALOG = 49750;

    public LorreRelGoogleSignin(){
        // Logs the module version from a string resource, which needs LorreRel to already hold an
        // application context.
        Log.i("version","LorreRelGoogleSignin : "+ LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_googlesignin_version));
    }

    /**
     * Fails whenever doInit did not build the client, for example when the web client id resource
     * was empty or building the options threw.
     */
    private boolean isInit(){
        if(mGoogleSignInClient == null){
            LorreRel.getInstance().safetyToast("LorreRelGoogleSignin failed to initialize. Please check the log.");
            return false;
        }
        return true;
    }

    @Override
    public void doInit(Activity activity) {
        LorreRelLog.d("doInit");
        // ID and basic profile are included in DEFAULT_SIGN_IN.

        String googleServiceJsonValue = activity.getResources().getString(R.string.default_web_client_id);
        // An empty client id leaves mGoogleSignInClient null, so every later call that checks
        // isInit stops there.
        if(TextUtils.isEmpty(googleServiceJsonValue)){
            LorreRel.getInstance().safetyToast("LorreRelGoogleSignin initialization failed. Please apply the google-services.json file to your project.");
            return;
        }

        GoogleSignInOptions gso = null;

        // Building the options is wrapped so that a failure logs, toasts and leaves the client
        // null instead of throwing out of doInit.
        try {
            gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(activity.getResources().getString(R.string.default_web_client_id))
                    .build();
        } catch (Exception e){
            LorreRelLog.e("init google singin fail!", e);
            LorreRel.getInstance().safetyToast("LorreRelGoogleSignin failed to initialize. Please check the log.");
            return;
        }

        // The client is created with the init activity and reused by every later login, logout and
        // unregister call.
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
    }

    @Override
    public void doLogin(final Activity activity, int requestCode, @NonNull final LorreRelChannelListener listener) {
        LorreRelLog.d("doLogin - "+ requestCode);
        if(!isInit()) return;
        // doActivityResult matches the result only against REQUESTCODE_BASE plus the GOOGLE
        // ordinal, not against this stored value.
        mRequestCode = requestCode;

        // The listener is stored before the availability check so that both the dialog's cancel
        // handler and the later activity result can reach it.
        mLoginListener = listener;

        try {
            final GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
            final int ret = gApi.isGooglePlayServicesAvailable(activity);
            LorreRelLog.d("isGooglePlayServicesAvailable - " + ret);
            // Any status other than SUCCESS stops the launch. A user-resolvable status shows the
            // Google dialog, and any other status fails at once.
            if(ret != ConnectionResult.SUCCESS){
                try{
                    // Sending the custom log is wrapped so that a logging error cannot skip the
                    // dialog or the failure callback.
                    LorreRelSendLog.custom("googlesignin", "doLogin isGooglePlayServicesAvailable - "+ ret);
                }catch (Exception e){
                    LorreRelLog.e("doLogin isGooglePlayServicesAvailable", e);
                }
                // Cancelling the dialog reports onCancel. The dialog's own result arrives as
                // REQCODE_ERRDIALOG and reports nothing, so the listener is not told in that case.
                if(gApi.isUserResolvableError(ret)){
                    LorreRelLog.d("getErrorDialog");
                    gApi.getErrorDialog(activity, ret, REQCODE_ERRDIALOG, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if(mLoginListener != null)
                                mLoginListener.onCancel();
                        }
                    }).show();
                }else{
                    if(mLoginListener != null) {
                        // Error code 0 puts the raw availability status at the end of the message;
                        // for example, a status of 9 gives text ending in " 9".
                        mLoginListener.onFailure(new LorreRelError(0, "This is a device that can not log in to Google. "+ ret));
                    }
                }
            }else {
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                activity.startActivityForResult(signInIntent, mRequestCode);
            }
        }catch(Exception e){
            LorreRelLog.e("Google Signin something wrong.", e);
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            activity.startActivityForResult(signInIntent, mRequestCode);
        }
    }

    @Override
    public void doLocalUser(Activity activity, @NonNull LorreRelListener listener) {
        LorreRelLog.d("doLocalUser");
        if(!isInit()) return;
        if(listener == null){
            return;
        }

        // Reads the locally stored last account without starting a sign-in. Null means no earlier
        // sign-in is stored.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if(account != null){
            try{
                // The custom log is sent only when the account id is empty. The token is logged
                // only as empty or present, never by value.
                if(TextUtils.isEmpty(account.getId())){
                    LorreRelSendLog.custom("googlesignin", "doLocalUser success - "+ account.getId() + ", "+ account.getDisplayName() +  ", "+ (TextUtils.isEmpty(account.getIdToken()) ? "empty" : "present") +  ", "+ account.getEmail());
                }
            }catch (Exception e){
                LorreRelLog.e("doLocalUser success", e);
            }
            Uri photoUri = account.getPhotoUrl();

            // Records the provider as "google" and the account id before the listener runs, so the
            // callback can already read them.
            LorreRel.getInstance().setSocialProvider(LorreRelChannelType.GOOGLE.name().toLowerCase());
            LorreRel.getInstance().setSocialId(account.getId());

            // A missing photo URL becomes an empty string. The other fields are passed exactly as
            // the account returns them.
            listener.onSuccess(new LorreRelUserInfo(
                    account.getId()
                    , account.getDisplayName()
                    , photoUri!=null?photoUri.toString():""
                    , account.getEmail()
                    , account.getIdToken()));
        }else{
            try{
                LorreRelSendLog.custom("googlesignin", "doLocalUser failure");
            }catch (Exception e){
                LorreRelLog.e("doLocalUser failure", e);
            }
            // Error 2000 reports that no signed-in account is stored.
            listener.onFailure(new LorreRelError(2000, "not logined. Did you call login api?"));
        }
    }

    @Override
    public void doLogout(Activity activity, LorreRelListener listener) {
        LorreRelLog.d("doLogout");
        if(!isInit()) return;

        // Google logout
        mGoogleSignInClient.signOut();
        // Success is reported right after signOut is called; the Task it returns is not awaited.
        if(listener != null)
            listener.onSuccess("");
    }

    @Override
    public void doUnregister(Activity activity) {
        // Unregistering only signs the client out and has no listener to report to.
        LorreRelLog.d("doUnregister");
        if(!isInit()) return;

        mGoogleSignInClient.signOut();
    }

    @Override
    public boolean doValidLogin(Activity activity) {
        LorreRelLog.d("doValidLogin");
        // Does not go through isInit, so it answers from the stored account even when doInit
        // failed.
        if(GoogleSignIn.getLastSignedInAccount(activity) != null){
            return true;
        }else{
            return false;
        }
    }


    @Override
    public boolean doActivityResult(final Activity activity, int requestCode, int resultCode, Intent data){
        // Returns true for both of this channel's request codes, even when no listener was told
        // anything. False means the code does not belong to this channel.
        LorreRelLog.e("onActivityResult - requestCode : "+ requestCode +", resultCode : "+ resultCode);
        // Result of the Play services error dialog.
        if(requestCode == REQCODE_ERRDIALOG){
            return true;
        }else if(requestCode == LorreRelChannel.REQUESTCODE_BASE + LorreRelChannelType.GOOGLE.ordinal()){
            if(!isInit())
                return true;

            // RESULT_CANCELED reports onCancel rather than failure.
            if(resultCode == Activity.RESULT_CANCELED){
                if(mLoginListener != null)
                    mLoginListener.onCancel();
            }else {
                try{
                    // getResult throws ApiException when the intent carries a failed sign-in
                    // status, and the catch below reports that as 2003.
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    if(mLoginListener != null){
                        if(account != null){
                            LorreRelLog.v("account id - "+ account.getId());
                            LorreRelLog.v("account email - "+ account.getEmail());
                            // The ID token is logged only as empty or present, never by value.
                            LorreRelLog.v("account idToken - "+ (TextUtils.isEmpty(account.getIdToken()) ? "empty" : "present"));
                            try{
                                if(TextUtils.isEmpty(account.getId())){
                                    LorreRelSendLog.custom("googlesignin", "onActivityResult success - "+ account.getId() + ", "+ account.getDisplayName() +  ", "+ (TextUtils.isEmpty(account.getIdToken()) ? "empty" : "present") +  ", "+ account.getEmail());
                                }
                            }catch (Exception e){
                                LorreRelLog.e("onActivityResult success", e);
                            }
                            // Success carries an empty string rather than user info; the profile
                            // can then be read through doLocalUser from the newly stored account.
                            mLoginListener.onSuccess("");
                        }else{
                            LorreRelLog.d("account is null");
                            try{
                                LorreRelSendLog.custom("googlesignin", "onActivityResult failure - account is null");
                            }catch (Exception e){
                                LorreRelLog.e("onActivityResult failure - account is null", e);
                            }
                            mLoginListener.onFailure(new LorreRelError(2003, "account is null"));
                        }
                    }else{

                        // Without a listener, a completed sign-in is only logged and then dropped.
                        try{
                            LorreRelSendLog.custom("googlesignin", "onActivityResult failure - mLoginLister is null");
                        }catch (Exception e){
                            LorreRelLog.e("onActivityResult failure - mLoginLister is null", e);
                        }

                        LorreRelLog.d("login successful but did not set mLoginLister. so event was ignored!");
                    }
                } catch (ApiException e) {
                    // The status code becomes the error message text; for example, status 7 is
                    // reported as "7".
                    try{
                        LorreRelSendLog.custom("googlesignin", "onActivityResult failure - "+"Please refer to the GoogleSignInStatusCodes class reference for more information. "+ e.getStatusCode());
                    }catch (Exception ex){
                        LorreRelLog.e("onActivityResult failure - Please refer to the GoogleSignInStatusCodes class reference for more information.", ex);
                    }
                    // Please refer to the GoogleSignInStatusCodes class reference for more information.
                    if(mLoginListener != null)
                        mLoginListener.onFailure(new LorreRelError(2003, ""+ e.getStatusCode()));
                }
            }
            // Also returned when isInit failed, so the result is treated as handled either way.
            return true;
        }
        // Codes from other channels are left unhandled here.
        return false;
    }
}
