/*
 * Holds one saved address as immutable fields: the address text, the recipient's name and contact
 * details, delivery details, the default store and status flags.
 */
package com.dravaza.q_commerce_android.models.index

/**
 * Every property is a non-null val, so equals and hashCode compare all twenty-four fields.
 */
data class AddressInfo(
    val address: String,
    val addressId: String,
    val adjustedAddress: String,
    val companyName: String,
    val creationDate: String,
    val defaultStoreId: String,
    val defaultStoreName: String,
    val deliveryIsElevator: Boolean,
    val deliveryNote: String,
    val deliveryPoint: String,
    val deliveryPointValue: Int,
    val firstName: String,
    val floor: String,
    val fullName: String,
    val isDefault: Boolean,
    val jobTitle: String,
    val lastModified: String,
    val lastName: String,
    val phone: String,
    val salutation: String,
    val secondName: String,
    val tag: String,
    val tbGoogleSwitch: String,
    val AddressUuid: String
)
