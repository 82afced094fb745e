/*
 * Each public operation packs its arguments with variables and hands request an operation name, a
 * GraphQL document and a parser that turns the answer's "data" object into the listener's type.
 * request reads the current token, queues the work on the shared thread, sends it through post,
 * and makes any error or exception into a LorreRelError. setToken affects only requests made after
 * it, and a null listener makes a request fire and forget.
 */
package io.lorrerel.common;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The game server's GraphQL endpoint. Every operation is a JSON POST to the server url, sent on one
 * background thread; the answer reaches the listener on the main thread.
 */
public class LorreRelGraphQLRequest {

    // Operations without a class of their own: their answers are handed on as the "data" object.
    private static final String SIGNIN_DOCUMENT =
            "mutation SignIn($projectId: String!, $provider: String!, $id: String!, $password: String!) {\n"
            + "  signIn(projectId: $projectId, provider: $provider, id: $id, password: $password) { member_id token }\n"
            + "}";
    /**
     * Answers the new linking's id, which LorreRel's doCreateLinking hands to its caller.
     */
    private static final String CREATELINKING_DOCUMENT =
            "mutation CreateLinking($provider: String!, $id: String!, $token: String!) {\n"
            + "  createLinking(provider: $provider, id: $id, token: $token) { id provider }\n"
            + "}";
    /**
     * Takes a GraphQL ID, so the raw linking id is sent as is.
     */
    private static final String DELETELINKING_DOCUMENT =
            "mutation DeleteLinking($id: ID!) {\n"
            + "  deleteLinking(id: $id) { id }\n"
            + "}";
    private static final String DELETEMEMBER_DOCUMENT =
            "mutation DeleteMember {\n"
            + "  deleteMember { member_id }\n"
            + "}";
    /**
     * Only projectId, paymentType, productId and receipt are required here, but variables turns
     * null strings into "", so the optional strings still arrive as empty values.
     */
    private static final String CREATEPURCHASE_DOCUMENT =
            "mutation CreatePurchase($projectId: String!, $paymentType: String!, $uniqueId: String, $signature: String,"
            + " $productId: String!, $receipt: String!, $extra: String, $currency: String, $price: Float,"
            + " $userdata: String, $voidedId: String) {\n"
            + "  createPurchase(projectId: $projectId, paymentType: $paymentType, uniqueId: $uniqueId, signature: $signature,"
            + " productId: $productId, receipt: $receipt, extra: $extra, currency: $currency, price: $price,"
            + " userdata: $userdata, voidedId: $voidedId) { id }\n"
            + "}";
    /**
     * sendLog has no selection set, so the server answers a plain value, which is never read.
     */
    private static final String SENDLOG_DOCUMENT =
            "mutation SendLog($tag: String!, $message: String!) {\n"
            + "  sendLog(tag: $tag, message: $message)\n"
            + "}";

    // An answer that could not be had from the server (I/O or an unreadable reply).
    private static final int ERROR_NETWORK = 3002;

    // One thread for all requests of all instances, so they run in the order they were made. It is
    // a daemon so it never keeps the process alive.
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // A named thread makes these requests easy to find in thread dumps and logs.
            Thread thread = new Thread(r, "LorreRelGraphQLRequest");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Turns the answer's "data" object into the listener's result; operations without their own
     * class use data -> data and hand on the raw JSONObject.
     */
    private interface Parser<T> {
        T parse(JSONObject data);
    }

    private final String serverUrl;
    /**
     * volatile because setToken and request may run on different threads, and each must see the
     * latest token.
     */
    private volatile String token = "";

    public LorreRelGraphQLRequest(String serverUrl) {
        // Fixed for this instance; post opens a new connection to it for every request.
        this.serverUrl = serverUrl;
    }

    /**
     * The member's token, sent as a bearer token with every later request; "" sends none.
     */
    public void setToken(String token) {
        this.token = token == null ? "" : token;
    }

    public void initializeV2(String projectId, String version, LorreRelNetworkListener<InitializeV2Query.Data> listener) {
        JSONObject variables = variables("projectId", projectId, "version", version);
        request(InitializeV2Query.OPERATION_NAME, InitializeV2Query.QUERY_DOCUMENT, variables, InitializeV2Query.Data::new, listener);
    }

