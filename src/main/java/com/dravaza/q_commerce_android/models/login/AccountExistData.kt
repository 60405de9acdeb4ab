/*
 * Declares a class with no fields or members, used as AccountExistModel's data.
 */
package com.dravaza.q_commerce_android.models.login

class AccountExistData {
}
