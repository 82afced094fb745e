/*
 * Coordinates sign-in through pluggable login channels and the LorreRel core. Channels registered
 * with addChannel are kept in one map keyed by channel type. Each public account request builds a
 * Runnable and hands it to LorreRel's executeRequest. A channel login asks the channel for its
 * local user, links that user with LorreRel, and ends in LoginCompleteListener, which fills in
 * member id and token and runs an app-status check. The last login type is stored as a lowercase
 * name in shared preferences and decides how logout, member deletion and the Google Play game
 * features are routed.
 */
package io.lorrerel.channel;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.util.Log;

import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelAppStatus;
import io.lorrerel.common.LorreRelAppStatusResultListener;
import io.lorrerel.common.LorreRelCommonListener;
import io.lorrerel.common.LorreRelError;
import io.lorrerel.common.LorreRelListener;
import io.lorrerel.common.LorreRelLog;
import io.lorrerel.common.LorreRelSendLog;
import io.lorrerel.common.LorreRelSharedPref;
import io.lorrerel.common.LorreRelUtils;
import io.lorrerel.common.LinkingsQuery;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton. The single instance is built when the class loads, and all state lives
 * in the channel map and the enableGPG flag.
 */
public class LorreRelChannel {
    /**
     * Login request codes are this base plus the channel type's ordinal, so reordering
     * LorreRelChannelType changes every code. Example: base 0x9B28 (39720) with ordinal 2 gives
     * 39722.
     */
    public static final int REQUESTCODE_BASE = 0x9B28;

    /**
     * One channel per type. The map is filled only by addChannel and emptied by onDestroy, and
     * every private helper looks a channel up here through checkChannel.
     */
    private HashMap<LorreRelChannelType, LorreRelChannelInterface> mChannels;

    /**
     * Eager initialization, so the constructor and its resource lookup run the first time any
     * static member of this class is used.
     */
    private static final LorreRelChannel ourInstance = new LorreRelChannel();

    public static LorreRelChannel getInstance() { return ourInstance; }

    /**
     * Runs during static initialization, so LorreRel must already have its application context the
     * first time this class is touched.
     */
    private LorreRelChannel() {
        Log.i("version", "LorreRelChannel : " + LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_channelbase_version));

