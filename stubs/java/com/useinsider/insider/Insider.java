/*
 * Stand-in for the Insider SDK (not served): it keeps the current user and logs each event under
 * the tag "Insider".
 */
package com.useinsider.insider;

import android.util.Log;

import java.util.Arrays;

/**
 * Each tracking call only writes to the Android log; the Insider SDK sends these events to its
 * servers, which this stub never does.
 */
public enum Insider {
    Instance;

    static final String TAG = "Insider";

    private final InsiderUser currentUser = new InsiderUser();

    public InsiderUser getCurrentUser() {
        return currentUser;
    }

    public InsiderEvent tagEvent(String name) {
        return new InsiderEvent(name);
    }

    public InsiderProduct createNewProduct(String productId, String name, String[] taxonomy,
                                           String imageUrl, double price, String currency) {
        return new InsiderProduct(productId, name, taxonomy, imageUrl, price, currency);
    }

    public void visitHomePage() {
        log("visitHomePage");
    }

    public void visitProductDetailPage(InsiderProduct product) {
        log("visitProductDetailPage " + product);
    }

    public void visitListingPage(String[] taxonomy) {
        log("visitListingPage " + Arrays.toString(taxonomy));
    }

    public void visitCartPage(InsiderProduct[] products) {
        log("visitCartPage " + Arrays.toString(products));
    }

    public void itemAddedToCart(InsiderProduct product) {
        log("itemAddedToCart " + product);
    }

    public void itemRemovedFromCart(String productId) {
        log("itemRemovedFromCart " + productId);
    }

    public void cartCleared() {
        log("cartCleared");
    }

    public void itemPurchased(String orderId, InsiderProduct product) {
        log("itemPurchased " + orderId + " " + product);
    }

    public void signUpConfirmation() {
        log("signUpConfirmation");
    }

    static void log(String event) {
        Log.i(TAG, event);
    }
}