    public void signIn(String projectId, String provider, String id, String password, LorreRelNetworkListener<JSONObject> listener) {
        JSONObject variables = variables("projectId", projectId, "provider", provider, "id", id, "password", password);
        // LorreRel passes "" as the password for channel and third-party sign-ins, and a stored
        // guest password for guests.
        request("SignIn", SIGNIN_DOCUMENT, variables, data -> data, listener);
    }

    public void linkings(LorreRelNetworkListener<LinkingsQuery.Data> listener) {
        // Sends no variables; the member details it carries are only in the bearer token.
        request(LinkingsQuery.OPERATION_NAME, LinkingsQuery.QUERY_DOCUMENT, new JSONObject(), LinkingsQuery.Data::new, listener);
    }

    public void createLinking(String provider, String id, String token, LorreRelNetworkListener<JSONObject> listener) {
        JSONObject variables = variables("provider", provider, "id", id, "token", token);
        request("CreateLinking", CREATELINKING_DOCUMENT, variables, data -> data, listener);
    }

    /**
     * id is the linking's raw id (not the global one).
     */
    public void deleteLinking(String id, LorreRelNetworkListener<JSONObject> listener) {
        request("DeleteLinking", DELETELINKING_DOCUMENT, variables("id", id), data -> data, listener);
    }

    public void deleteMember(LorreRelNetworkListener<JSONObject> listener) {
        // Like linkings, it names no member beyond the bearer token.
        request("DeleteMember", DELETEMEMBER_DOCUMENT, new JSONObject(), data -> data, listener);
    }

    /**
     * voidedId is "" for a normal purchase, or the raw id of the voided entry it restores.
     */
    public void createPurchase(String projectId, LorreRelPaymentType paymentType, String uniqueId, String signature,
                               String productId, String receipt, String extra, String currency, double price,
                               String userdata, String voidedId, LorreRelNetworkListener<JSONObject> listener) {
        // The payment type is sent as its enum constant's name in lower case.
        JSONObject variables = variables("projectId", projectId, "paymentType", paymentType.name().toLowerCase(),
                "uniqueId", uniqueId, "signature", signature, "productId", productId, "receipt", receipt,
                "extra", extra, "currency", currency, "userdata", userdata, "voidedId", voidedId);
        // price goes in separately because variables takes strings only; put(double) keeps it a
        // JSON number, as the Float variable expects.
        try {
            variables.put("price", price);
        } catch (JSONException e) {
            // NaN or infinite: the server gets no price
            LorreRelLog.e("createPurchase price - " + price, e);
        }
        request("CreatePurchase", CREATEPURCHASE_DOCUMENT, variables, data -> data, listener);
    }

    public void createAuthCode(String projectId, String productId, LorreRelNetworkListener<CreateAuthCodeMutation.Data> listener) {
        JSONObject variables = variables("projectId", projectId, "productId", productId);
        request(CreateAuthCodeMutation.OPERATION_NAME, CreateAuthCodeMutation.QUERY_DOCUMENT, variables, CreateAuthCodeMutation.Data::new, listener);
    }

    /**
     * Unlike linkings, the member is named explicitly as a variable.
     */
    public void getVoideds(String projectId, String memberId, LorreRelNetworkListener<VoidedsQuery.Data> listener) {
        JSONObject variables = variables("projectId", projectId, "memberId", memberId);
        request(VoidedsQuery.OPERATION_NAME, VoidedsQuery.QUERY_DOCUMENT, variables, VoidedsQuery.Data::new, listener);
    }

    /**
     * Fire and forget: the answer is not handed to anyone.
     */
    public void sendLog(String tag, String message) {
        // With a null listener, request only logs a failure and never posts to the main thread.
        request("SendLog", SENDLOG_DOCUMENT, variables("tag", tag, "message", message), data -> data, null);
    }

