/*
 * Empty class with no members, serving as OTPAuthModel's data type.
 */
package com.dravaza.q_commerce_android.models.login

class OTPAuthData
