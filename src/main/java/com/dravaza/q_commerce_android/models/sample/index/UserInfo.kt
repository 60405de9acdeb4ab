/*
 * Holds a user's FrequentlyPurchasedList as its only, mutable field.
 */
package com.dravaza.q_commerce_android.models.sample.index

data class UserInfo(
    var frequentlyPurchasedList: FrequentlyPurchasedList
)
