/*
 * Listener for summary and invoice clicks, each passing a URL.
 */
package com.tallerex.mobile.interfaces;

public interface BillingInterface {
    void onSummaryClicked(String url);

    void onInvoiceClicked(String url);
}
