// Stand-in for Samsung In-App Purchase library (not served): ConsumeVo, the result of consuming one purchase ("0" = consumed).
package com.samsung.android.sdk.iap.lib.vo;

public class ConsumeVo {
    private final String statusCode;

    public ConsumeVo(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusCode() {
        return statusCode;
    }
}
