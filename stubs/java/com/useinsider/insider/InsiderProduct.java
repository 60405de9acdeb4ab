/*
 * Stand-in for the Insider SDK's product (not served).
 */
package com.useinsider.insider;

import java.util.Arrays;

public class InsiderProduct {
    private final String productId;
    private final String name;
    private final String[] taxonomy;
    private final String imageUrl;
    private final double price;
    private final String currency;
    private int quantity;

    InsiderProduct(String productId, String name, String[] taxonomy, String imageUrl, double price, String currency) {
        this.productId = productId;
        this.name = name;
        this.taxonomy = taxonomy;
        this.imageUrl = imageUrl;
        this.price = price;
        this.currency = currency;
    }

    public InsiderProduct setQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    @Override
    public String toString() {
        return "{id=" + productId + ", name=" + name + ", taxonomy=" + Arrays.toString(taxonomy) + ", image=" + imageUrl
                + ", price=" + price + ", currency=" + currency + ", quantity=" + quantity + "}";
    }
}
