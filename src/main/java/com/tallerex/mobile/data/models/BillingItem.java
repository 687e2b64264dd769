/*
 * Carries one billing row as plain strings through setters and getters. Nothing is parsed or
 * checked, so a caller that needs a real date or number has to convert the text itself. A field
 * that was never set reads back as null.
 */
package com.tallerex.mobile.data.models;

/**
 * One AccountBillingHistory entry, filled by hand from the JSON. Every value is the server's text;
 * Date is MM/dd/yyyy.
 */
public class BillingItem {

    private String currency;
    private String date;
    private String invoiceURL;
    private String orderSummaryId;
    private String packageDescription;
    /**
     * The amount stays the server's text, so decimals and currency formatting are left to whoever
     * shows it.
     */
    private String paymentAmount;
    private String paymentType;

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getInvoiceURL() {
        return invoiceURL;
    }

    public void setInvoiceURL(String invoiceURL) {
        this.invoiceURL = invoiceURL;
    }

    public String getOrderSummaryId() {
        return orderSummaryId;
    }

    public void setOrderSummaryId(String orderSummaryId) {
        this.orderSummaryId = orderSummaryId;
    }

    public void setPackageDescription(String packageDescription) {
        this.packageDescription = packageDescription;
    }

    public String getPaymentAmount() {
        return paymentAmount;
    }

    public void setPaymentAmount(String paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }
}
