package io.lorrerel.common;

/**
 * Result of a purchase: onSuccess with a LorreRelPurchaseInfo, onFailure, or onCancel when the
 * user closed the store's payment.
 */
public interface LorreRelPurchaseListener<T> {
    void onSuccess(T data);

    void onFailure(LorreRelError error);

    void onCancel();
}
