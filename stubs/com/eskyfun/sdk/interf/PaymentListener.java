// Stand-in for the Eskyfun channel SDK (sign-in, billing, chat filter), which this machine lacks.
package com.eskyfun.sdk.interf;

/**
 * Told how a payment goes.
 */
public interface PaymentListener {
    void setupHelperFailed(String error);

    void paymentStart(String productId);

    void paymentFailed(String error);

    void paymentSuccess(String transactionId);

    void otherPaymentFinish();
}
