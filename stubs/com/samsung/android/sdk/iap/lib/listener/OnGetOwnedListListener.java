// Stand-in for Samsung In-App Purchase library (not served): OnGetOwnedListListener, answers the owned items.
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;

import java.util.ArrayList;

public interface OnGetOwnedListListener {

    void onGetOwnedProducts(ErrorVo _errorVo, ArrayList<OwnedProductVo> _ownedList);
}
