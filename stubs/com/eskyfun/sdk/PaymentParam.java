// Stand-in for the Eskyfun channel SDK (sign-in, billing, chat filter), which this machine lacks.
package com.eskyfun.sdk;

/**
 * One purchase as EskyfunSDK.paymentDefault takes it.
 */
public class PaymentParam {
    final String productId;
    final String price;
    final String currency;
    final String extra;

    public PaymentParam(String productId, String price, String currency, String extra) {
        this.productId = productId;
        this.price = price;
        this.currency = currency;
        this.extra = extra;
    }
}
