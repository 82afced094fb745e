// Stand-in for the game's LorreRel server: a GraphQL-over-HTTP endpoint keeping members, linkings, tokens, purchases, auth codes, voided purchases, items and app status in memory.
package io.lorrerel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One POST endpoint (any path) answering {"data": ...} or {"errors": [{"message", "extensions": {"code"}}]}.
 * Operations are told apart by "operationName"; the "query" text is not read. Member operations find the
 * member by the "Authorization: Bearer <token>" header. All state is guarded by this object's lock,
 * because requests arrive on the server's own thread.
 */
public class GameServer {

    private static class Linking {
        int id;
        int memberId;
        String provider;
        String userId;
        String password;
    }

    private static class Purchase {
        int id;
        int memberId;
        String productId;
        String receipt;
        String currency;
        Object price;
    }

    private static class Voided {
        int id;
        int memberId;
        Purchase purchase;
    }

    /** An answer with an error code instead of data. */
    private static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final int requestedPort;
    private HttpServer server;

    private int nextMemberId = 1;
    private int nextLinkingId = 1;
    private int nextPurchaseId = 1;
    private int nextVoidedId = 1;

    private final List<Integer> members = new ArrayList<>();
    private final List<Linking> linkings = new ArrayList<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final List<Purchase> purchases = new ArrayList<>();
    private final List<Voided> voideds = new ArrayList<>();
    // auth code -> product id it was issued for
    private final Map<String, String> authCodes = new HashMap<>();
    // store item id -> {name, currency, price}
    private final Map<String, String[]> items = new LinkedHashMap<>();
    // client version -> {type, message, url}
    private final Map<String, String[]> appStatus = new HashMap<>();

    public GameServer(int port) {
        this.requestedPort = port;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public void stop() {
        HttpServer stopping;
        synchronized (this) {
            stopping = server;
            server = null;
        }
        // outside the lock: HttpServer.stop waits for a request in flight, which needs the lock
        if (stopping != null) {
            stopping.stop(0);
        }
    }

    public synchronized String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/graphql";
    }

    public synchronized void addItem(String storeItemId, String name, String currency, String price) {
        items.put(storeItemId, new String[] {name, currency, price});
    }

    public synchronized void setAppStatus(String version, String type, String message, String url) {
        appStatus.put(version, new String[] {type, message, url});
    }

    /** The newest recorded purchase of the product becomes a voided entry of its member. */
    public synchronized boolean markVoided(String storeItemId) {
        for (int i = purchases.size() - 1; i >= 0; i--) {
            Purchase purchase = purchases.get(i);
            if (purchase.productId.equals(storeItemId) == false) continue;

            Voided voided = new Voided();
            voided.id = nextVoidedId++;
            voided.memberId = purchase.memberId;
            voided.purchase = purchase;
            voideds.add(voided);
            return true;
        }
        return false;
    }

    public synchronized int purchaseCount() {
        return purchases.size();
    }

