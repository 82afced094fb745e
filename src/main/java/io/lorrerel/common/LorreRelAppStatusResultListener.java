package io.lorrerel.common;

/**
 * Result of checkAppStatus. onMainternance keeps the spelling its callers use.
 */
public interface LorreRelAppStatusResultListener {
    void onSuccess();

    void onFailure(LorreRelError error);

    void onNeedUpdate(LorreRelAppStatus status);

    void onMainternance(LorreRelAppStatus status);
}
