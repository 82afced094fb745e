package io.lorrerel.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The SDK's core: settings, the server session (member id, token, linkings) and the store backend.
 * setup must run before anything else of the SDK is used.
 */
public class LorreRel {
    private static final String PREF_NAME = "name_gamepotcommon";

    private static final LorreRel ourInstance = new LorreRel();

    public static LorreRel getInstance() { return ourInstance; }

    /**
     * The server's answer to InitializeV2Query at setup; the Google backend reads its item list.
     */
    public InitializeV2Query.Data initializeData;

    private Context context;
    private boolean ready = false;

    private String projectId = "";
    private String version = "";
    private String csUrl = "";
    private boolean sandbox = false;

    private LorreRelGraphQLRequest graphQLRequest;
    private LorreRelBillingInterface billing;

    private String memberId = "";
    private String token = "";
    private List<LinkingsQuery.Edge> linkings = new ArrayList<LinkingsQuery.Edge>();

    private String socialId = "";
    private String socialProvider = "";

    private LorreRel() {
    }

    /**
     * Every call starts over: the social account and the store backend of an earlier setup are
     * dropped, and the member's session is taken from shared preferences, so the backends can replay
     * unfinished purchases of a returning member at once. The listener hears onSuccess once the server's
     * initialize data is in and the backend is made; a server failure leaves isReady() false.
     */
    public void setup(final Activity activity, final LorreRelPurchaseListener purchaseListener, final LorreRelCommonListener listener) {
        LorreRelLog.v("setup");

        context = activity.getApplicationContext();

        ready = false;
        initializeData = null;
        memberId = LorreRelSharedPref.get(context, PREF_NAME, "key_memberid", "");
        token = LorreRelSharedPref.get(context, PREF_NAME, "key_token", "");
        linkings = new ArrayList<LinkingsQuery.Edge>();
        socialId = "";
        socialProvider = "";
        if (billing != null) {
            billing.onDestroy();
            billing = null;
        }

        projectId = LorreRelUtils.getStringByRes(context, R.string.lorrerel_project_id);
        csUrl = LorreRelUtils.getStringByRes(context, R.string.lorrerel_cs_url);
        sandbox = "true".equalsIgnoreCase(LorreRelUtils.getStringByRes(context, R.string.lorrerel_sandbox));
        final String serverUrl = LorreRelUtils.getStringByRes(context, R.string.lorrerel_server_url);
        final String store = LorreRelUtils.getStringByRes(context, R.string.lorrerel_store);
        final String googleKey = LorreRelUtils.getStringByRes(context, R.string.lorrerel_google_key);

        // The server picks the app status by the app's version name
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LorreRelLog.e("versionName not found", e);
        }
        if (version == null) {
            version = "";
        }

        LorreRelLog.d("projectId - " + projectId + ", server - " + serverUrl + ", store - " + store + ", version - " + version + ", sandbox - " + sandbox);

