/*
 * Groups the Android and iOS version settings into one object.
 */
package com.dravaza.q_commerce_android.models.system

data class CheckAppVersionData(
    val android: Android,
    val ios: Ios
)
