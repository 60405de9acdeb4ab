/*
 * Holds one shared location helper for whichever activity asked last, checks the GPS provider and
 * location permissions, and reports fixes and outcomes through a LocationUpdateCallback.
 * startGetLocation is the entry point: with GPS off it reports denied; without permission it asks
 * the activity; otherwise it starts updates and reports permissionGranted. The activity must pass
 * its permission results to resultPermission with the same request code to finish a request.
 * Network and GPS updates share one listener, which stores the latest fix and forwards it. A
 * lifecycle observer stops updates and drops the activity when that activity is destroyed.
 */
package com.dravaza.q_commerce_android.utils.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class GHWLocationHandle {

    private var act : AppCompatActivity? = null
    private var locationManager: LocationManager?= null
    /**
     * Request code that resultPermission matches to know a result belongs to this helper's
     * permission request.
     */
    private var PERMISSION_ID = 429941
    private var callback: LocationUpdateCallback? = null
    private var location: Location? = null
    /**
     * Set once a denial is reported to a callback, and cleared again when a fix is delivered.
     * While set, requestPermission does not ask again.
     */
    private var isDenied:Boolean = false

    constructor(){

    }

    companion object{
        private var instance: GHWLocationHandle? = null
        /**
         * The latest activity passed is kept, so permission requests go to the live one. It is
         * let go when it is destroyed.
         */
        fun getInstance(activity : AppCompatActivity): GHWLocationHandle{
            if(instance == null){
                synchronized(GHWLocationHandle::class) {
                    if (instance == null) {
                        instance = GHWLocationHandle(activity)
                    }
                }
            }
            if(instance!!.act != activity){
                instance!!.act = activity
            }
            // Adding an observer that a lifecycle already holds does nothing more, so repeated
            // getInstance calls from one activity register it just once.
            activity.lifecycle.addObserver(instance!!.activityObserver)
            return instance!!
        }
    }

    constructor(act : AppCompatActivity) : this() {
        this.act = act
    }

    interface LocationUpdateCallback {
        fun updated(location: Location?)
        fun denied()
        fun permissionGranted()
    }

    /*
    Check Permission
     */

    fun startGetLocation( cb:LocationUpdateCallback?){

        // The callback is replaced on every call, so only the latest caller gets fixes, including
        // those from updates started earlier.
        callback = cb

        if(!checkGPSIsOpen()){
            if(callback!=null) {
                callback!!.denied()
            }
        } else {
            if(!checkPermission()){
                // Once isDenied is set, requestPermission returns without asking, and no callback
                // fires on this path.
                requestPermission();
            } else {
                // getLocation can call updated with the last known GPS fix before
                // permissionGranted is called.
                getLocation()
                if(callback!=null) {
                    callback!!.permissionGranted()
                }
            }
        }
    }

    fun checkPermission(): Boolean {
        if (act==null) return false
        // Returns false only when both coarse and fine are missing; either permission alone counts
        // as granted.
        if (ActivityCompat.checkSelfPermission(act!!,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                act!!,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        return true
    }

    fun checkGPSIsOpen(): Boolean {
        if(act==null) return false
        // The manager fetched here is kept in the field that getLocation and the destroy observer
        // also use.
        locationManager = act!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        return if (locationManager != null) {
            locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } else false
    }

    @SuppressLint("MissingPermission")
    private fun getLocation(){
        if(act==null) return
        locationManager =  act!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        try {
            // Both providers report to the same listener with no minimum interval and a minimum
            // move of 50 metres, so fixes from either can arrive in any order.
            locationManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 50f, locationListener)
            locationManager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 50f, locationListener)
            // Only the GPS provider's last known fix is used to give the callback an immediate
            // value.
            val localGpsLocation =  locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (localGpsLocation != null) {
                location = localGpsLocation
                if(callback!=null) {
                    isDenied = false
                    callback!!.updated(localGpsLocation)
                }
            }
        } catch (ex:SecurityException){
            Log.d("LOCATION_DEBUG", "Security Exception, no location available")
        }
    }

    private fun requestPermission(){
        if(act==null) return
        if(isDenied) return
        var permissions = mutableListOf<String>()
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        act!!.requestPermissions(permissions.toTypedArray(), PERMISSION_ID)
    }

    fun resultPermission(requestCode:Int,permissions: Array<out String?>,grantResults: IntArray){
        if (requestCode == PERMISSION_ID) {
            // Only the first result is checked, which is coarse by the order requestPermission
            // uses. For example, results [GRANTED, DENIED] for coarse and fine still count as
            // granted.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLocation()
                if(callback!=null) {
                    callback!!.permissionGranted()
                }
            } else {
                if(callback!=null) {
                    // With no callback set, the denial is not recorded, so a later request can
                    // still ask again.
                    isDenied = true
                    callback!!.denied()
                }
            }
        }
    }

    /*
    Listener
     */

    /**
     * When the kept activity is destroyed, its location updates stop and the activity is let go.
     */
    private val activityObserver = object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            // If a newer activity has replaced the kept one, destroying the older activity leaves
            // updates running for the newer one.
            if (owner != act) return
            // One removeUpdates call stops both providers because they share this listener.
            locationManager?.removeUpdates(locationListener)
            act = null
        }
    }

    private val locationListener: LocationListener = object : LocationListener {
        override fun onLocationChanged(l: Location) {
            // The fix is stored even when no callback is set.
            location = l
            Log.d("LOCATION_DEBUG", "${l.longitude}:${l.latitude}")
            if (callback != null) {
                isDenied = false
                callback!!.updated(location)
            }
        }

        override fun onProviderDisabled(provider: String) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
    }



}
