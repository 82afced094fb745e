// Stand-in for the MyCard payment SDK (not served): its payment activity, which never pays.
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shown for real, it finishes at once as if the user left the payment page.
 */
public class MyCardPaymentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
