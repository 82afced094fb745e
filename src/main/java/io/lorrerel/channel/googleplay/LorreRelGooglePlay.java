/*
 * Implements the Google Play Games sign-in channel on the Google Sign-In client. doInit builds
 * mGoogleSignInClient with the games options. doLogin starts the sign-in activity and keeps the
 * listener, and doActivityResult later reads the result for that listener. doLocalUser then turns
 * the cached account into a LorreRelUserInfo and records provider and social id on LorreRel. The
 * achievement and leaderboard calls skip the client and use the Play Games clients for the last
 * signed-in account, opening screens with REQCODE_GPGUI. With nobody signed in they return
 * quietly, except doLoadAchievements, which fails with error 2000.
 */
package io.lorrerel.channel.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import io.lorrerel.channel.LorreRelChannel;
import io.lorrerel.channel.LorreRelChannelGPGInterface;
import io.lorrerel.channel.LorreRelChannelListener;
import io.lorrerel.channel.LorreRelChannelType;
import io.lorrerel.channel.LorreRelUserInfo;
import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelError;
import io.lorrerel.common.LorreRelListener;
import io.lorrerel.common.LorreRelLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play Games channel: a Google sign-in with the games options, plus achievements and
 * leaderboards on the Play Games clients. doInit must build mGoogleSignInClient first. The
 * sign-in entry points check isInit; the achievement and leaderboard calls need a signed-in
 * account instead.
 */
public class LorreRelGooglePlay implements LorreRelChannelGPGInterface {
    /**
     * Set by doLogin and read by doActivityResult. While it is null, sign-in results are logged
     * and dropped.
     */
    private LorreRelChannelListener mLoginListener;
    /**
     * Used only to launch the sign-in. doActivityResult recognises the sign-in by REQUESTCODE_BASE
     * plus the GOOGLEPLAY ordinal, so doLogin's requestCode has to equal that sum for the result
     * to reach the listener.
     */
    private int mRequestCode;

    /**
     * Null until doInit succeeds; isInit guards on it.
     */
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Request code for the achievements and leaderboards screens. doActivityResult consumes this
     * code and returns true.
     */
    private static final int REQCODE_GPGUI = 49751;