    // Reads the request, runs the operation and writes the JSON answer (always HTTP 200).
    private void answer(HttpExchange exchange) throws IOException {
        JSONObject result = new JSONObject();
        try {
            try {
                JSONObject body = new JSONObject(readBody(exchange.getRequestBody()));
                JSONObject variables = body.optJSONObject("variables");
                if (variables == null) variables = new JSONObject();
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
                result.put("data", run(body.optString("operationName"), variables, token));
            } catch (ApiError e) {
                result.put("errors", errors(e.code, e.getMessage()));
            } catch (JSONException e) {
                result.put("errors", errors(400, "bad request: " + e.getMessage()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        byte[] bytes = result.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) buffer.write(chunk, 0, n);
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static JSONArray errors(int code, String message) throws JSONException {
        JSONObject error = new JSONObject();
        error.put("message", message);
        error.put("extensions", new JSONObject().put("code", code));
        return new JSONArray().put(error);
    }

    private static String globalId(String type, int raw) {
        return Base64.getEncoder().encodeToString((type + ":" + raw).getBytes(StandardCharsets.UTF_8));
    }

    private synchronized JSONObject run(String operation, JSONObject v, String token) throws ApiError, JSONException {
        switch (operation) {
            case "InitializeV2Query": return initialize(v);
            case "SignIn": return signIn(v);
            case "LinkingsQuery": return linkingsQuery(member(token));
            case "CreateLinking": return createLinking(member(token), v);
            case "DeleteLinking": return deleteLinking(member(token), v);
            case "DeleteMember": return deleteMember(member(token));
            case "CreatePurchase": return createPurchase(member(token), v);
            case "CreateAuthCode": return createAuthCode(v);
            case "VoidedsQuery": return voidedsQuery(v);
            case "SendLog":
                System.out.println("SendLog [" + v.optString("tag") + "] " + v.optString("message"));
                return new JSONObject().put("sendLog", true);
            default:
                throw new ApiError(400, "unknown operation: " + operation);
        }
    }

    // The member of a token; a missing or unknown token is 401.
    private int member(String token) throws ApiError {
        Integer memberId = token == null ? null : tokens.get(token);
        if (memberId == null) throw new ApiError(401, "unauthorized");
        return memberId;
    }

    private JSONObject initialize(JSONObject v) throws ApiError, JSONException {
        if (v.optString("projectId").isEmpty()) throw new ApiError(404, "unknown project");

        // The status set for the client's version, normal when none was set.
        String[] s = appStatus.get(v.optString("version"));
        JSONObject status = new JSONObject();
        status.put("type", s != null ? s[0] : "normal");
        status.put("message", s != null ? s[1] : "");
        status.put("url", s != null ? s[2] : "");

        JSONArray google = new JSONArray();
        for (Map.Entry<String, String[]> item : items.entrySet()) {
            JSONObject row = new JSONObject();
            row.put("store_item_id", item.getKey());
            row.put("name", item.getValue()[0]);
            row.put("price", item.getValue()[2]);
            row.put("currency", item.getValue()[1]);
            google.put(row);
        }

        JSONObject init = new JSONObject();
        init.put("status", status);
        init.put("itemlist", new JSONObject().put("google", google));
        return new JSONObject().put("initializeV2", init);
    }

    private Linking findLinking(String provider, String userId) {
        for (Linking linking : linkings) {
            if (linking.provider.equals(provider) && linking.userId.equals(userId)) return linking;
        }
        return null;
    }

    private Linking addLinking(int memberId, String provider, String userId, String password) {
        Linking linking = new Linking();
        linking.id = nextLinkingId++;
        linking.memberId = memberId;
        linking.provider = provider;
        linking.userId = userId;
        linking.password = password;
        linkings.add(linking);
        return linking;
    }

    // A known (provider, id) signs in its member; an unknown one makes a new member with that linking.
    private JSONObject signIn(JSONObject v) throws ApiError, JSONException {
        String provider = v.optString("provider");
        String userId = v.optString("id");
        String password = v.optString("password");

        Linking linking = findLinking(provider, userId);
        if (linking != null && "guest".equals(provider) && linking.password.equals(password) == false) {
            throw new ApiError(403, "wrong password");
        }
        if (linking == null) {
            int memberId = nextMemberId++;
            members.add(memberId);
            linking = addLinking(memberId, provider, userId, password);
        }

        String token = UUID.randomUUID().toString();
        tokens.put(token, linking.memberId);

        JSONObject signIn = new JSONObject();
        signIn.put("member_id", String.valueOf(linking.memberId));
        signIn.put("token", token);
        return new JSONObject().put("signIn", signIn);
    }

    private JSONObject linkingsQuery(int memberId) throws JSONException {
        JSONArray edges = new JSONArray();
        for (Linking linking : linkings) {
            if (linking.memberId != memberId) continue;
            JSONObject node = new JSONObject();
            node.put("id", globalId("Linking", linking.id));
            node.put("provider", linking.provider);
            node.put("user_id", linking.userId);
            edges.put(new JSONObject().put("node", node));
        }
        return new JSONObject().put("linkings", new JSONObject().put("edges", edges));
    }

    private JSONObject createLinking(int memberId, JSONObject v) throws ApiError, JSONException {
        String provider = v.optString("provider");
        String userId = v.optString("id");

        Linking existing = findLinking(provider, userId);
        if (existing != null && existing.memberId != memberId) {
            throw new ApiError(2004, "already linked with another member");
        }
        for (Linking linking : linkings) {
            if (linking.memberId == memberId && linking.provider.equals(provider)) {
                throw new ApiError(2008, "already linked with this provider");
            }
        }

        Linking linking = addLinking(memberId, provider, userId, "");
        JSONObject created = new JSONObject();
        created.put("id", globalId("Linking", linking.id));
        created.put("provider", linking.provider);
        return new JSONObject().put("createLinking", created);
    }

    private JSONObject deleteLinking(int memberId, JSONObject v) throws ApiError, JSONException {
        String id = v.optString("id");
        for (Iterator<Linking> it = linkings.iterator(); it.hasNext(); ) {
            Linking linking = it.next();
            if (linking.memberId == memberId && String.valueOf(linking.id).equals(id)) {
                it.remove();
                return new JSONObject().put("deleteLinking", new JSONObject().put("id", id));
            }
        }
        throw new ApiError(404, "linking not found");
    }

    // The member, its linkings and its tokens are removed.
    private JSONObject deleteMember(int memberId) throws JSONException {
        members.remove(Integer.valueOf(memberId));
        for (Iterator<Linking> it = linkings.iterator(); it.hasNext(); ) {
            if (it.next().memberId == memberId) it.remove();
        }
        tokens.values().removeIf(m -> m == memberId);
        JSONObject deleted = new JSONObject().put("member_id", String.valueOf(memberId));
        return new JSONObject().put("deleteMember", deleted);
    }

    // Everything is checked before anything is recorded, so a refused purchase changes nothing.
    private JSONObject createPurchase(int memberId, JSONObject v) throws ApiError, JSONException {
        String productId = v.optString("productId");
        String receipt = v.optString("receipt");
        String signature = v.optString("signature");
        String voidedId = v.optString("voidedId");

        for (Purchase purchase : purchases) {
            if (purchase.receipt.equals(receipt)) throw new ApiError(405, "already provided");
        }

        // MyCard: the signature is an auth code this server issued for the product.
        boolean mycard = "mycard".equals(v.optString("paymentType"));
        if (mycard == true && productId.equals(authCodes.get(signature)) == false) {
            throw new ApiError(403, "invalid auth code");
        }

        Voided restored = null;
        if (voidedId.isEmpty() == false) {
            for (Voided voided : voideds) {
                if (voided.memberId == memberId && String.valueOf(voided.id).equals(voidedId)) restored = voided;
            }
            if (restored == null) throw new ApiError(404, "voided purchase not found");
        }

        if (mycard == true) authCodes.remove(signature);
        if (restored != null) voideds.remove(restored);

        Purchase purchase = new Purchase();
        purchase.id = nextPurchaseId++;
        purchase.memberId = memberId;
        purchase.productId = productId;
        purchase.receipt = receipt;
        purchase.currency = v.optString("currency");
        purchase.price = v.opt("price") != null ? v.opt("price") : JSONObject.NULL;
        purchases.add(purchase);

        JSONObject created = new JSONObject().put("id", globalId("Purchase", purchase.id));
        return new JSONObject().put("createPurchase", created);
    }

    // An auth code is issued for a known product and used once by a MyCard purchase.
    private JSONObject createAuthCode(JSONObject v) throws ApiError, JSONException {
        String productId = v.optString("productId");
        if (items.containsKey(productId) == false) throw new ApiError(404, "unknown product");

        String code = UUID.randomUUID().toString().replace("-", "");
        authCodes.put(code, productId);
        JSONObject authcode = new JSONObject().put("authcode", new JSONObject().put("authcode", code));
        return new JSONObject().put("createAuthCode", authcode);
    }

    // The member's voided purchases not yet restored, with the purchase's own currency and price.
    private JSONObject voidedsQuery(JSONObject v) throws JSONException {
        String memberId = v.optString("memberId");
        JSONArray edges = new JSONArray();
        for (Voided voided : voideds) {
            if (String.valueOf(voided.memberId).equals(memberId) == false) continue;

            String[] item = items.get(voided.purchase.productId);
            JSONObject itemId = new JSONObject();
            itemId.put("name", item != null ? item[0] : voided.purchase.productId);
            itemId.put("store_item_id", voided.purchase.productId);

            JSONObject purchaseId = new JSONObject();
            purchaseId.put("currency", voided.purchase.currency);
            purchaseId.put("price", voided.purchase.price);
            purchaseId.put("item_id", itemId);

            JSONObject node = new JSONObject();
            node.put("id", globalId("Voided", voided.id));
            node.put("purchase_id", purchaseId);
            edges.put(new JSONObject().put("node", node));
        }
        return new JSONObject().put("voideds", new JSONObject().put("edges", edges));
    }

    // Runs the server on the given port (default 18765) with two sample items until killed.
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        GameServer gameServer = new GameServer(port);
        gameServer.addItem("sword", "Sword", "KRW", "1000");
        gameServer.addItem("shield", "Shield", "KRW", "2000");
        gameServer.start();
        System.out.println(gameServer.getUrl());
        Thread.currentThread().join();
    }
}
