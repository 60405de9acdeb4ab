/*
 * Shows a screen with two actions. One opens MainContainerActivity, and the other broadcasts a
 * closeApp request to this app's receivers. Both then finish this screen.
 */
package com.dravaza.q_commerce_android

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.dravaza.q_commerce_android.views.MainContainerActivity

class networkactivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_networkactivity)

        val btn_setting = findViewById<FrameLayout>(R.id.frame_next)
        val btn_close = findViewById<FrameLayout>(R.id.frame_close)

        btn_setting.setOnClickListener {
            startActivity(Intent(this, MainContainerActivity::class.java))
            // Finishing here removes this screen, so going back from MainContainerActivity does
            // not return to it.
            this.finish()
        }

        btn_close.setOnClickListener {
            val intent = Intent()
            // The receiver recognises the request by this action string together with the "method"
            // extra.
            intent.setAction("com.qcommerce.index.broadcast")
            val bundle= Bundle()
            bundle.putString("method", "closeApp")
            intent.putExtras(bundle)
            // setPackage limits delivery to receivers in this app, where the home page handles
            // "closeApp".
            intent.setPackage(packageName)
            sendBroadcast(intent)
            this.finish()
        }
    }
}
