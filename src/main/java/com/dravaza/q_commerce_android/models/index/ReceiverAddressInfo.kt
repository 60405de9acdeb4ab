/*
 * Carries one receiver address as immutable values: name parts, contact details, delivery details,
 * default store and timestamps, all strings except two flags.
 */
package com.dravaza.q_commerce_android.models.index

/**
 * Only isDefault and deliveryIsElevator are Boolean; every other field is a non-null String, so
 * creationDate and lastModified stay as text, and AddressUuid keeps its capitalized name.
 */
data class ReceiverAddressInfo(
    val isDefault: Boolean,
    val deliveryPoint: String,
    val floor: String,
    val defaultStoreId: String,
    val firstName: String,
    val defaultStoreName: String,
    val companyName: String,
    val deliveryIsElevator:Boolean,
    val creationDate: String,
    val salutation: String,
    val adjustedAddress: String,
    val lastName: String,
    val tbGoogleSwitch: String,
    val fullName: String,
    val deliveryPointValue: String,
    val tag: String,
    val addressId: String,
    val secondName: String,
    val lastModified: String,
    val jobTitle: String,
    val phone: String,
    val deliveryNote: String,
    val address: String,
    val AddressUuid: String,
)
