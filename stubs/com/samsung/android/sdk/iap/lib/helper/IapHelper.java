// Stand-in for Samsung In-App Purchase library (not served): IapHelper, an in-memory store that answers unpaid unless a test says otherwise.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The store lives in statics: its products and the owned, unconsumed purchases by purchase id.
 * A payment answers error 1 (user cancelled) unless a test set the next payment paid. Every
 * callback is posted to the main looper.
 */
public class IapHelper {
    private static final int ERROR_NONE = 0;
    private static final int ERROR_USER_CANCELED = 1;
    private static final int ERROR_ITEM_NOT_FOUND = 2;

    private static IapHelper instance;
    private static final List<ProductVo> products = new ArrayList<>();
    private static final Map<String, PurchaseVo> owned = new LinkedHashMap<>();
    private static boolean nextPaymentPaid = false;

    private HelperDefine.OperationMode operationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;

    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    // Test/example only: adds a consumable product (type "item") to the store.
    public static synchronized void addProduct(String itemId, String itemName, double itemPrice, String currencyCode) {
        try {
            JSONObject json = new JSONObject();
            json.put("mItemId", itemId);
            json.put("mItemName", itemName);
            json.put("mItemPrice", itemPrice);
            json.put("mItemPriceString", currencyCode + " " + BigDecimal.valueOf(itemPrice).stripTrailingZeros().toPlainString());
            json.put("mCurrencyCode", currencyCode);
            json.put("mType", "item");
            json.put("mConsumableYN", "Y");
            products.add(new ProductVo(json.toString()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // Test only: true makes the next payment paid; it stays owned until consumed.
    public static synchronized void setNextPayment(boolean paid) {
        nextPaymentPaid = paid;
    }

    // Test only: an owned, unconsumed purchase of a product added before.
    public static synchronized PurchaseVo addOwned(String itemId, String passThroughParam) {
        return buy(findProduct(itemId), passThroughParam);
    }

    // Test only: empties the store and forgets the next payment.
    public static synchronized void reset() {
        instance = null;
        products.clear();
        owned.clear();
        nextPaymentPaid = false;
    }

    /**
     * The mode is stored but never read. In the Samsung library the operation mode decides whether
     * a payment is really charged. Here a payment's outcome comes only from setNextPayment.
     */
    public void setOperationMode(HelperDefine.OperationMode mode) {
        operationMode = mode;
    }

    /**
     * productIds: comma-separated item ids, or "" for all products.
     */
    public void getProductsDetails(String productIds, final OnGetProductsDetailsListener listener) {
        final ArrayList<ProductVo> list = new ArrayList<>();
        synchronized (IapHelper.class) {
            List<String> ids = Arrays.asList(productIds.split(","));
            for (ProductVo product : products) {
                if (productIds.isEmpty() || ids.contains(product.getItemId())) {
                    list.add(product);
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onGetProducts(new ErrorVo(ERROR_NONE, ""), list);
            }
        });
    }

    /**
     * productType: "item" or "all".
     */
    public void getOwnedList(String productType, final OnGetOwnedListListener listener) {
        final ArrayList<OwnedProductVo> list = new ArrayList<>();
        synchronized (IapHelper.class) {
            for (PurchaseVo purchase : owned.values()) {
                if ("all".equals(productType) || productType.equals(purchase.getType())) {
                    list.add(new OwnedProductVo(purchase.getItemId(), purchase.getJsonString()));
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onGetOwnedProducts(new ErrorVo(ERROR_NONE, ""), list);
            }
        });
    }

    /**
     * The Samsung library opens its checkout screen here, and showSuccessDialog asks for a dialog
     * after a successful payment. This stub shows no screen and ignores showSuccessDialog. It
     * decides the answer at once: an unknown item gives code 2, and otherwise the payment is
     * cancelled with code 1 unless setNextPayment(true) came first. The paid flag is cleared after
     * every call, whatever the outcome.
     */
    public void startPayment(String itemId, String passThroughParam, boolean showSuccessDialog, final OnPaymentListener listener) {
        final ErrorVo error;
        PurchaseVo purchase = null;
        synchronized (IapHelper.class) {
            ProductVo product = findProduct(itemId);
            if (product == null) {
                error = new ErrorVo(ERROR_ITEM_NOT_FOUND, "item not found: " + itemId);
            } else if (nextPaymentPaid == false) {
                error = new ErrorVo(ERROR_USER_CANCELED, "payment canceled");
            } else {
                error = new ErrorVo(ERROR_NONE, "");
                purchase = buy(product, passThroughParam);
            }
            nextPaymentPaid = false;
        }

        final PurchaseVo answer = purchase;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPayment(error, answer);
            }
        });
    }

    /**
     * purchaseIds: comma-separated purchase ids; each one answers "0" when it was owned.
     */
    public void consumePurchasedItems(String purchaseIds, final OnConsumePurchasedItemsListener listener) {
        final ArrayList<ConsumeVo> list = new ArrayList<>();
        synchronized (IapHelper.class) {
            for (String purchaseId : purchaseIds.split(",")) {
                list.add(new ConsumeVo(owned.remove(purchaseId) != null ? "0" : "1"));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumePurchasedItems(new ErrorVo(ERROR_NONE, ""), list);
            }
        });
    }

    private static ProductVo findProduct(String itemId) {
        for (ProductVo product : products) {
            if (product.getItemId().equals(itemId)) {
                return product;
            }
        }
        return null;
    }

    /**
     * A paid purchase of the product with fresh purchase and payment ids, kept as owned.
     */
    private static PurchaseVo buy(ProductVo product, String passThroughParam) {
        try {
            JSONObject json = new JSONObject();
            json.put("mItemId", product.getItemId());
            json.put("mPurchaseId", UUID.randomUUID().toString());
            json.put("mPaymentId", UUID.randomUUID().toString());
            json.put("mPassThroughParam", passThroughParam);
            json.put("mItemPrice", product.getItemPrice());
            json.put("mCurrencyCode", product.getCurrencyCode());
            json.put("mItemName", product.getItemName());
            json.put("mType", product.getType());
            json.put("mConsumableYN", "Y");
            PurchaseVo purchase = new PurchaseVo(json.toString());
            owned.put(purchase.getPurchaseId(), purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
