// Stand-in for Samsung In-App Purchase library (not served): OnConsumePurchasedItemsListener, answers the consumption results.
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;

import java.util.ArrayList;

public interface OnConsumePurchasedItemsListener {

    void onConsumePurchasedItems(ErrorVo _errorVo, ArrayList<ConsumeVo> _consumeList);
}
