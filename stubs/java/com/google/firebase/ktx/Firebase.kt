/*
 * Stand-in for Firebase's KTX entry point (com.google.firebase.ktx.Firebase; Firebase is not
 * served): the receiver of the analytics and dynamicLinks extensions.
 */
package com.google.firebase.ktx

object Firebase