        mChannels = new HashMap<LorreRelChannelType, LorreRelChannelInterface>();
    }

    /**
     * Turns a missing registration into an IllegalStateException that names the type, instead of a
     * NullPointerException in the helpers that dereference the map entry.
     */
    private void checkChannel(LorreRelChannelType type) {
        if (mChannels.get(type) == null) {
            throw new IllegalStateException("Please check if you have set the '" + type.name() + "' channel before using it. Did you import or set '" + type.name() + "' information in gradle.build file?");
        }
    }

    /**
     * The first registration for a type wins. A second call with the same type ignores the new
     * channel object and does not call doInit again, so adding GOOGLEPLAY twice keeps the first
     * object and the count stays at 1.
     */
    public void addChannel(@NonNull Activity activity, @NonNull LorreRelChannelType type, @NonNull LorreRelChannelInterface channel) {
        if (mChannels.containsKey(type) == false) {
            LorreRelLog.v("addChannel - " + type.name());
            // doInit runs before put, so if doInit throws, the type stays unregistered and a later
            // addChannel retries it.
            channel.doInit(activity);
            mChannels.put(type, channel);
        }
        LorreRelLog.d("channel count - " + mChannels.size());
    }

    /**
     * These four private wrappers each check the registration first and then delegate to the
     * channel of that type. An unregistered type therefore throws IllegalStateException before any
     * channel call.
     */
    private boolean isValidLogin(Activity activity, LorreRelChannelType type) {
        checkChannel(type);
        return mChannels.get(type).doValidLogin(activity);
    }

    private void doLogin(Activity activity, LorreRelChannelType type, int requestCode, @NonNull LorreRelChannelListener listener) {
        checkChannel(type);
        mChannels.get(type).doLogin(activity, requestCode, listener);
    }

    private void localuser(Activity activity, LorreRelChannelType type, @NonNull LorreRelListener listener) {
        checkChannel(type);
        mChannels.get(type).doLocalUser(activity, listener);
    }

    private void logout(Activity activity, LorreRelChannelType type, LorreRelListener listener) {
        checkChannel(type);
        mChannels.get(type).doLogout(activity, listener);
    }

    /**
     * Clears the flag and every registered channel but keeps the singleton, so channels must be
     * added again, and doInit runs again, before any channel or game feature is used.
     */
    public void onDestroy() {
        LorreRelLog.d("onDestroy");
        enableGPG = false;
        mChannels.clear();
    }

    /**
     * The request code and result are passed unchanged to every registered channel, and channels
     * tell their own logins apart by the REQUESTCODE_BASE + ordinal code. An exception from one
     * channel is logged and does not stop the others. HashMap order means the channels are visited
     * in no fixed order.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LorreRelLog.v("onActivityResult - " + requestCode + ", " + resultCode);

        for(LorreRelChannelType type : mChannels.keySet()) {
            try {
                mChannels.get(type).doActivityResult(activity, requestCode, resultCode, data);
            } catch(Exception e) {
                LorreRelLog.e("mChannels.get(" + type.name() + ") was wrong.", e);
            }
        }
    }

    /**
     * Asks the core, not the channel map, using the lowercase enum name as the provider key, so
     * GOOGLEPLAY is checked as "googleplay" whether or not that channel is registered.
     */
    public boolean isLinked(@NonNull LorreRelChannelType type) {
        LorreRelLog.v("isLinked - " + type.name());
        return LorreRel.getInstance().doLinked(type.name().toLowerCase());
    }

    /**
     * Walks every type except NONE in enum declaration order and adds {"provider": lowercase name}
     * for each linked one. The result is an empty array when nothing is linked, and a type whose
     * JSONException is printed is left out.
     */
    public JSONArray getLinkedList() {
        LorreRelLog.v("getLinkedList");
        JSONArray arr = new JSONArray();

        for (LorreRelChannelType type : LorreRelChannelType.values()) {
            if (type != LorreRelChannelType.NONE) {
                if (isLinked(type)) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("provider", type.name().toLowerCase());
                        arr.put(obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return arr;
    }

    public LorreRelChannelType getLastLoginType() {
        // The same preference file and key are written by createLinking and deleteLinking and read
        // by logout, deleteMember and checkGPGFeatures.
        String lastLoginType = LorreRelSharedPref.get(LorreRel.getInstance().getApplicationContext(), "name_gamepotcommon", "key_lastlogintype", LorreRelChannelType.NONE.name());

        LorreRelLog.v("getLastLoginType - " + lastLoginType);
        // Stored values are lowercase enum names, so they are upper-cased here. The default is
        // NONE. valueOf throws IllegalArgumentException for any stored string that is not a
        // LorreRelChannelType name, including a provider string written by deleteLinking.
        return LorreRelChannelType.valueOf(lastLoginType.toUpperCase());
    }

    /**
     * If the channel reports a valid existing login, the interactive login is skipped and the
     * local user is read at once. Otherwise the channel login runs first with the request code
     * REQUESTCODE_BASE + ordinal, and the user is read after it succeeds. Either way the result is
     * a LorreRelUserInfo, or the channel's cancel or failure.
     */
    @UiThread
    private void socialLogin(final Activity activity, final LorreRelChannelType type, @NonNull final LorreRelChannelListener listener) {
        // The listener and the UI thread are checked before any channel is touched, so a bad call
        // fails before a login screen can open.
        LorreRelUtils.checkNotNull(listener);
        LorreRelUtils.runningOnUiThread();

        // check valid login
        if(isValidLogin(activity, type)) {
            LorreRelLog.d("valid login");

            localuser(activity, type, new LorreRelListener<LorreRelUserInfo>() {
                @Override
                public void onSuccess(LorreRelUserInfo userinfo) {
                    listener.onSuccess(userinfo);
                }

                @Override
                public void onFailure(LorreRelError error) {
                    // Error 2007 from the local-user lookup also triggers a sign-out before the
                    // failure is reported.
                    if(error.getCode() == 2007) {
                        // This is the public two-argument logout. It is queued through
                        // executeRequest, routes by the stored last login type rather than by this
                        // channel's type, and its result is discarded, so the failure below is
                        // reported without waiting for it.
                        logout(activity, new LorreRelCommonListener() {
                            @Override
                            public void onSuccess() {};

                            @Override
                            public void onFailure(LorreRelError error) {};
                        });
                    }
                    listener.onFailure(error);
                }
            });
        } else {
            LorreRelLog.d("do login");

            // The request code lets onActivityResult route the result back to this channel, since
            // every channel gets every result.
            doLogin(activity, type, REQUESTCODE_BASE + type.ordinal(), new LorreRelChannelListener<String>() {
                @Override
                public void onSuccess(final String data) {
                    // The string from the channel login is not used; user details are always read
                    // back through doLocalUser, so both branches share the same 2007 handling.
                    localuser(activity, type, new LorreRelListener<LorreRelUserInfo>() {
                        @Override
                        public void onSuccess(LorreRelUserInfo userinfo) {
                            listener.onSuccess(userinfo);
                        }

                        @Override
                        public void onFailure(LorreRelError error) {
                            // Same 2007 handling as the already-signed-in branch above.
                            if(error.getCode() == 2007) {
                                logout(activity, new LorreRelCommonListener() {
                                    @Override
                                    public void onSuccess() {};

                                    @Override
                                    public void onFailure(LorreRelError error) {};
                                });
                            }
                            listener.onFailure(error);
                        }
                    });
                }

                @Override
                public void onCancel() {
                    listener.onCancel();
                }

                @Override
                public void onFailure(LorreRelError error) {
                    listener.onFailure(error);
                }
            });
        }
    }

    /**
     * Checks run in a fixed order: connectivity (3001), then core readiness (1), then the
     * THIRDPARTYSDK rejection. GUEST goes straight to doGuest. Every other type, NONE included,
     * takes the channel path and needs a registered channel. All completed logins end in
     * LoginCompleteListener.
     */
    public void login(@NonNull final Activity activity, @NonNull final LorreRelChannelType type, @NonNull final LorreRelChannelListener listener) {
        Runnable loginRequest = new Runnable() {
            @Override
            public void run() {
                LorreRelLog.v("login - " + type.name());

                // Connectivity is checked before readiness, so an offline device that is also not
                // set up gets 3001, not 1.
                if (LorreRelUtils.isConnectivity(LorreRel.getInstance().getApplicationContext()) == false) {
                    listener.onFailure(new LorreRelError(3001, LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.common_check_network)));
                    return;
                }

                if (LorreRel.getInstance().isReady() == false) {
                    listener.onFailure(new LorreRelError(1, LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.common_fail_setup)));
                    return;
                }

                // Only a toast is shown here, and the listener gets no callback for this case.
                if (type == LorreRelChannelType.THIRDPARTYSDK) {
                    LorreRel.getInstance().safetyToast("If you want to use 'THIRDPARTYSDK' type, you must use loginByThirdPartySDK api.");
                    return;
                }

                if (type != LorreRelChannelType.GUEST) {
                    socialLogin(activity, type, new LorreRelChannelListener<LorreRelUserInfo>() {
                        @Override
                        public void onSuccess(LorreRelUserInfo userInfo) {
                            // A channel that succeeds with no user object is reported as failure
                            // code 5.
                            if (userInfo == null) {
                                listener.onFailure(new LorreRelError(5, "userinfo was null"));
                            } else {
                                LorreRelLog.v(userInfo.toString());

                                String username = userInfo.getUserId();

                                // An empty channel user id falls back to LorreRel's social id. A
                                // provider mismatch is only logged and does not stop the login.
                                if (TextUtils.isEmpty(username)) {
                                    LorreRelSendLog.custom("socialLogin","userInfo.getUserId() is empty! try to use getSocialId() api - " + LorreRel.getInstance().getSocialId() + " - " + LorreRel.getInstance().getSocialProvider());

                                    username = LorreRel.getInstance().getSocialId();

                                    String settingProvider = LorreRel.getInstance().getSocialProvider();
                                    if (TextUtils.isEmpty(settingProvider) == false
                                            && type.name().toLowerCase().equals(settingProvider) == false) {

                                        String email = "";
                                        // getEmail is wrapped so that a throwing accessor cannot
                                        // abort the login while the log message is built.
                                        try {
                                            email = userInfo.getEmail();
                                        } catch (Exception e) {
                                            LorreRelSendLog.custom("socialLogin", "getEmail exception 1 - " + e.getMessage());
                                        }

                                        LorreRelSendLog.custom("socialLogin","provider is different with getSocialProvider api! - " + email);
                                    }
                                }

                                // Second check after the fallback. If the username is still empty,
                                // this is only logged, and linking is still attempted with the
                                // empty id.
                                if (TextUtils.isEmpty(username)) {
                                    String email = "";
                                    try {
                                        email = userInfo.getEmail();
                                    } catch (Exception e) {
                                        LorreRelSendLog.custom("socialLogin", "getEmail exception 2 - " + e.getMessage());
                                    }

                                    LorreRelSendLog.custom("socialLogin","username empty finally! - " + email);
                                }

                                // Links the channel's id and token under the lowercase provider
                                // name. The channel's userInfo is handed to LoginCompleteListener,
                                // so its fields reach the caller along with the new member id and
                                // token.
                                LorreRel.getInstance().doLinkingByUser(activity, username, userInfo.getToken(), type.name().toLowerCase(), new LoginCompleteListener(activity, type, userInfo, listener));
                            }
                        }

                        @Override
                        public void onCancel() {
                            listener.onCancel();
                        }

                        @Override
                        public void onFailure(LorreRelError error) {
                            listener.onFailure(error);
                        }
                    });
                } else {
                    //guest
                    LorreRel.getInstance().doGuest(activity, type.name().toLowerCase(), new LoginCompleteListener(activity, type, null, listener));
                }
            }
        };

        // socialLogin asserts the UI thread, so the channel path depends on executeRequest running
        // this Runnable on it.
        LorreRel.getInstance().executeRequest(loginRequest);
    }

    /**
     * Routing follows the stored last login type. An empty value, "guest" or "thirdpartysdk" goes
     * straight to the core doLogout. Any other value signs out of that channel first, and only on
     * its success calls the core doLogout. Example: a stored "googleplay" runs GOOGLEPLAY's
     * doLogout, then doLogout("googleplay").
     */
    public void logout(@NonNull final Activity activity, @NonNull final LorreRelCommonListener listener) {
        Runnable logoutRequest = new Runnable() {
            @Override
            public void run() {
                LorreRelLog.v("logout");

                if (LorreRelUtils.isConnectivity(LorreRel.getInstance().getApplicationContext()) == false) {
                    listener.onFailure(new LorreRelError(3001, LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.common_check_network)));
                    return;
                }

                if (LorreRel.getInstance().isReady() == false) {
                    listener.onFailure(new LorreRelError(1, LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.common_fail_setup)));
                    return;
                }

                // The default is "" here, not NONE as in getLastLoginType, so a device that never
                // logged in takes the direct core path with an empty type.
                String lastLoginType = LorreRelSharedPref.get(LorreRel.getInstance().getApplicationContext(), "name_gamepotcommon", "key_lastlogintype", "");

                if ("".equals(lastLoginType)
                        || LorreRelChannelType.GUEST.name().toLowerCase().equals(lastLoginType)
                        || LorreRelChannelType.THIRDPARTYSDK.name().toLowerCase().equals(lastLoginType)) {
                    LorreRel.getInstance().doLogout(lastLoginType, listener);
                } else {
                    // valueOf throws for a stored string that is not an enum name, and
                    // checkChannel throws if that channel is not registered. A channel failure is
                    // reported and the core logout is skipped.
                    logout(activity, LorreRelChannelType.valueOf(lastLoginType.toUpperCase()), new LorreRelListener<String>() {
                        @Override
                        public void onSuccess(String data) {
                            LorreRel.getInstance().doLogout(lastLoginType, listener);
                        }

                        @Override
                        public void onFailure(LorreRelError error) {
                            listener.onFailure(error);
                        }
                    });
                }
            }
        };

        LorreRel.getInstance().executeRequest(logoutRequest);
    }

    /**
     * Unlike login, no connectivity or readiness check runs here. The caller's id is linked
     * directly under the "thirdpartysdk" provider and finished by LoginCompleteListener with an
     * empty user object.
     */
    public void loginByThirdPartySDK(@NonNull final Activity activity, @NonNull final String userid, @NonNull final LorreRelChannelListener listener) {
        Runnable loginByThirdPartySDKRequest = new Runnable() {
            @Override
            public void run() {
                LorreRelLog.v("loginByThirdPartySDK");

                LorreRel.getInstance().doLoginByThirdPartySDK(activity, userid, LorreRelChannelType.THIRDPARTYSDK.name().toLowerCase(), new LoginCompleteListener(activity, LorreRelChannelType.THIRDPARTYSDK, null, listener));
            }
        };

        LorreRel.getInstance().executeRequest(loginByThirdPartySDKRequest);
    }

    /**
     * Uses the same routing and checks as logout, but ends in doDeleteMember. For channel logins,
     * the channel sign-out must succeed first, or no deletion is requested.
     */
    public void deleteMember(@NonNull final Activity activity, @NonNull final LorreRelCommonListener listener) {
        Runnable deleteMemberRequest = new Runnable() {
            @Override
            public void run() {
                LorreRelLog.v("deletemember");

                if (LorreRelUtils.isConnectivity(LorreRel.getInstance().getApplicationContext()) == false) {
                    listener.onFailure(new LorreRelError(3001, LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.common_check_network)));
                    return;
                }

                if (LorreRel.getInstance().isReady() == false) {
                    listener.onFailure(new LorreRelError(1, LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.common_fail_setup)));
                    return;
                }

                String lastLoginType = LorreRelSharedPref.get(LorreRel.getInstance().getApplicationContext(), "name_gamepotcommon", "key_lastlogintype", "");

                if ("".equals(lastLoginType)
                        || LorreRelChannelType.GUEST.name().toLowerCase().equals(lastLoginType)
                        || LorreRelChannelType.THIRDPARTYSDK.name().toLowerCase().equals(lastLoginType)) {
                    LorreRel.getInstance().doDeleteMember(lastLoginType, listener);
                } else {
                    logout(activity, LorreRelChannelType.valueOf(lastLoginType.toUpperCase()), new LorreRelListener<String>() {
                        @Override
                        public void onSuccess(String data) {
                            LorreRel.getInstance().doDeleteMember(lastLoginType, listener);
                        }

                        @Override
                        public void onFailure(LorreRelError error) {
                            listener.onFailure(error);
                        }
                    });
                }
            }
        };

        LorreRel.getInstance().executeRequest(deleteMemberRequest);
    }

    /**
     * Adds a channel to the account: only readiness is checked, then the channel login runs and
     * its user id is linked. On success this channel becomes the last login type and the stored
     * guest credentials are removed. On link failure the channel is signed out again before the
     * error is reported.
     */
    public void createLinking(@NonNull final Activity activity, @NonNull final LorreRelChannelType type, @NonNull final LorreRelChannelListener listener) {
        Runnable createLinkingRequest = new Runnable() {
            @Override
            public void run() {
                LorreRelLog.v("createLinking - " + type.name());
                LorreRelUtils.checkNotNull(listener);

                if (LorreRel.getInstance().isReady() == false) {
                    listener.onFailure(new LorreRelError(1, LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.common_fail_setup)));
                    return;
                }

                socialLogin(activity, type, new LorreRelChannelListener<LorreRelUserInfo>() {
                    @Override
                    public void onSuccess(LorreRelUserInfo userInfo) {
                        // No null check is made here, so a channel that succeeds with a null user
                        // makes this line throw.
                        LorreRelLog.v(userInfo.toString());

                        // An empty string is passed where login passes the channel token.
                        LorreRel.getInstance().doCreateLinking(userInfo.getUserId(), "", type.name().toLowerCase(), new LorreRelListener<String>() {
                            @Override
                            public void onSuccess(String data) {
                                // Later logout and deleteMember calls now route through this
                                // channel instead of the guest path.
                                LorreRelSharedPref.set(LorreRel.getInstance().getApplicationContext(), "name_gamepotcommon", "key_lastlogintype", type.name().toLowerCase());
                                LorreRelSharedPref.remove(LorreRel.getInstance().getApplicationContext(), "name_gamepotcommon", "key_guestmemberid");
                                LorreRelSharedPref.remove(LorreRel.getInstance().getApplicationContext(), "name_gamepotcommon", "key_guestpassword");

                                // Member id and token come from the current LorreRel session, not
                                // from the channel.
                                userInfo.setMemberid(LorreRel.getInstance().getMemberId());
                                userInfo.setToken(LorreRel.getInstance().getToken());
                                listener.onSuccess(userInfo);
                            }

                            @Override
                            public void onFailure(LorreRelError error) {
                                // The private channel logout is given a null listener, so its
                                // result is not observed and the failure is reported at once.
                                logout(activity, type, null);
                                listener.onFailure(error);
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        listener.onCancel();
                    }

                    @Override
                    public void onFailure(LorreRelError error) {
                        listener.onFailure(error);
                    }
                });
            }
        };

        LorreRel.getInstance().executeRequest(createLinkingRequest);
    }

    /**
     * Removes one provider link. It is refused with 2005 when either the stored last login or the
     * requested type is GUEST, and with 2006 when the core has no linked id for the provider. The
     * returned list of remaining linkings decides the new last login type, and the removed channel
     * is then signed out.
     */
    public void deleteLinking(@NonNull final Activity activity, @NonNull final LorreRelChannelType type, @NonNull final LorreRelCommonListener listener) {
        Runnable deleteLinkingRequest = new Runnable() {
            @Override
            public void run() {
                LorreRelLog.v("deleteLinking - " + type.name());
                LorreRelUtils.checkNotNull(listener);

                if (LorreRel.getInstance().isReady() == false) {
                    listener.onFailure(new LorreRelError(1, LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.common_fail_setup)));
                    return;
                }

                if (getLastLoginType() == LorreRelChannelType.GUEST
                        || type == LorreRelChannelType.GUEST) {
                    listener.onFailure(new LorreRelError(2005, LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.deletelinking_guest)));
                    return;
                }

                // The linked id comes from the core by lowercase provider name and is passed
                // through getGraphQLId before the delete request.
                String linkedId = LorreRel.getInstance().doGetLinkedId(type.name().toLowerCase());
                if (TextUtils.isEmpty(linkedId) == true) {
                    listener.onFailure(new LorreRelError(2006, LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.deletelinking_not_linked)));
                    return;
                }

                linkedId = LorreRelUtils.getGraphQLId(linkedId);
                LorreRel.getInstance().doDeleteLinking(linkedId, new LorreRelListener<List<LinkingsQuery.Edge>>() {
                    @Override
                    public void onSuccess(List<LinkingsQuery.Edge> linkings) {
                        // A null or empty list fails with 4001.
                        if(linkings == null) {
                            listener.onFailure(new LorreRelError(4001, "something wrong. look at the logcat"));
                        } else {
                            if (linkings.isEmpty() == false) {
                                // The loop breaks after its first pass, so only the first
                                // remaining linking's provider is stored as the last login type.
                                for (LinkingsQuery.Edge linking : linkings) {
                                    LorreRelLog.i("change last login type - " + linking.node().provider());
                                    LorreRelSharedPref.set(LorreRel.getInstance().getApplicationContext(), "name_gamepotcommon", "key_lastlogintype", linking.node().provider());
                                    break;
                                }
                                listener.onSuccess();
                            } else {
                                LorreRelLog.e("something wrong!");
                                listener.onFailure(new LorreRelError(4001, "something wrong. look at the logcat"));
                            }
                            // Runs after the listener has already been notified, for both empty
                            // and non-empty lists but not for a null list, and its outcome is not
                            // reported.
                            logout(activity, type, null);
                        }
                    }

                    @Override
                    public void onFailure(LorreRelError error) {
                        listener.onFailure(error);
                    }
                });
            }
        };

        LorreRel.getInstance().executeRequest(deleteLinkingRequest);
    }

    /**
     * Set only by enableGPG and cleared by onDestroy. It is read by checkGPGFeatures and by
     * LoginCompleteListener, which uses it to add a Google Play sign-in after any login.
     */
    private boolean enableGPG = false;
    /**
     * True only when GOOGLEPLAY is registered and either enableGPG is set or the stored last login
     * type is GOOGLEPLAY. Example: registered, flag off, stored "guest" gives false with a debug
     * log, and an unregistered GOOGLEPLAY gives false with no log. Every game method below is a
     * silent no-op when this is false.
     */
    private boolean checkGPGFeatures() {
        boolean result = false;

        if (mChannels == null) {
            LorreRelLog.v("mChannels is null.");
        } else if (mChannels.containsKey(LorreRelChannelType.GOOGLEPLAY) == true) {
            if (enableGPG == true || getLastLoginType() == LorreRelChannelType.GOOGLEPLAY) {
                result = true;
            } else {
                LorreRelLog.d("current login type is not GOOGLEPLAY!");
            }
        }

        return result;
    }

    /**
     * When the gate is closed, or the channel call throws (including a ClassCastException if the
     * GOOGLEPLAY channel does not implement the game interface), the listener is never called.
     */
    public void loadAchievements(@NonNull final Activity activity, @NonNull LorreRelChannelListener listener) {
        LorreRelLog.v("loadAchievements");

        if (checkGPGFeatures() == true) {
            try {
                LorreRelChannelGPGInterface channel = (LorreRelChannelGPGInterface)mChannels.get(LorreRelChannelType.GOOGLEPLAY);
                channel.doLoadAchievements(activity, listener);
            } catch (Exception e) {
                LorreRelLog.e("loadAchievements exception", e);
            }
        }
    }

    /**
     * Starts the GOOGLEPLAY channel login first if that channel has no valid login, then shows
     * achievements. A cancelled or failed login is only logged and nothing is shown.
     */
    @UiThread
    public void showAchievement(@NonNull final Activity activity) {
        LorreRelLog.v("showAchievement");
        LorreRelUtils.runningOnUiThread();

        if (checkGPGFeatures() == true) {
            try {
                if (isValidLogin(activity, LorreRelChannelType.GOOGLEPLAY) == false) {
                    doLogin(activity, LorreRelChannelType.GOOGLEPLAY, REQUESTCODE_BASE + LorreRelChannelType.GOOGLEPLAY.ordinal(), new LorreRelChannelListener<String>() {
                        @Override
                        public void onSuccess(String data) {
                            LorreRelChannelGPGInterface channel = (LorreRelChannelGPGInterface)mChannels.get(LorreRelChannelType.GOOGLEPLAY);
                            channel.doAchievement(activity);
                        }

                        @Override
                        public void onCancel() {
                            LorreRelLog.w("showAchievement - onCancel");
                        }

                        @Override
                        public void onFailure(LorreRelError error) {
                            LorreRelLog.w("showAchievement - onFailure - " + error.getMessage());
                        }
                    });
                }
                else {
                    LorreRelChannelGPGInterface channel = (LorreRelChannelGPGInterface) mChannels.get(LorreRelChannelType.GOOGLEPLAY);
                    channel.doAchievement(activity);
                }
            } catch (Exception e) {
                LorreRelLog.e("showAchievement exception", e);
            }
        }
    }

    /**
     * No login is attempted here; the unlock is passed to the channel whatever its login state.
     */
    public void unlockAchievement(@NonNull final Activity activity, @NonNull String id) {
        LorreRelLog.v("unlockAchievement - " + id);

        if (checkGPGFeatures() == true) {
            try {
                LorreRelChannelGPGInterface channel = (LorreRelChannelGPGInterface)mChannels.get(LorreRelChannelType.GOOGLEPLAY);
                channel.doAchievementUnlock(activity, id);
            } catch (Exception e) {
                LorreRelLog.e("unlockAchievement exception", e);
            }
        }
    }

    /**
     * A negative count is dropped without a log line; zero is passed on.
     */
    public void incrementAchievement(@NonNull final Activity activity, @NonNull String id, int count) {
        LorreRelLog.v("incrementAchievement - " + id + ", " + count);

        if (checkGPGFeatures() == true && count >= 0) {
            try {
                LorreRelChannelGPGInterface channel = (LorreRelChannelGPGInterface)mChannels.get(LorreRelChannelType.GOOGLEPLAY);
                channel.doAchievementIncrement(activity, id, count);
            } catch (Exception e) {
                LorreRelLog.e("incrementAchievement exception", e);
            }
        }
    }

    /**
     * Same flow as showAchievement: channel login if needed, then the leaderboard, with cancel or
     * failure only logged.
     */
    @UiThread
    public void showLeaderboard(@NonNull final Activity activity) {
        LorreRelLog.v("showLeaderboard");
        LorreRelUtils.runningOnUiThread();

        if (checkGPGFeatures() == true) {
            try {
                if (isValidLogin(activity, LorreRelChannelType.GOOGLEPLAY) == false) {
                    doLogin(activity, LorreRelChannelType.GOOGLEPLAY, REQUESTCODE_BASE + LorreRelChannelType.GOOGLEPLAY.ordinal(), new LorreRelChannelListener<String>() {
                        @Override
                        public void onSuccess(String data) {
                            LorreRelChannelGPGInterface channel = (LorreRelChannelGPGInterface)mChannels.get(LorreRelChannelType.GOOGLEPLAY);
                            channel.doLeaderboard(activity);
                        }

                        @Override
                        public void onCancel() {
                            LorreRelLog.w("showLeaderboard - onCancel");
                        }

                        @Override
                        public void onFailure(LorreRelError error) {
                            LorreRelLog.w("showLeaderboard - onFailure - " + error.getMessage());
                        }
                    });
                }
                else {
                    LorreRelChannelGPGInterface channel = (LorreRelChannelGPGInterface) mChannels.get(LorreRelChannelType.GOOGLEPLAY);
                    channel.doLeaderboard(activity);
                }
            } catch (Exception e) {
                LorreRelLog.e("showLeaderboard exception", e);
            }
        }
    }

    /**
     * A negative score is dropped silently; zero is passed on.
     */
    public void submitScoreLeaderboard(@NonNull final Activity activity, @NonNull String id, int score) {
        LorreRelLog.v("submitScoreLeaderboard - " + id + ", " + score);

        if (checkGPGFeatures() == true && score >= 0) {
            try {
                LorreRelChannelGPGInterface channel = (LorreRelChannelGPGInterface)mChannels.get(LorreRelChannelType.GOOGLEPLAY);
                channel.doLeaderboardSubmitScore(activity, id, score);
            } catch (Exception e) {
                LorreRelLog.e("submitScoreLeaderboard exception", e);
            }
        }
    }

    /**
     * Takes effect for logins that finish after it is set, and it also opens the game-feature gate
     * without a Google Play last login.
     */
    public void enableGPG(boolean enable) {
        this.enableGPG = enable;
    }

    /**
     * Shared completion for guest, channel and third-party logins. It receives the member id from
     * the core, optionally adds a Google Play sign-in, and then reports the user through the
     * caller's listener.
     */
    private class LoginCompleteListener implements LorreRelListener<String> {
        Activity activity;
        LorreRelChannelType type;
        LorreRelListener listener;
        LorreRelUserInfo userinfo;

        public LoginCompleteListener(Activity activity, LorreRelChannelType type, LorreRelUserInfo userinfo, LorreRelListener listener) {
            this.activity = activity;
            this.type = type;
            this.userinfo = userinfo;
            this.listener = listener;

            // Guest and third-party logins pass null, so an empty LorreRelUserInfo is used and only
            // member id and token get filled in.
            if (userinfo == null) {
                this.userinfo = new LorreRelUserInfo();
            } else {
                this.userinfo = userinfo;
            }
        }

        /**
         * With enableGPG on and GOOGLEPLAY registered, a second socialLogin runs for Google Play.
         * All three of its outcomes continue to handleSuccess, so a Google Play cancel or failure
         * never fails the main login. socialLogin asserts the UI thread, so this callback needs to
         * arrive on it.
         */
        @Override
        public void onSuccess(String memberid) {
            LorreRelLog.v("enableGPG - " + enableGPG);
            if (enableGPG == true) {
                if (mChannels.get(LorreRelChannelType.GOOGLEPLAY) != null) {
                    socialLogin(activity, LorreRelChannelType.GOOGLEPLAY, new LorreRelChannelListener<LorreRelUserInfo>() {
                        @Override
                        public void onCancel() {
                            LorreRelLog.d("enableGPG - onCancel");
                            handleSuccess(memberid, LorreRel.getInstance().getToken());
                        }

                        @Override
                        public void onSuccess(LorreRelUserInfo userInfo) {
                            LorreRelLog.d("enableGPG - onSuccess : " + userInfo.toString());
                            handleSuccess(memberid, LorreRel.getInstance().getToken());
                        }

                        @Override
                        public void onFailure(LorreRelError error) {
                            LorreRelLog.d("enableGPG - onFailure : " + error.getMessage());
                            handleSuccess(memberid, LorreRel.getInstance().getToken());
                        }
                    });
                } else {
                    LorreRelLog.w("You was called enableGPG api but don't call addChannel api. You must call addChannel api before call login api.");
                    LorreRelLog.w("GPG login was ignored.");
                    handleSuccess(memberid, LorreRel.getInstance().getToken());
                }
            } else {
                handleSuccess(memberid, LorreRel.getInstance().getToken());
            }
        }

        @Override
        public void onFailure(LorreRelError error) {
            // A core failure is forwarded as it is, with no app-status check.
            listener.onFailure(error);
        }

        /**
         * A null listener is only logged, so the login completes without any callback.
         */
        private void handleSuccess(String memberid, String token) {
            userinfo.setMemberid(memberid);
            // The token is read again from LorreRel, not taken from the token argument.
            userinfo.setToken(LorreRel.getInstance().getToken());

            if(listener == null) {
                LorreRelLog.e("listener is null");
            } else {
                // The login is already complete here. A failed status check still reports success.
                // Need-update and maintenance go to LorreRelAppStatusChannelListener only when the
                // caller's listener is one; otherwise they are reported as plain success.
                LorreRel.getInstance().checkAppStatus(new LorreRelAppStatusResultListener() {
                    @Override
                    public void onSuccess() {
                        listener.onSuccess(userinfo);
                    }

                    @Override
                    public void onFailure(LorreRelError error) {
                        listener.onSuccess(userinfo);
                    }

                    @Override
                    public void onNeedUpdate(LorreRelAppStatus status) {
                        // Only the need-update case attaches the user info as the status payload.
                        // The maintenance case below passes the status without it.
                        if (listener instanceof LorreRelAppStatusChannelListener) {
                            status.setResultPayload(userinfo);
                            ((LorreRelAppStatusChannelListener)listener).onNeedUpdate(status);
                        } else {
                            listener.onSuccess(userinfo);
                        }
                    }

                    @Override
                    public void onMainternance(LorreRelAppStatus status) {
                        if (listener instanceof LorreRelAppStatusChannelListener) {
                            ((LorreRelAppStatusChannelListener)listener).onMainternance(status);
                        } else {
                            listener.onSuccess(userinfo);
                        }
                    }
                });
            }
        }
    }
}
