// Plain stand-in for Google Mobile Ads, which cannot be had here: nothing is served. An interstitial
// reports itself loaded on the main thread after loadAd, and show() and a banner's loadAd only log.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, applicationCode: String) {
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest {
            return AdRequest()
        }
    }
}

open class AdListener {
    open fun onAdLoaded() {
    }
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun loadAd(adRequest: AdRequest) {
        Handler(Looper.getMainLooper()).post { adListener?.onAdLoaded() }
    }

    fun show() {
        Log.i("Ads", "interstitial shown: $adUnitId")
    }
}

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun loadAd(adRequest: AdRequest) {
        Log.i("Ads", "banner asked to load")
    }
}
