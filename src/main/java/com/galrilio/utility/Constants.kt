/*
 * Holds shared keys, a Firebase Storage base address and two helpers that load an image into an
 * ImageView with Glide. Each helper builds its own request options, so every load shows the
 * placeholder drawable while waiting and the error drawable if loading fails.
 */
package com.galrilio.utility

import android.net.Uri
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.galrilio.R

object Constants {
    const val FIREBASE_STORAGE_BASE_URL = "gs://media-bucket.example"
    /**
     * Intent extra keys; sender and receiver must use the same constant for the value to be found.
     */
    const val EXTRA_MEDIA_TYPE = "extra_media_type"
    const val EXTRA_MEDIA_URL = "extra_media_url"
    const val EXTRA_VIDEO_DOWNLOADED_URL = "extra_video_downloaded_url"

    /**
     * Takes the address as a string and passes it to Glide unchanged.
     */
    fun loadImage(view: ImageView, imageUrl: String){
        val requestOption = RequestOptions()
            .placeholder(R.drawable.jcb_place_holder)
            .error(R.drawable.error_message)
        Glide.with(view.context)
            .load(imageUrl)
            .apply(requestOption)
            .into(view)
    }

    /**
     * The Uri overload gives callers a default, so isBlur may be omitted.
     */
    fun loadImage(view: ImageView, imageUrl: Uri, isBlur: Boolean = false){
        val requestOption = RequestOptions()
            .placeholder(R.drawable.jcb_place_holder)
            .error(R.drawable.error_message)
        // No blur transformation is applied; both branches load the image the same way.
        if(isBlur) {
            Glide.with(view.context)
                .load(imageUrl)
                .apply(requestOption)
                .into(view)
        } else {
            Glide.with(view.context)
                .load(imageUrl)
                .apply(requestOption)
                .into(view)
        }
    }
}
