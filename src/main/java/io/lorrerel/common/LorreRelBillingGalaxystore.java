/*
 * Connects the LorreRel billing interface to the store's IapHelper for consumable in-app items.
 * The constructor loads product details asynchronously. On success it sets standby and replays any
 * owned items. Each purchase, whether freshly paid or found unconsumed, runs doPurchase (report to
 * the LorreRel server), then doConsume (consume in the store), then sendChargeInfo (notify the
 * listener). The standby flag, the inventory and detailList caches, and createPurchase405Error are
 * shared across these asynchronous callbacks. createPurchase405Error carries a server 405 result
 * from doPurchase to the next sendChargeInfo.
 */
package io.lorrerel.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;

public class LorreRelBillingGalaxystore implements LorreRelBillingInterface {
    /**
     * Used only to show the reconsume dialog when no listener is set; null if the constructor
     * returned early.
     */
    private Activity activity;
    /**
     * Stays null when the store library class is missing, which makes getOwnedList, purchase and
     * doConsume bail out.
     */
    private IapHelper mIapHelper;
    /**
     * Null until the first product-details call succeeds; getDetails builds detailList from it.
     */
    private ArrayList<ProductVo> inventory;
    /**
     * Cached result of getDetails, rebuilt only when its size differs from inventory.
     */
    private LorreRelPurchaseDetailList detailList;
    /**
     * Receives success, cancel and failure results; it is unset, like every other field, if the
     * constructor returned early.
     */
    private LorreRelPurchaseListener listener;

    /**
     * Becomes true only after product details load successfully; purchase refuses to start until
     * then.
     */
    private boolean standby = false;
    /**
     * Set when the server answers 405 in doPurchase; the next sendChargeInfo reports it as a
     * failure instead of success and then clears it.
     */
    private LorreRelError createPurchase405Error;
    /**
     * Compared against ConsumeVo.getStatusCode() to decide whether a single consume succeeded.
     */
    private final String CONSUME_STATUS_SUCCESS = "0";

    public LorreRelBillingGalaxystore(Activity activity, String projectId, LorreRelStoreType store,
                                     LorreRelGraphQLRequest graphQLRequest, @NonNull LorreRelPurchaseListener listener) {
        // Without the library the constructor returns before any field is set, so purchase later
        // fails the standby check and, with no listener stored, reports nothing.
        if(!LorreRelUtils.hasClass("com.samsung.android.sdk.iap.lib.helper.IapHelper")){
            LorreRelLog.w("Not found Galaxystore library. Did you import a billing-galaxystore.arr file?");
            LorreRel.getInstance().safetyToast("Not found Galaxystore library. Did you import a billing-galaxystore.arr file?");
            return;
        }

        Log.i("version", "LorreRelGalaxyStore : " + LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_galaxystore_version));
        this.activity = activity;
        this.listener = listener;
        this.detailList = new LorreRelPurchaseDetailList();
        // The helper is obtained with the application context, not the activity, and is reused for
        // every later store call.
        mIapHelper = IapHelper.getInstance(LorreRel.getInstance().getApplicationContext());
        // A sandbox LorreRel instance runs the store in test mode; otherwise production mode is
        // used.
        mIapHelper.setOperationMode(LorreRel.getInstance().isSandbox() ? HelperDefine.OperationMode.OPERATION_MODE_TEST : HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);

