/*
 * Exposes device connectivity as LiveData<Boolean>. When the first observer becomes active, it
 * posts the current state and registers a default-network callback that posts true on onAvailable
 * and false on onLost. When the last observer leaves, that callback is unregistered. The callback
 * is kept in networkCallback so onInactive removes the same instance that onActive registered.
 */
package com.dravaza.q_commerce_android.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest

import androidx.lifecycle.LiveData

class NetworkConnection (private val context: Context): LiveData<Boolean>() {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onActive() {
        super.onActive()
        // Posts the present state at once, so a new observer gets a value even when no network is
        // up and onAvailable never fires.
        updateConnection()
        connectivityManager.registerDefaultNetworkCallback(connectivityManagerCallback())
    }

    override fun onInactive() {
        super.onInactive()
        // Unregister the callback that was registered in onActive
        networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
    }

    private fun lollipopNetWorkRequest(){
        val request = NetworkRequest.Builder().apply {
            addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        }.build()

        connectivityManager.registerNetworkCallback(request, connectivityManagerCallback())
    }

    private val networkReceiver = object : BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            updateConnection()
        }
    }

    private fun connectivityManagerCallback() : ConnectivityManager.NetworkCallback {
        // Each call builds a new callback and stores it, replacing any earlier one, and onInactive
        // unregisters whatever is stored. postValue is used because these callbacks arrive off the
        // main thread.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                super.onLost(network)
                postValue(false)
            }

            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                postValue(true)
            }
        }
        return networkCallback as ConnectivityManager.NetworkCallback
    }

    private fun updateConnection(){
        val activeNetwork : NetworkInfo ?= connectivityManager.activeNetworkInfo
        // A null activeNetworkInfo (no network) or a disconnected one posts false.
        postValue(activeNetwork?.isConnected == true)
    }
}
