// Stand-in for Samsung In-App Purchase library (not served): OnPaymentListener, answers a payment.
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

public interface OnPaymentListener {

    void onPayment(ErrorVo _errorVo, PurchaseVo _purchaseVo);
}