    public LorreRelGooglePlay(){
        // The constructor reads a version string from resources, so LorreRel must already hold an
        // application context.
        Log.i("version","LorreRelGooglePlay : "+ LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_googleplay_version));
    }

    /**
     * Returns false and shows a toast when doInit failed to build the client.
     */
    private boolean isInit(){
        if(mGoogleSignInClient == null){
            LorreRel.getInstance().safetyToast("LorreRelGooglePlay failed to initialize. Please check the log.");
            return false;
        }
        return true;
    }

    /**
     * The signed-in account the Play Games clients act for, or null (logged) when nobody is
     * signed in.
     */
    private GoogleSignInAccount getAccount(Activity activity){
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if(account == null){
            LorreRelLog.w("not logined to Google Play Games. ignored");
        }
        return account;
    }

    @Override
    public void doInit(Activity activity) {
        LorreRelLog.d("doInit");
        // The games sign-in options ask for the games scope; no web client id is needed.
        try {
            // A failure is caught and leaves the client null, so later isInit checks show the same
            // toast and return.
            mGoogleSignInClient = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        } catch (Exception e){
            LorreRelLog.e("init google play games fail!", e);
            LorreRel.getInstance().safetyToast("LorreRelGooglePlay failed to initialize. Please check the log.");
        }
    }

    @Override
    public void doLogin(final Activity activity, int requestCode, @NonNull final LorreRelChannelListener listener) {
        LorreRelLog.d("doLogin - "+ requestCode);
        // Without a client the call returns silently, and the listener is never called.
        if(!isInit()) return;
        mRequestCode = requestCode;

        // The outcome arrives later in doActivityResult. A new login replaces the listener.
        mLoginListener = listener;

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, mRequestCode);
    }

    @Override
    public void doLocalUser(Activity activity, @NonNull LorreRelListener listener) {
        LorreRelLog.d("doLocalUser");
        if(!isInit()) return;
        // A null listener ends the call before the account is read, so provider and social id are
        // not stored either.
        if(listener == null){
            return;
        }

        // This uses the cached account from the last successful sign-in. Unlike doValidLogin, it
        // does not check for the games scope.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if(account != null){
            Uri photoUri = account.getPhotoUrl();

            // Provider and social id are stored before the listener runs. The provider is
            // "googleplay".
            LorreRel.getInstance().setSocialProvider(LorreRelChannelType.GOOGLEPLAY.name().toLowerCase());
            LorreRel.getInstance().setSocialId(account.getId());

            // The photo URL becomes a string, or an empty string when absent. The id token is
            // whatever the account carries, which can be null because the games options do not
            // request one.
            listener.onSuccess(new LorreRelUserInfo(
                    account.getId()
                    , account.getDisplayName()
                    , photoUri!=null?photoUri.toString():""
                    , account.getEmail()
                    , account.getIdToken()));
        }else{
            // Error 2000 means no signed-in account is cached.
            listener.onFailure(new LorreRelError(2000, "not logined. Did you call login api?"));
        }
    }

    @Override
    public void doLogout(Activity activity, LorreRelListener listener) {
        LorreRelLog.d("doLogout");
        if(!isInit()) return;

        // Success is reported right after signOut is called, without waiting for its Task.
        mGoogleSignInClient.signOut();
        if(listener != null)
            listener.onSuccess("");
    }

    @Override
    public void doUnregister(Activity activity) {
        LorreRelLog.d("doUnregister");
        if(!isInit()) return;

        // Only signs out, and reports nothing to anyone.
        mGoogleSignInClient.signOut();
    }

    @Override
    public boolean doValidLogin(Activity activity) {
        LorreRelLog.d("doValidLogin");
        // A cached account counts only when it carries the games scope, so a plain Google
        // sign-in is not taken for a Play Games one.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if(account != null && GoogleSignIn.hasPermissions(account, Games.SCOPE_GAMES_LITE) == true){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean doActivityResult(final Activity activity, int requestCode, int resultCode, Intent data){
        LorreRelLog.d("onActivityResult - requestCode : "+ requestCode +", resultCode : "+ resultCode);
        // Result of the achievements or leaderboards screen.
        if(requestCode == REQCODE_GPGUI){
            // Returns true without notifying anyone, so closing those screens is simply absorbed
            // here.
            return true;
        }else if(requestCode == LorreRelChannel.REQUESTCODE_BASE + LorreRelChannelType.GOOGLEPLAY.ordinal()){
            // The request is still claimed when the client is missing, so no other channel handles
            // it.
            if(!isInit())
                return true;

            // RESULT_CANCELED reports onCancel rather than failure.
            if(resultCode == Activity.RESULT_CANCELED){
                if(mLoginListener != null)
                    mLoginListener.onCancel();
            }else {
                try{
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    // getResult rethrows a sign-in failure as ApiException, whose status code
                    // becomes the failure message.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    if(mLoginListener != null){
                        if(account != null){
                            LorreRelLog.v("account id - "+ account.getId());
                            // Profile data comes from doLocalUser.
                            mLoginListener.onSuccess("");
                        }else{
                            LorreRelLog.d("account is null");
                            mLoginListener.onFailure(new LorreRelError(2003, "account is null"));
                        }
                    }else{
                        LorreRelLog.d("login successful but did not set mLoginLister. so event was ignored!");
                    }
                } catch (ApiException e) {
                    if(mLoginListener != null)
                        mLoginListener.onFailure(new LorreRelError(2003, ""+ e.getStatusCode()));
                }
            }
            // Any result carrying the sign-in code returns true, whatever its outcome.
            return true;
        }
        // Other request codes are left for other channels.
        return false;
    }

    @Override
    public void doLoadAchievements(Activity activity, final LorreRelChannelListener listener) {
        LorreRelLog.d("doLoadAchievements");
        if(listener == null){
            return;
        }

        GoogleSignInAccount account = getAccount(activity);
        if(account == null){
            listener.onFailure(new LorreRelError(2000, "not logined. Did you call login api?"));
            return;
        }

        // Each achievement becomes {"id", "name", "state", "steps"}; the buffer is released after
        // it is read.
        Games.getAchievementsClient(activity, account).load(false).addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
            @Override
            public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task) {
                if(task.isSuccessful() == false){
                    LorreRelLog.e("loadAchievements failed", task.getException());
                    // Code 0 marks a load failure, distinct from 2000 for no signed-in account.
                    listener.onFailure(new LorreRelError(0, "loadAchievements failed - "+ task.getException()));
                    return;
                }

                AchievementBuffer buffer = task.getResult().get();
                JSONArray arr = new JSONArray();
                try {
                    // A JSON error stops the loop, but the partial array still goes to onSuccess.
                    // For example, a failure on the third achievement delivers the first two.
                    for(int i = 0; i < buffer.getCount(); i++){
                        Achievement achievement = buffer.get(i);
                        JSONObject obj = new JSONObject();
                        obj.put("id", achievement.getAchievementId());
                        obj.put("name", achievement.getName());
                        obj.put("state", achievement.getState());
                        obj.put("steps", achievement.getCurrentSteps());
                        arr.put(obj);
                    }
                } catch (JSONException e) {
                    LorreRelLog.e("loadAchievements json", e);
                } finally {
                    // Done in finally so the buffer is released even when the loop throws.
                    buffer.release();
                }
                listener.onSuccess(arr);
            }
        });
    }

    @Override
    public void doAchievement(final Activity activity) {
        LorreRelLog.d("doAchievement");
        GoogleSignInAccount account = getAccount(activity);
        if(account == null) return;

        Games.getAchievementsClient(activity, account).getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                // Opened with REQCODE_GPGUI so that doActivityResult absorbs the close. Only a
                // success listener is attached, so if the intent cannot be fetched, nothing is
                // shown or reported.
                activity.startActivityForResult(intent, REQCODE_GPGUI);
            }
        });
    }

    @Override
    public void doAchievementUnlock(Activity activity, String id) {
        LorreRelLog.d("doAchievementUnlock - "+ id);
        GoogleSignInAccount account = getAccount(activity);
        if(account == null) return;

        // No result of the unlock is reported to the caller.
        Games.getAchievementsClient(activity, account).unlock(id);
    }

    @Override
    public void doAchievementIncrement(Activity activity, String id, int count) {
        LorreRelLog.d("doAchievementIncrement - "+ id +", "+ count);
        GoogleSignInAccount account = getAccount(activity);
        if(account == null) return;

        // count is added to the achievement's current steps, and nothing is reported back.
        Games.getAchievementsClient(activity, account).increment(id, count);
    }

    @Override
    public void doLeaderboard(final Activity activity) {
        LorreRelLog.d("doLeaderboard");
        GoogleSignInAccount account = getAccount(activity);
        if(account == null) return;

        Games.getLeaderboardsClient(activity, account).getAllLeaderboardsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                // Same pattern as doAchievement: the close is absorbed by REQCODE_GPGUI, and a
                // failure to fetch the intent goes unreported.
                activity.startActivityForResult(intent, REQCODE_GPGUI);
            }
        });
    }

    @Override
    public void doLeaderboardSubmitScore(Activity activity, String id, int score) {
        LorreRelLog.d("doLeaderboardSubmitScore - "+ id +", "+ score);
        GoogleSignInAccount account = getAccount(activity);
        if(account == null) return;

        // The int score is widened to the long the client takes, and no result is reported.
        Games.getLeaderboardsClient(activity, account).submitScore(id, score);
    }
}
