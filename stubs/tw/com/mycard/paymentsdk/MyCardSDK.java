// Stand-in for the MyCard payment SDK (not served): MyCardSDK, which starts the payment activity for a result.
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.content.Intent;

/**
 * The payment activity answers in the caller's onActivityResult with REQUEST_CODE. A paid
 * answer is RESULT_OK with the result JSON in the extra EXTRA_PAY_RESULT:
 * {"returnCode": "1", "payResult": "3", "myCardTradeNO", "amount", "currency", "returnMsg"}.
 * This stand-in never pays: its activity finishes with RESULT_CANCELED.
 */
public class MyCardSDK {
    public static final int REQUEST_CODE = 9999;
    public static final String EXTRA_SANDBOX = "sandbox";
    public static final String EXTRA_AUTH_CODE = "authCode";
    public static final String EXTRA_PAY_RESULT = "payResult";

    private final Activity activity;

    public MyCardSDK(Activity activity) {
        this.activity = activity;
    }

    public void startPayActivityForResult(boolean sandbox, String authCode) {
        Intent intent = new Intent(activity, MyCardPaymentActivity.class);
        intent.putExtra(EXTRA_SANDBOX, sandbox);
        intent.putExtra(EXTRA_AUTH_CODE, authCode);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
