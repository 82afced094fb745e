package io.lorrerel.common;

/**
 * A log line that also goes to the server (SendLog) once LorreRel is set up.
 */
public class LorreRelSendLog {

    /**
     * Fire and forget: the server's answer is not awaited and nothing here throws to the caller.
     */
    public static void custom(String tag, String msg) {
        LorreRelLog.i("[" + tag + "] " + msg);

        try {
            LorreRelGraphQLRequest request = LorreRel.getInstance().getGraphQLRequest();
            if (request != null) {
                request.sendLog(tag, msg);
            }
        } catch (Exception e) {
            LorreRelLog.e("sendLog failed", e);
        }
    }
}