        // Product details arrive in a callback. Success needs a non-null ErrorVo with code 0 and a
        // non-null list; any other outcome is only logged, and standby stays false.
        mIapHelper.getProductsDetails("", new OnGetProductsDetailsListener () {
            @Override
            public void onGetProducts(ErrorVo _errorVo, ArrayList<ProductVo> _productList) {
                if ((_errorVo != null) && (_errorVo.getErrorCode() == 0) && (_productList != null)) {
                    // Copies the returned list so inventory does not share the list object handed
                    // to the callback.
                    inventory = new ArrayList<>(_productList);
                    for (ProductVo product : inventory){
                        LorreRelLog.d("inventory - " + product.dump());
                    }
                    // standby is set before the owned-item replay, so purchases left unconsumed
                    // from earlier sessions are reported to the server as soon as the store is
                    // ready.
                    standby = true;
                    getOwnedList();
                } else {
                    if(_errorVo != null){
                        LorreRelLog.e("onGetProducts - _errorVo.getErrorCode() : " + _errorVo.getErrorCode());
                    }else {
                        LorreRelLog.e("onGetProducts - _errorVo is null");
                    }
                }
            }
        });
    }

    /**
     * Fetches owned items of type "item" and pushes each through doPurchase. doPurchase drops
     * non-consumables. Errors are only logged, and the listener is never called from here.
     */
    private void getOwnedList() {
        LorreRelLog.v("getOwnedList");
        if(mIapHelper == null) {
            LorreRelLog.w("mIapHelper is null. ignored");
            return;
        }

        mIapHelper.getOwnedList("item", new OnGetOwnedListListener() {
            @Override
            public void onGetOwnedProducts(ErrorVo _errorVo, ArrayList<OwnedProductVo> _ownedList) {
                if((null == _errorVo) || (_errorVo.getErrorCode() != 0)) {
                    if(_errorVo != null) {
                        LorreRelLog.d("getOwnedList: IAP_ERROR code["+_errorVo.getErrorCode()+"], message["+_errorVo.getErrorString()+"]");
                    } else {
                        LorreRelLog.d("getOwnedList: IAP_ERROR error is null");
                    }
                    return;
                }
                if(_ownedList == null) return;

                OwnedProductVo product;
                PurchaseVo purchase;
                for(int i = 0; i < _ownedList.size(); i++) {
                    product = _ownedList.get(i);
                    // Null entries are skipped so that one bad entry does not stop the rest from
                    // being replayed.
                    if(null == product) continue;

                    LorreRelLog.v("retry Owned Products");
                    // Rebuilding a PurchaseVo from the owned item's JSON lets replayed items
                    // follow the same server-then-consume path as a new payment.
                    purchase = new PurchaseVo(product.getJsonString());
                    doPurchase(purchase);
                }
            }
        });
    }

    @Override
    public boolean isBilling() {
        // Always reports false.
        return false;
    }

    @Override
    public LorreRelPurchaseDetailList getDetails() {
        // Only warns; the method still goes on and returns detailList, which is empty before
        // inventory loads.
        if(!standby) LorreRelLog.w("galaxy store is not standby yet. return will null");

        try{
            if(inventory != null) {
                LorreRelLog.i("inventory - " + inventory.toString());
                // The cache check compares sizes only. For example, if inventory has 3 products
                // and detailList has 3, the old list is returned. If detailList is still empty, it
                // is cleared and refilled from the 3 products, with prices converted through
                // doubleValue().
                if(inventory.size() == detailList.size()) {
                    LorreRelLog.i("old detailList - " + detailList.toString());
                } else {
                    detailList.clear();

                    for(ProductVo item : inventory){
                        detailList.add(new LorreRelPurchaseDetailList.NChargeItem(item.getItemId(), item.getType(), item.getItemPriceString(), item.getItemPrice().doubleValue(), item.getCurrencyCode(), item.getItemName()));
                    }

                    LorreRelLog.i("new detailList - " + detailList.toString());
                }
            } else {
                LorreRelLog.w("inventory is null. maybe store is not initialized yet.");
            }
        } catch(Exception e) {
            LorreRelLog.e("getDetails error occurs", e);
        }

        return detailList;
    }

    @Override
    public void queryPurchases() {
        // Results are not returned here; each owned consumable goes through doPurchase and reaches
        // the listener asynchronously.
        getOwnedList();
    }

    @Override
    public void setPurchaseVoidedListener(@NonNull LorreRelPurchaseListener listener) {

    }

    @Override
    public void purchaseVoided(@NonNull String voidedId, @NonNull String productId) {

    }

    @Override
    public void purchase(@NonNull final String productId, @Nullable final String uniqueId, @Nullable final String serverId, @Nullable final String playerId, @Nullable final String etc) {
        if(!standby) {
            // Fails with code 5005 and a localized message when product details have not loaded
            // yet.
            if(listener != null) listener.onFailure(new LorreRelError(5005, LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.purchase_get_billinginfo)));

            LorreRelLog.w("galaxy store is not standby yet. ignore");
            return;
        }

        if(mIapHelper == null) {
            LorreRelLog.d("mIapHelper is not initialized");
            if(listener != null) listener.onFailure(new LorreRelError(5000,"mIapHelper is not initialized"));
            return;
        }

        // Before charging, looks for an unconsumed owned item with the same productId. The first
        // match is reprocessed instead of starting a second payment for that product.
        mIapHelper.getOwnedList("item", new OnGetOwnedListListener() {
            @Override
            public void onGetOwnedProducts(ErrorVo _errorVo, ArrayList<OwnedProductVo> _ownedList) {
                LorreRelLog.v("getOwnedList");
                if((_errorVo != null) && (_errorVo.getErrorCode() == 0)) {
                    if (_ownedList != null) {
                        LorreRelLog.i("onGetOwnedProducts: ");
                        OwnedProductVo ownedProduct;
                        boolean bFound = false;
                        for (int i = 0; i < _ownedList.size(); i++) {
                            ownedProduct = _ownedList.get(i);
                            if(!productId.equals(ownedProduct.getItemId())) continue;

                            LorreRelLog.d("found remained purchase! try to consume");
                            PurchaseVo purchase = new PurchaseVo(ownedProduct.getJsonString());
                            doPurchase(purchase);
                            bFound = true;
                            break;
                        }

                        // The loop breaks at the first match, so at most one leftover purchase is
                        // reprocessed per call.
                        if(bFound) return;
                        LorreRelLog.d("don't have remain purchase. try new flow.");

                        // uniqueId, serverId, playerId and etc are packed into the pass-through
                        // parameter. doPurchase and sendChargeInfo read them back from the store's
                        // PurchaseVo with the same builder.
                        String passThroughParam = new LorreRelPurchaseExtraBuilder(uniqueId, serverId, playerId, etc).build();
                        LorreRelLog.d("LorreRelPurchaseExtraBuilder built value - " + passThroughParam);
                        mIapHelper.startPayment(productId, passThroughParam, false, new OnPaymentListener() {
                            @Override
                            public void onPayment(ErrorVo _errorVo, PurchaseVo _purchaseVo) {
                                String msg;
                                if ((_errorVo != null) && (_errorVo.getErrorCode() == 0)) {
                                    try {
                                        if (_purchaseVo != null) {
                                            // Exceptions thrown inside doPurchase are caught below
                                            // and only logged, so the listener hears nothing in
                                            // that case.
                                            doPurchase(_purchaseVo);
                                        } else {
                                            msg = "_purchaseVo: null";
                                            LorreRelLog.e(msg);

                                            if(listener != null) listener.onFailure(new LorreRelError(5000, msg));
                                            return;
                                        }
                                    } catch (Exception e) {
                                        LorreRelLog.e("onPayment: Exception ", e);
                                    }
                                } else {
                                    if (_errorVo != null) {
                                        msg = "Payment Fail. code (" + _errorVo.getErrorCode() + "), message (" + _errorVo.getErrorString() + ")";
                                        // Error code 1 is reported as onCancel and not logged as
                                        // an error. Every other error code becomes a 5000 failure
                                        // that carries the store's code and message.
                                        if (_errorVo.getErrorCode() == 1) {
                                            if (listener != null) listener.onCancel();
                                            return;
                                        }
                                    } else {
                                        msg = "Payment Fail. error is null";
                                    }

                                    LorreRelLog.e(msg);

                                    if(listener != null) listener.onFailure(new LorreRelError(5000, msg));
                                }
                            }
                        });
                    } else {
                        // An ownedList that is null despite a success code is treated as a
                        // failure, and no payment is started.
                        String msg = "_ownedList is null. something wrong!";
                        LorreRelLog.e(msg);
                        if(listener != null) listener.onFailure(new LorreRelError(5000, msg));
                    }
                } else {
                    String msg;
                    if (_errorVo != null) {
                        // Failure to read the owned list stops the purchase before payment and
                        // reports 5000.
                        msg = "OwnedList Fail. code (" + _errorVo.getErrorCode() + "), message (" + _errorVo.getErrorString() + ")";
                    } else {
                        msg = "OwnedList Fail. error is null";
                    }
                    LorreRelLog.e(msg);
                    if(listener != null) listener.onFailure(new LorreRelError(5000, msg));
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onDestroy() {

    }

    /**
     * Sends the purchase to the LorreRel server and consumes it in the store only after the server
     * answers. Non-consumable purchases are ignored without notifying the listener.
     */
    private void doPurchase(final PurchaseVo purchase){
        if(purchase == null) {
            LorreRelLog.e("purchase is null. something wrong.");
            return;
        }

        LorreRelLog.d("purchase - " + purchase.dump());
        // Non-consumable purchases end here with only a warning, so the caller's listener gets no
        // result for them.
        if(!purchase.getIsConsumable()) {
            LorreRelLog.w("purchase is not consumable! - " + purchase.dump());
            return;
        }

        // Currency and price come from the store's purchase record, not from the cached inventory.
        final String currency = purchase.getCurrencyCode();
        final double price = purchase.getItemPrice();
        // Parses the pass-through string back into its parts; toJSONString() below sends them to
        // the server as JSON.
        LorreRelPurchaseExtraBuilder builder = new LorreRelPurchaseExtraBuilder(purchase.getPassThroughParam());
        LorreRelLog.d("getUniqueId : " + builder.getUniqueId());
        LorreRelLog.d("getServerId : " + builder.getServerId());
        LorreRelLog.d("getPlayerId : " + builder.getPlayerId());
        LorreRelLog.d("getEtc: " + builder.getEtc());

        // The server call goes first, and the item is consumed only in onSuccess. If the server
        // rejects the purchase, the item stays owned and is picked up again by getOwnedList or by
        // purchase's leftover check.
        LorreRel.getInstance().doPurchase(LorreRelPaymentType.GALAXY, builder.getUniqueId(), "", purchase.getItemId(),
                purchase.getJsonString(), "", currency, price, builder.toJSONString(),
                new LorreRelListener<String>() {
                    @Override
                    public void onSuccess(String data) {
                        doConsume(purchase);
                    }

                    @Override
                    public void onFailure(LorreRelError error) {
                        // 405 is the only server error that still leads to consuming the item. Any
                        // other error goes to the listener and leaves the purchase unconsumed.
                        if(error.getCode() == 405) {
                            LorreRelLog.w("provide item was failed in server. Consume the purchase in client because of processing it in server.");

                            //sendChargeInfo에서 실패로 알리기 위해 상태값 저장
                            createPurchase405Error = new LorreRelError(error.getCode(), error.getMessage());

                            //그리고, 서버에서 처리하기로 한 부분이니까 클라측에서 처리한 아이템을 소모시킴.
                            doConsume(purchase);
                            return;
                        }

                        // Non-405 server errors are passed to the listener unchanged.
                        if (listener != null) listener.onFailure(error);
                    }
                });
    }

    /**
     * Consumes one purchase by its purchase id. For each consume entry with status "0" it calls
     * sendChargeInfo; other statuses and store errors become 5000 failures.
     */
    private void doConsume(final PurchaseVo purchase) {
        LorreRelLog.d("doConsume");

        // A missing helper is reported as a failure here, while a null purchase is only logged.
        if(mIapHelper == null) {
            LorreRelLog.d("mIapHelper is not initialized");
            if(listener != null) listener.onFailure(new LorreRelError(5000,"mIapHelper is not initialized"));
            return;
        }

        if(purchase == null) {
            LorreRelLog.e("purchase is null");
            return;
        }

        // Non-consumables normally never reach this point, because doPurchase returns early for
        // them; this check repeats that rule.
        if(purchase.getIsConsumable()) {
            mIapHelper.consumePurchasedItems(purchase.getPurchaseId(), new OnConsumePurchasedItemsListener() {
                @Override
                public void onConsumePurchasedItems(ErrorVo _errorVO, ArrayList<ConsumeVo> _consumeList) {
                    String msg;
                    if ((_errorVO != null) && (_errorVO.getErrorCode() == 0)) {
                        try {
                            ConsumeVo consumeVo;
                            if (_consumeList != null) {
                                for (int i = 0; i < _consumeList.size(); i++) {
                                    consumeVo = _consumeList.get(i);
                                    // Each entry in the consume list is judged on its own, so a
                                    // list with several entries can produce both successes and
                                    // failures.
                                    if (consumeVo.getStatusCode().equals(CONSUME_STATUS_SUCCESS)) {
                                        // With no listener to report to, the user is told about
                                        // the reconsumed item through a dialog instead.
                                        // sendChargeInfo then returns early because listener is
                                        // null.
                                        if(listener==null && activity != null){
                                            // The dialog is posted to the UI thread because
                                            // Android views must be created and shown there.
                                            activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    try {
                                                        AlertDialog.Builder bld = new AlertDialog.Builder(activity);
                                                        bld.setMessage(LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.purchase_reconsume))
                                                                .setPositiveButton(LorreRelUtils.getStringByRes(LorreRel.getInstance().getApplicationContext(), R.string.common_ok), new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        dialog.dismiss();
                                                                    }
                                                                }).create().show();
                                                    } catch (Exception e) {
                                                        LorreRelLog.e("", e);
                                                    }
                                                }
                                            });
                                        }
                                        // Runs after a successful consume, so the listener is told
                                        // about the purchase only once the store no longer lists
                                        // it as owned.
                                        sendChargeInfo(purchase);
                                    } else {
                                        msg = "Consume Fail. statuscode - " + consumeVo.getStatusCode();
                                        LorreRelLog.e(msg);
                                        if(listener != null) listener.onFailure(new LorreRelError(5000, "consume fail! statuscode - " + consumeVo.getStatusCode()));
                                    }
                                }
                            } else {
                                msg = "_consumeList is null. something wrong!";
                                LorreRelLog.e(msg);
                                if(listener != null) listener.onFailure(new LorreRelError(5000, msg));
                            }
                        } catch (Exception e) {
                            LorreRelLog.e("onConsumePurchasedItems: Exception ", e);
                        }
                    } else {
                        if (_errorVO != null) {
                            msg = "Consume Fail. code (" + _errorVO.getErrorCode() + "), message (" + _errorVO.getErrorString() + ")";
                        } else {
                            msg = "Consume Fail. error is null";
                        }
                        LorreRelLog.e(msg);
                        if(listener != null) listener.onFailure(new LorreRelError(5000, msg));
                    }
                }
            });
        } else {
            // Reached only when a non-consumable gets past doPurchase; nothing is reported.
            LorreRelLog.i("only support consume now. ignored.");
        }
    }

    private void sendChargeInfo(PurchaseVo purchase) {
        LorreRelLog.d("sendChargeInfo");
        if(purchase == null) {
            LorreRelLog.e("purchase is null");
            return;
        }

        // When there is no listener, the method returns before createPurchase405Error is read, so
        // a stored 405 error is left in place.
        if (listener == null) {
            return;
        }

        String currency = purchase.getCurrencyCode();
        String name = purchase.getItemName();
        double price = purchase.getItemPrice();
        LorreRelPurchaseExtraBuilder builder = new LorreRelPurchaseExtraBuilder(purchase.getPassThroughParam());

        // The purchase's JSON is passed along with the uniqueId recovered from the pass-through
        // parameter; the middle argument is always an empty string here.
        LorreRelPurchaseInfo chargeInfo = new LorreRelPurchaseInfo(
                builder.getUniqueId(), "", purchase.getJsonString());

        // The store's payment id becomes the order id reported to the listener.
        chargeInfo.setOrderId(purchase.getPaymentId());
        chargeInfo.setCurrency(currency);
        chargeInfo.setProductName(name);
        // The price is turned into text by string concatenation, so 1.99 becomes "1.99" and 1000
        // becomes "1000.0".
        chargeInfo.setPrice(price + "");
        chargeInfo.setProductId(purchase.getItemId());

        chargeInfo.setServerId(builder.getServerId());
        chargeInfo.setPlayerId(builder.getPlayerId());
        chargeInfo.setEtc(builder.getEtc());

        LorreRelLog.v(chargeInfo.toString());

        // A pending 405 error is reported once, then cleared so the next purchase can succeed.
        // Because there is one shared field, overlapping purchases share this single slot.
        if(createPurchase405Error != null){
            this.listener.onFailure(createPurchase405Error);
            createPurchase405Error = null;
        }else{
            this.listener.onSuccess(chargeInfo);
        }
    }
}
