/*
 * Stand-in for Firebase's entry point (com.google.firebase.Firebase; Firebase is not served): the
 * receiver of the remoteConfig extension.
 */
package com.google.firebase

object Firebase
