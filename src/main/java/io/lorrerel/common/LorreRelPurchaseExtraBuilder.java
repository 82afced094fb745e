package io.lorrerel.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's extras of one purchase (uniqueId, serverId, playerId, etc, and the voided id of a
 * re-purchase), carried through the store as one JSON string and read back from it.
 */
public class LorreRelPurchaseExtraBuilder {
    private String uniqueId;
    private String serverId;
    private String playerId;
    private String etc;
    private String voidedId = "";

    public LorreRelPurchaseExtraBuilder(String uniqueId, String serverId, String playerId, String etc) {
        this.uniqueId = uniqueId == null ? "" : uniqueId;
        this.serverId = serverId == null ? "" : serverId;
        this.playerId = playerId == null ? "" : playerId;
        this.etc = etc == null ? "" : etc;
    }

    /**
     * Reads a string made by build(). An empty or unreadable string gives empty extras.
     */
    public LorreRelPurchaseExtraBuilder(String built) {
        this("", "", "", "");
        if (built == null || built.isEmpty()) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(built);
            uniqueId = obj.optString("uniqueId");
            serverId = obj.optString("serverId");
            playerId = obj.optString("playerId");
            etc = obj.optString("etc");
            voidedId = obj.optString("voidedId");
        } catch (JSONException e) {
            LorreRelLog.e("LorreRelPurchaseExtraBuilder - not a built value: " + built, e);
        }
    }

    public LorreRelPurchaseExtraBuilder setVoidedId(String voidedId) {
        this.voidedId = voidedId == null ? "" : voidedId;
        return this;
    }

    public String build() {
        return toJSONString();
    }

    public String toJSONString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("uniqueId", uniqueId);
            obj.put("serverId", serverId);
            obj.put("playerId", playerId);
            obj.put("etc", etc);
            obj.put("voidedId", voidedId);
        } catch (JSONException e) {
            LorreRelLog.e("toJSONString", e);
        }
        return obj.toString();
    }

    public String getUniqueId() { return uniqueId; }

    public String getServerId() { return serverId; }

    public String getPlayerId() { return playerId; }

    public String getEtc() { return etc; }

    public String getVoidedId() { return voidedId; }
}
