package com.dravaza.q_commerce_android

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * The maintenance screen: shows the message it is given in the extra "message".
 */
class MaintainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maintain)
        findViewById<TextView>(R.id.txt_message).text = intent.getStringExtra("message") ?: ""
    }
}
