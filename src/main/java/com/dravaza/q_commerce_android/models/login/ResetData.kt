/*
 * Empty class with no members, serving as ResetModel's data type.
 */
package com.dravaza.q_commerce_android.models.login

class ResetData