        graphQLRequest = new LorreRelGraphQLRequest(serverUrl);
        graphQLRequest.setToken(token);
        graphQLRequest.initializeV2(projectId, version, new LorreRelNetworkListener<InitializeV2Query.Data>() {
            @Override
            public void onSuccess(InitializeV2Query.Data result) {
                // The backend is made after initializeData is set, because the Google backend reads
                // the item list as soon as its store connects.
                initializeData = result;
                ready = true;

                if (LorreRelStoreType.GOOGLE.name().toLowerCase().equals(store)) {
                    billing = new LorreRelBillingGoogle(activity, googleKey, purchaseListener);
                } else if (LorreRelStoreType.GALAXY.name().toLowerCase().equals(store)) {
                    billing = new LorreRelBillingGalaxystore(activity, projectId, LorreRelStoreType.GALAXY, graphQLRequest, purchaseListener);
                } else if (LorreRelStoreType.MYCARD.name().toLowerCase().equals(store)) {
                    billing = new LorreRelBillingMycard(graphQLRequest, activity, projectId, purchaseListener);
                } else {
                    LorreRelLog.w("lorrerel_store is not set (google, galaxy or mycard). No store backend - " + store);
                }

                LorreRelLog.i("setup done");
                listener.onSuccess();
            }

            @Override
            public void onFailure(LorreRelError error) {
                LorreRelLog.e("setup failed - " + error);
                listener.onFailure(error);
            }
        });
    }

    public Context getApplicationContext() {
        return context;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * A Toast from any thread: it is shown on the main thread.
     */
    public void safetyToast(final String msg) {
        LorreRelLog.i("toast - " + msg);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs the request later on the main thread.
     */
    public void executeRequest(Runnable request) {
        new Handler(Looper.getMainLooper()).post(request);
    }

    public String getToken() {
        return token;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getProjectId() {
        return projectId;
    }

    public boolean isSandbox() {
        return sandbox;
    }

    public String getSocialId() {
        return socialId;
    }

    public void setSocialId(String socialId) {
        this.socialId = socialId;
    }

    public String getSocialProvider() {
        return socialProvider;
    }

    public void setSocialProvider(String socialProvider) {
        this.socialProvider = socialProvider;
    }

    LorreRelGraphQLRequest getGraphQLRequest() {
        return graphQLRequest;
    }

    /**
     * Asks the server again for this version's status: "update" and "maintenance" go to their
     * callbacks, anything else is success.
     */
    public void checkAppStatus(final LorreRelAppStatusResultListener listener) {
        LorreRelLog.v("checkAppStatus");

        graphQLRequest.initializeV2(projectId, version, new LorreRelNetworkListener<InitializeV2Query.Data>() {
            @Override
            public void onSuccess(InitializeV2Query.Data result) {
                InitializeV2Query.Status status = result.initializeV2() == null ? null : result.initializeV2().status();
                if (status == null) {
                    listener.onSuccess();
                } else if ("update".equals(status.type())) {
                    listener.onNeedUpdate(new LorreRelAppStatus(status.type(), status.message(), status.url()));
                } else if ("maintenance".equals(status.type())) {
                    listener.onMainternance(new LorreRelAppStatus(status.type(), status.message(), status.url()));
                } else {
                    listener.onSuccess();
                }
            }

            @Override
            public void onFailure(LorreRelError error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * Signs in as this device's guest. The first guest sign-in makes up an id and password and keeps
     * them, so the same guest comes back; createLinking removes them once the guest has a channel.
     */
    public void doGuest(Activity activity, String provider, LorreRelListener<String> listener) {
        String guestId = LorreRelSharedPref.get(context, PREF_NAME, "key_guestmemberid", "");
        String guestPassword = LorreRelSharedPref.get(context, PREF_NAME, "key_guestpassword", "");

        if (TextUtils.isEmpty(guestId) == true || TextUtils.isEmpty(guestPassword) == true) {
            guestId = UUID.randomUUID().toString();
            guestPassword = UUID.randomUUID().toString();
            LorreRelSharedPref.set(context, PREF_NAME, "key_guestmemberid", guestId);
            LorreRelSharedPref.set(context, PREF_NAME, "key_guestpassword", guestPassword);
            LorreRelLog.d("new guest - " + guestId);
        }

        signIn(provider, guestId, guestPassword, listener);
    }

    /**
     * Signs in with a channel account. The channel's token is not needed by the server's sign-in.
     */
    public void doLinkingByUser(Activity activity, String userId, String token, String provider, LorreRelListener<String> listener) {
        signIn(provider, userId, "", listener);
    }

    public void doLoginByThirdPartySDK(Activity activity, String userId, String provider, LorreRelListener<String> listener) {
        signIn(provider, userId, "", listener);
    }

    /**
     * All sign-ins end here: the session takes the member id and token, the provider becomes the last
     * login type, and the linkings are read before the member id is answered. A failed linkings read
     * is only logged; the sign-in still succeeds.
     */
    private void signIn(final String provider, String id, String password, final LorreRelListener<String> listener) {
        LorreRelLog.v("signIn - " + provider + ", " + id);

        graphQLRequest.signIn(projectId, provider, id, password, new LorreRelNetworkListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject signIn = result.optJSONObject("signIn");
                if (signIn == null) {
                    listener.onFailure(new LorreRelError(4001, "signIn answered no member"));
                    return;
                }

                memberId = signIn.optString("member_id");
                token = signIn.optString("token");
                graphQLRequest.setToken(token);
                LorreRelSharedPref.set(context, PREF_NAME, "key_memberid", memberId);
                LorreRelSharedPref.set(context, PREF_NAME, "key_token", token);
                LorreRelSharedPref.set(context, PREF_NAME, "key_lastlogintype", provider);

                refreshLinkings(new LorreRelListener<List<LinkingsQuery.Edge>>() {
                    @Override
                    public void onSuccess(List<LinkingsQuery.Edge> data) {
                        listener.onSuccess(memberId);
                    }

                    @Override
                    public void onFailure(LorreRelError error) {
                        LorreRelLog.w("linkings after signIn failed - " + error);
                        listener.onSuccess(memberId);
                    }
                });
            }

            @Override
            public void onFailure(LorreRelError error) {
                listener.onFailure(error);
            }
        });
    }

    private void refreshLinkings(final LorreRelListener<List<LinkingsQuery.Edge>> listener) {
        graphQLRequest.linkings(new LorreRelNetworkListener<LinkingsQuery.Data>() {
            @Override
            public void onSuccess(LinkingsQuery.Data result) {
                linkings = result.linkings() == null ? new ArrayList<LinkingsQuery.Edge>() : result.linkings().edges();
                LorreRelLog.d("linkings - " + linkings.size());
                listener.onSuccess(linkings);
            }

            @Override
            public void onFailure(LorreRelError error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * Drops the member's session in this client; the server keeps the member.
     */
    private void endSession() {
        memberId = "";
        token = "";
        linkings = new ArrayList<LinkingsQuery.Edge>();
        graphQLRequest.setToken("");
        LorreRelSharedPref.remove(context, PREF_NAME, "key_memberid");
        LorreRelSharedPref.remove(context, PREF_NAME, "key_token");
    }

    public void doLogout(String provider, LorreRelCommonListener listener) {
        LorreRelLog.v("doLogout - " + provider);

        endSession();
        LorreRelSharedPref.remove(context, PREF_NAME, "key_lastlogintype");
        listener.onSuccess();
    }

    public void doDeleteMember(String provider, final LorreRelCommonListener listener) {
        LorreRelLog.v("doDeleteMember - " + provider);

        graphQLRequest.deleteMember(new LorreRelNetworkListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                endSession();
                LorreRelSharedPref.remove(context, PREF_NAME, "key_lastlogintype");
                listener.onSuccess();
            }

            @Override
            public void onFailure(LorreRelError error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * From the linkings read at the last sign-in or linking change.
     */
    public boolean doLinked(String provider) {
        return TextUtils.isEmpty(doGetLinkedId(provider)) == false;
    }

    /**
     * The linking's global id for the provider, "" when the member has none.
     */
    public String doGetLinkedId(String provider) {
        for (LinkingsQuery.Edge edge : linkings) {
            if (edge.node() != null && edge.node().provider().equals(provider)) {
                return edge.node().id();
            }
        }
        return "";
    }

    /**
     * Links the channel account to the signed-in member; answers the new linking's global id once
     * the linkings are read again.
     */
    public void doCreateLinking(String userId, String token, String provider, final LorreRelListener<String> listener) {
        LorreRelLog.v("doCreateLinking - " + provider + ", " + userId);

        graphQLRequest.createLinking(provider, userId, token, new LorreRelNetworkListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                JSONObject created = result.optJSONObject("createLinking");
                final String id = created == null ? "" : created.optString("id");

                refreshLinkings(new LorreRelListener<List<LinkingsQuery.Edge>>() {
                    @Override
                    public void onSuccess(List<LinkingsQuery.Edge> data) {
                        listener.onSuccess(id);
                    }

                    @Override
                    public void onFailure(LorreRelError error) {
                        LorreRelLog.w("linkings after createLinking failed - " + error);
                        listener.onSuccess(id);
                    }
                });
            }

            @Override
            public void onFailure(LorreRelError error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * id is the linking's raw id. Answers the linkings left after it is gone.
     */
    public void doDeleteLinking(String id, final LorreRelListener<List<LinkingsQuery.Edge>> listener) {
        LorreRelLog.v("doDeleteLinking - " + id);

        graphQLRequest.deleteLinking(id, new LorreRelNetworkListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                refreshLinkings(listener);
            }

            @Override
            public void onFailure(LorreRelError error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * Records a store purchase on the server; answers the purchase's global id.
     */
    public void doPurchase(LorreRelPaymentType type, String uniqueId, String signature, String productId, String receipt,
                           String extra, String currency, double price, String userdata, LorreRelListener<String> listener) {
        createPurchase(type, "", uniqueId, signature, productId, receipt, extra, currency, price, userdata, listener);
    }

    /**
     * Like doPurchase, for a purchase that restores the voided entry voidedId (raw id).
     */
    public void doPurchaseVoided(LorreRelPaymentType type, String voidedId, String uniqueId, String signature, String productId, String receipt,
                                 String extra, String currency, double price, String userdata, LorreRelListener<String> listener) {
        createPurchase(type, voidedId, uniqueId, signature, productId, receipt, extra, currency, price, userdata, listener);
    }

    private void createPurchase(LorreRelPaymentType type, String voidedId, String uniqueId, String signature, String productId, String receipt,
                                String extra, String currency, double price, String userdata, final LorreRelListener<String> listener) {
        LorreRelLog.v("createPurchase - " + type.name() + ", " + productId + ", voidedId = " + voidedId);

        graphQLRequest.createPurchase(projectId, type, uniqueId, signature, productId, receipt, extra, currency, price, userdata, voidedId,
                new LorreRelNetworkListener<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        JSONObject created = result.optJSONObject("createPurchase");
                        listener.onSuccess(created == null ? "" : created.optString("id"));
                    }

                    @Override
                    public void onFailure(LorreRelError error) {
                        listener.onFailure(error);
                    }
                });
    }

    // Store calls below hand on to the backend made in setup. Without one they only log.

    public void purchase(String productId, String uniqueId, String serverId, String playerId, String etc) {
        LorreRelLog.v("purchase - " + productId);
        if (billing == null) {
            LorreRelLog.e("purchase - no store backend. Did setup succeed and is lorrerel_store set?");
            return;
        }
        billing.purchase(productId, uniqueId, serverId, playerId, etc);
    }

    public void purchaseVoided(String voidedId, String productId) {
        LorreRelLog.v("purchaseVoided - " + voidedId + ", " + productId);
        if (billing == null) {
            LorreRelLog.e("purchaseVoided - no store backend.");
            return;
        }
        billing.purchaseVoided(voidedId, productId);
    }

    public LorreRelPurchaseDetailList getPurchaseDetailList() {
        if (billing == null) {
            LorreRelLog.e("getPurchaseDetailList - no store backend.");
            return null;
        }
        return billing.getDetails();
    }

    public void queryPurchases() {
        if (billing == null) {
            LorreRelLog.e("queryPurchases - no store backend.");
            return;
        }
        billing.queryPurchases();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (billing == null) {
            LorreRelLog.e("onActivityResult - no store backend.");
            return;
        }
        billing.onActivityResult(requestCode, resultCode, data);
    }

    public void onDestroy() {
        if (billing == null) {
            LorreRelLog.e("onDestroy - no store backend.");
            return;
        }
        billing.onDestroy();
    }

    /**
     * Reads the member's voided purchases and shows them in a LorreRelVoidDialog (it shows itself).
     * The listener hears onSuccess when none are left.
     */
    public void showVoidDialog(final Activity activity, final LorreRelVoidBuilder builder, final LorreRelCommonListener listener) {
        LorreRelLog.v("showVoidDialog");

        graphQLRequest.getVoideds(projectId, memberId, new LorreRelNetworkListener<VoidedsQuery.Data>() {
            @Override
            public void onSuccess(VoidedsQuery.Data result) {
                new LorreRelVoidDialog(activity, graphQLRequest, billing, builder, result, listener);
            }

            @Override
            public void onFailure(LorreRelError error) {
                listener.onFailure(error);
            }
        });
    }

    /**
     * The customer-service page (setting lorrerel_cs_url) in a WebView dialog.
     */
    public void showCSWebView(Activity activity) {
        LorreRelLog.v("showCSWebView - " + csUrl);

        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // links open inside the dialog, not in a browser
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(csUrl);

        Dialog dialog = new Dialog(activity);
        dialog.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.show();
    }
}
