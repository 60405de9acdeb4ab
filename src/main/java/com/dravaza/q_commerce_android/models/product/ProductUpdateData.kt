/*
 * Declares a class with no fields; as a plain class, two instances are equal only if identical.
 */
package com.dravaza.q_commerce_android.models.product

class ProductUpdateData {
}
