/*
 * Shows a web page inside an InappWebActivity, with pinch zoom and a close button that finishes
 * the host activity. The host must call setOpenUrl and setContentAssetId before the view is
 * created, since onViewCreated reads both only once. The URL loads first. When an asset id is
 * present, the fragment turns on the activity's progress indicator, fetches the member content
 * asset through ApiService, and then either loads the returned content or shows the response
 * reason in an alert.
 */
package com.dravaza.q_commerce_android.views.inappweb

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.dravaza.q_commerce_android.R
import com.dravaza.q_commerce_android.models.member.MemberContentAssetModel
import com.dravaza.q_commerce_android.network.ApiService
import com.dravaza.q_commerce_android.views.WebViewFragment
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InappWebFragment: WebViewFragment() {

    protected val TAG = "ALVIN"

    lateinit var closeButton: ImageButton
    private var openUrl: String? = null
    private var contentassetId: String? = null
    /**
     * Lazy, so the cast to InappWebActivity runs only on first use, which comes after the activity
     * type check in onViewCreated.
     */
    private val qCommerceApi by lazy { ApiService(activity as InappWebActivity) }

    fun setOpenUrl(url: String?) {
        openUrl = url
    }

    fun setContentAssetId(contentassetId: String?) {
        this.contentassetId = contentassetId
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Enables pinch zoom while hiding the on-screen zoom buttons.
        this.mWebVw?.settings?.setSupportZoom(true)
        this.mWebVw?.settings?.builtInZoomControls = true
        this.mWebVw?.settings?.displayZoomControls = false
        closeButton = view.findViewById(R.id.btn_close)
        closeButton.setOnClickListener {
            activity?.finish()
        }
        // A null URL is passed on as an empty string.
        loadPageUrl(openUrl ?: "")
        // A null or empty id skips the request, leaving only the URL load.
        if (!contentassetId.isNullOrEmpty()) {
            if (activity is InappWebActivity) {
                (activity as? InappWebActivity)?.apply {
                    progressOn(true)
                }
                qCommerceApi.memberContentAssetAPI(contentassetId!!).enqueue(object: Callback<MemberContentAssetModel> {
                    override fun onResponse(
                        call: Call<MemberContentAssetModel>,
                        response: Response<MemberContentAssetModel>
                    ) {
                        // When the body is null, the elvis branch only turns off the progress
                        // indicator and shows no alert.
                        response.body()?.also { model ->
                            if (activity is InappWebActivity) {
                                (activity as? InappWebActivity)?.apply {
                                    progressOff()
                                        // Any code other than "200", for example "500", shows the
                                        // server's reason instead of loading the content.
                                        if (model.code != "200") {
                                            customAlertOn(model.reason, false, null, null)
                                        }
                                    else {
                                            this@InappWebFragment.loadPageContent(model.data.content)
                                        }
                                }
                            }
                        } ?: (activity as? InappWebActivity)?.progressOff()
                    }

                    // Network or conversion failures are logged and shown as a fixed alert
                    // message.
                    override fun onFailure(call: Call<MemberContentAssetModel>, t: Throwable) {
                        if (activity is InappWebActivity) {
                            (activity as? InappWebActivity)?.apply {
                                progressOff()
                                Log.e(this@InappWebFragment.TAG, t.message.toString())
                                customAlertOn("系統異常，請稍後再試", false, null, null)
                            }
                        }
                    }

                })

            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout must contain btn_close, which onViewCreated looks up.
        return inflater.inflate(R.layout.layout_inappweb, container, false)
    }

    override fun onStart() {
        super.onStart()
    }
}
