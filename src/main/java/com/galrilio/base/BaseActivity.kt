/*
 * Routes back presses through the top fragment of the support back stack, can load and show a
 * full-screen interstitial ad when the activity is created, and offers helpers for delayed
 * runnables, permission checks and a banner ad. Subclasses choose through isFullAddDisplay whether
 * onCreate requests the interstitial. On a back press, the top BaseFragment or
 * BaseContainerFragment may consume it first; otherwise the back stack is popped, and the default
 * behaviour runs only when nothing was popped.
 */
package com.galrilio.base

import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.galrilio.R

abstract class BaseActivity : AppCompatActivity() {

    open val containerID: Int
        get() = 0

    private val handler = Handler()
    /**
     * Holds only the runnable from the latest startHandler call, which is the one cancelHandler
     * removes in onStop.
     */
    private var runnable: Runnable? = null
    /**
     * Assigned only inside loadFullAdd, so it stays uninitialized when isFullAddDisplay returns
     * false.
     */
    private lateinit var mInterstitialAd: InterstitialAd
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    abstract fun isFullAddDisplay(): Boolean


    private fun init() {
        if (isFullAddDisplay())
            loadFullAdd()
    }

    override fun onBackPressed() {
        if (!popFragment()) {
            super.onBackPressed()
        }
    }

    fun startHandler(runnable: Runnable, delayInterval: Long) {
        this.runnable = runnable
        handler.postDelayed(runnable, delayInterval)
    }

    /**
     * Returns true when the top fragment consumes the press or an entry is popped, and false for
     * an empty back stack or when the outer try catches. The fragment is looked up using the
     * entry's name as its tag, so if no fragment has that tag the result is null and the entry is
     * simply popped.
     */
    private fun popFragment(): Boolean {
        var isPop = false
        try {
            if (supportFragmentManager.backStackEntryCount > 0) {
                val currentEntry = supportFragmentManager
                    .getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1)
                val currentFrag = supportFragmentManager
                    .findFragmentByTag(currentEntry.name)

                if (currentFrag is BaseFragment) {
                    if (currentFrag.onBackPressed()) {
                        return true
                    }
                }
                if (currentFrag is BaseContainerFragment) {
                    if (currentFrag.onBackPressed()) {
                        return true
                    }
                }
                try {
                    // Counts as popped even if popping the back stack fails
                    isPop = true
                    supportFragmentManager.popBackStack()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            isPop = false
            e.printStackTrace()
        }
        return isPop
    }


    /**
     * The listener calls show as soon as loading finishes, so the ad appears without any further
     * call.
     */
    private fun loadFullAdd() {
        MobileAds.initialize(
            this, getString(R.string.add_app_id))
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.interestial)
        mInterstitialAd.loadAd(AdRequest.Builder().build())

        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                mInterstitialAd.show()
                super.onAdLoaded()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        cancelHandler()
    }

    private fun cancelHandler() {
        if (runnable != null) {
            handler.removeCallbacks(runnable!!)
        }
    }

    /**
     * An empty array returns true, and the first permission that is not granted returns false at
     * once.
     */
    fun hasPermissionsGranted(permissions: Array<out String>): Boolean {

        for (permission in permissions) {
            if (ActivityCompat.checkSelfPermission(
                    this@BaseActivity,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true
    }

    /**
     * Needs a content view that already contains an AdView with id adView.
     */
    fun loadAd() {
        val adContainer = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()

        adContainer.loadAd(adRequest)
    }

}
