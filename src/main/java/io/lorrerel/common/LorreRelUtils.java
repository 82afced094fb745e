package io.lorrerel.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LorreRelUtils {

    public static boolean isConnectivity(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getStringByRes(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    public static void checkNotNull(Object object) {
        if (object == null) {
            throw new NullPointerException("argument must not be null");
        }
    }

    /**
     * Calls marked @UiThread use this to fail fast when made from another thread.
     */
    public static void runningOnUiThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("This api must be called on the main (UI) thread.");
        }
    }

    /**
     * A server global id is Base64 of "Type:raw"; this answers the raw part. Anything that does not
     * decode to that shape (for example a raw id already) is answered unchanged.
     */
    public static String getGraphQLId(String globalId) {
        try {
            String decoded = new String(Base64.decode(globalId, Base64.DEFAULT), StandardCharsets.UTF_8);
            int index = decoded.indexOf(':');
            if (index > 0 && decoded.substring(0, index).matches("[A-Za-z]+")) {
                return decoded.substring(index + 1);
            }
        } catch (IllegalArgumentException e) {
            LorreRelLog.d("not a global id - " + globalId);
        }
        return globalId;
    }

    /**
     * SHA-256 of the parts joined without separator, as lowercase hex.
     */
    public static String getSHA256(String... parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            joined.append(part);
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(joined.toString().getBytes(StandardCharsets.UTF_8));

            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // every Java runtime has SHA-256
            throw new IllegalStateException(e);
        }
    }

    public static boolean hasClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
