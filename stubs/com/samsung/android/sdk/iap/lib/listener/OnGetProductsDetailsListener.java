// Stand-in for Samsung In-App Purchase library (not served): OnGetProductsDetailsListener, answers the products.
package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import java.util.ArrayList;

public interface OnGetProductsDetailsListener {

    void onGetProducts(ErrorVo _errorVo, ArrayList<ProductVo> _productList);
}