    /**
     * Name/value pairs as a JSON object; a null value is sent as "".
     */
    private JSONObject variables(String... pairs) {
        JSONObject variables = new JSONObject();
        try {
            // Walks name/value pairs; an odd last name has no value and is skipped, so ("a", "1",
            // "b") gives {"a":"1"}.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                // A null value is stored as "" because JSONObject.put with null would remove the
                // key and the variable would go missing.
                variables.put(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
            }
        } catch (JSONException e) {
            // only thrown for a null name
            LorreRelLog.e("variables", e);
        }
        return variables;
    }

    private <T> void request(final String operationName, final String query, final JSONObject variables,
                             final Parser<T> parser, final LorreRelNetworkListener<T> listener) {
        // The token is taken now, so a later sign-in or logout does not change a request already made.
        final String requestToken = token;

        LorreRelLog.d("request - " + operationName + " " + variables);

        // The single shared thread runs requests one at a time in submission order, so a sign-in
        // queued before a linkings read finishes first.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // After the try, exactly one outcome holds: a non-null error means failure,
                // otherwise result carries what the parser returned.
                T result = null;
                LorreRelError error = null;

                try {
                    // The standard GraphQL-over-HTTP body: operation name, document and variables.
                    JSONObject body = new JSONObject();
                    body.put("operationName", operationName);
                    body.put("query", query);
                    body.put("variables", variables);

                    // A reply that is not JSON throws JSONException here, which the catch below
                    // turns into code 3002.
                    JSONObject response = new JSONObject(post(body.toString(), requestToken));

                    // A GraphQL error answers its first error's code and message
                    JSONArray errors = response.optJSONArray("errors");
                    if (errors != null && errors.length() > 0) {
                        JSONObject first = errors.optJSONObject(0);
                        // Errors win even if data also came; a first error without extensions
                        // gives code 0, and one without a message gives "".
                        JSONObject extensions = first == null ? null : first.optJSONObject("extensions");
                        error = new LorreRelError(extensions == null ? 0 : extensions.optInt("code"),
                                first == null ? "" : first.optString("message"));
                    } else {
                        JSONObject data = response.optJSONObject("data");
                        // An answer with neither errors nor data is treated as a failure through
                        // the same catch, with code 3002.
                        if (data == null) {
                            throw new JSONException("no data in the answer");
                        }
                        result = parser.parse(data);
                    }
                } catch (Exception e) {
                    // Catches I/O failures, timeouts, unreadable JSON and exceptions thrown by a
                    // parser alike, all reported as ERROR_NETWORK with the exception's text.
                    LorreRelLog.e(operationName + " failed", e);
                    error = new LorreRelError(ERROR_NETWORK, e.toString());
                }

                if (error != null) {
                    LorreRelLog.w(operationName + " - " + error);
                }

                // The failure was logged above, so a fire-and-forget request ends here either way.
                if (listener == null) {
                    return;
                }

                // Final copies, because the Runnable posted below can only capture final locals.
                final T answer = result;
                final LorreRelError answerError = error;
                // Listeners run on the main thread, so LorreRel's callbacks may touch views and
                // shared fields without their own synchronisation.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (answerError != null) {
                            listener.onFailure(answerError);
                        } else {
                            listener.onSuccess(answer);
                        }
                    }
                });
            }
        });
    }

    /**
     * One POST of the JSON body; answers the reply's text (an error status's body too, since GraphQL
     * errors may come with one).
     */
    private String post(String body, String requestToken) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // A connect or read that takes longer than 10 seconds throws, and request reports it
            // as code 3002.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // An empty token sends no Authorization header, as before sign-in or after a logout.
            if (TextUtils.isEmpty(requestToken) == false) {
                connection.setRequestProperty("Authorization", "Bearer " + requestToken);
            }

            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }

            // Sends the request and waits for the status; connection failures surface here as
            // IOException.
            int status = connection.getResponseCode();
            // For a status of 400 or above the body is read from the error stream, so a 400
            // carrying a GraphQL errors object is still parsed; a status with no body throws, for
            // example "HTTP 500".
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + status);
            }

            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int read;
                // Collects all bytes before decoding, so a multi-byte UTF-8 character split across
                // two 4096-byte chunks still decodes whole.
                while ((read = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } finally {
            // Runs whether the read succeeded or threw, so no connection stays open after a failed
            // request.
            connection.disconnect();
        }
    }
}
