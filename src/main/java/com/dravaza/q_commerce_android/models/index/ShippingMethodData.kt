/*
 * Declares a class with no properties, so its instances compare by identity.
 */
package com.dravaza.q_commerce_android.models.index

class ShippingMethodData {

}
