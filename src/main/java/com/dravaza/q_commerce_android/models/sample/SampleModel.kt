/*
 * Pairs a list of strings with an integer status, both compared by value in equals.
 */
package com.dravaza.q_commerce_android.models.sample

data class SampleModel (val data : List<String>, val status: Int)
