/*
 * Image-request listener for a banner item. When a load fails, it sends a second request through
 * the same ImageLoader that shows a bundled error image. Start, cancel and success are ignored.
 */
package com.dravaza.q_commerce_android.views.index

import android.view.View
import android.widget.ImageView
import coil.ImageLoader
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.dravaza.q_commerce_android.R

class BannerImageListener(
    private val view: View,
    private val imageLoader: ImageLoader
) : ImageRequest.Listener {

    /**
     * The fallback targets btn_banner_item looked up under the given view. It sets no listener, so
     * if the error image itself fails, onError is not called again.
     */
    override fun onError(request: ImageRequest, result: ErrorResult) {
        val startTarget = view.findViewById<ImageView>(R.id.btn_banner_item)
        val newImageRequest = ImageRequest.Builder(startTarget.context)
            .data(R.mipmap.banner_error)
            .target(startTarget)
            .build()
        imageLoader.enqueue(newImageRequest)
    }

    override fun onCancel(request: ImageRequest) {
    }

    override fun onStart(request: ImageRequest) {
    }

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
    }
}
