/*
 * A completed purchase held as a mutable value. The constructor fixes the unique id, the signature
 * and the raw JSON data, and the product, price and game extras are filled in afterwards through
 * setters. Fields never set stay empty strings rather than null. The three constructor values are
 * stored as given and may be null.
 */
package io.lorrerel.common;

/**
 * A completed purchase, handed to the game's LorreRelPurchaseListener.
 */
public class LorreRelPurchaseInfo {
    private String uniqueId;
    private String signature;
    private String originalJSONData;
    /**
     * Defaults to "" so a field that no setter reached reads as empty, not null.
     */
    private String orderId = "";
    private String productId = "";
    private String productName = "";
    private String currency = "";
    private String price = "";
    private String serverId = "";
    private String playerId = "";
    private String etc = "";

    /**
     * These three values have no setters, so they are fixed at construction.
     */
    public LorreRelPurchaseInfo(String uniqueId, String signature, String originalJSONData) {
        this.uniqueId = uniqueId;
        this.signature = signature;
        this.originalJSONData = originalJSONData;
    }

    public String getUniqueId() { return uniqueId; }

    public String getSignature() { return signature; }

    public String getOriginalJSONData() { return originalJSONData; }

    public String getOrderId() { return orderId; }

    public void setOrderId(String orderId) { this.orderId = orderId; }

    public String getProductId() { return productId; }

    public void setProductId(String productId) { this.productId = productId; }

    public String getProductName() { return productName; }

    public void setProductName(String productName) { this.productName = productName; }

    public String getCurrency() { return currency; }

    public void setCurrency(String currency) { this.currency = currency; }

    public String getPrice() { return price; }

    public void setPrice(String price) { this.price = price; }

    public String getServerId() { return serverId; }

    public void setServerId(String serverId) { this.serverId = serverId; }

    public String getPlayerId() { return playerId; }

    public void setPlayerId(String playerId) { this.playerId = playerId; }

    public String getEtc() { return etc; }

    public void setEtc(String etc) { this.etc = etc; }

    /**
     * Leaves out signature and originalJSONData; only the ids, product, currency, price and game
     * extras appear in the text.
     */
    @Override
    public String toString() {
        return "LorreRelPurchaseInfo{productId='" + productId + "', productName='" + productName + "', orderId='" + orderId
                + "', currency='" + currency + "', price='" + price + "', uniqueId='" + uniqueId + "', serverId='" + serverId
                + "', playerId='" + playerId + "', etc='" + etc + "'}";
    }
}
