/*
 * Shows text from SampleViewModel through LiveData, lets a button push a fixed string into the
 * view model, and asks the view model to fetch data on each onStart.
 */
package com.dravaza.q_commerce_android.views.sample

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.viewmodels.sample.SampleViewModel

class SampleActivity : AppCompatActivity() {

    lateinit var testBtn: Button
    lateinit var showText: TextView
    var sampleViewModel: SampleViewModel? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_sample)
        showText = findViewById(R.id.showText)
        sampleViewModel = ViewModelProvider(this).get(SampleViewModel::class.java)
        // The observer is tied to this activity's lifecycle, so LiveData delivers values only
        // while the activity is started and removes the observer on destroy.
        sampleViewModel?.showTextLiveData?.observe(this) {
            showText.text = it
        }
        testBtn = findViewById(R.id.testBtn)
        testBtn.setOnClickListener {
            sampleViewModel?.updateShowText("測試一下更新")
        }
    }

    override fun onStart() {
        super.onStart()
        // This runs on every onStart, so each return to the activity requests the data again.
        sampleViewModel?.fetchData()
    }
}
