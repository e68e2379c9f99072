/*
 * Robolectric tests for the two share screens, each built directly from an intent carrying the
 * media type and URL extras. With storage permissions granted, pressing textViewShare writes a
 * file under external storage: a JPEG of the shown image, or a copy of the Storage object for a
 * video. It then shares that file through a chooser as a content Uri with authority
 * com.galrilio.provider. Without the permissions it requests both, and a refusal shows a Snackbar.
 * The last test checks the interstitial and banner calls through the Ads log tag.
 */
package com.galrilio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.support.design.widget.Snackbar
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galrilio.share.activity.shareImagesActivity
import com.galrilio.share.activity.shareVideoActivity
import com.galrilio.utility.Constants
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    @get:Rule
    val data = StandInFolder()
    /**
     * The refusal test expects exactly these two permissions, in this order, in one request.
     */
    private val storagePermissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Grants on the application's shadow, so the checks the screen makes later find the
     * permissions; it has to run before Share is pressed.
     */
    private fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storagePermissions)

    /**
     * The URL extra is the file Uri of a red one-pixel PNG in the storage folder.
     */
    private fun image(): shareImagesActivity {
        data.picture("a.png", Color.RED)
        val intent = Intent().putExtra(Constants.EXTRA_MEDIA_TYPE, "image")
            .putExtra(Constants.EXTRA_MEDIA_URL, Uri.fromFile(File(data.storage, "a.png")).toString())
        return Robolectric.buildActivity(shareImagesActivity::class.java, intent).setup().get()
    }

    private fun video(url: String): shareVideoActivity {
        // EXTRA_MEDIA_URL is the Storage object name; the video share test expects that object
        // copied to video/ under the same name.
        val intent = Intent().putExtra(Constants.EXTRA_MEDIA_TYPE, "video").putExtra(Constants.EXTRA_MEDIA_URL, url)
            .putExtra(Constants.EXTRA_VIDEO_DOWNLOADED_URL, "file:/videos/$url")
        return Robolectric.buildActivity(shareVideoActivity::class.java, intent).setup().get()
    }

    private fun share(activity: Activity) {
        activity.findViewById<View>(R.id.textViewShare).performClick()
        // idle runs the posted work, so the file writing and the chooser start have happened
        // before any assertion.
        idle()
    }

    /** The content Uri that the chooser the activity started shares. */
    private fun sharedUri(activity: Activity): Uri {
        // nextStartedActivity takes the intent off the shadow's queue, so each call returns the
        // next one, or null when none is left.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The shared Uri is two levels down: the chooser wraps the send intent in EXTRA_INTENT,
        // and that intent carries the file in EXTRA_STREAM.
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra(Intent.EXTRA_STREAM)!!
    }

    @Test
    fun shareImageWritesTheShownPictureAsJpegAndSendsItsContentUri() {
        grant()
        val activity = image()
        // The share writes the picture that is displayed, so the test waits until the red bitmap
        // is shown.
        assertTrue(waitFor { activity.findViewById<ImageView>(R.id.imageView).color() == Color.RED })
        share(activity)
        val jpeg = File(Environment.getExternalStorageDirectory(), "DCIM/Camera/image.jpg").readBytes()
        // FF D8 is the JPEG start-of-image marker, so the PNG copied over unchanged would fail
        // here.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
        val uri = sharedUri(activity)
        assertEquals("content", uri.scheme)
        assertEquals("com.galrilio.provider", uri.authority)
        assertTrue(uri.path!!.endsWith("DCIM/Camera/image.jpg"))
    }

    @Test
    fun shareVideoDownloadsTheObjectAndSendsItsContentUri() {
        // Three known bytes let the assertion below confirm that the object was copied byte for
        // byte.
        File(data.storage, "clip.mp4").writeBytes(byteArrayOf(1, 2, 3))
        grant()
        val activity = video("clip.mp4")
        share(activity)
        assertArrayEquals(byteArrayOf(1, 2, 3), File(Environment.getExternalStorageDirectory(), "video/clip.mp4").readBytes())
        val uri = sharedUri(activity)
        assertEquals("com.galrilio.provider", uri.authority)
        assertTrue(uri.path!!.endsWith("video/clip.mp4"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_bar).visibility)
    }

    @Test
    fun failedVideoDownloadSharesNothingAndHidesProgress() {
        grant()
        // missing.mp4 is never written, so the copy throws and the download task fails; no chooser
        // is started, and the progress bar is still hidden.
        val activity = video("missing.mp4")
        share(activity)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_bar).visibility)
    }

    @Test
    fun withoutPermissionsShareAsksForBothAndARefusalShowsTheSnackbar() {
        val activity = image()
        share(activity)
        assertArrayEquals(storagePermissions, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Only one of the two permissions is granted; that one denial is enough to skip the JPEG
        // and show error_request_message.
        activity.onRequestPermissionsResult(101, storagePermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        idle()
        assertFalse(File(Environment.getExternalStorageDirectory(), "DCIM/Camera/image.jpg").exists())
        // The Snackbar sits in the window's view tree, so its text is found from the decor view by
        // the support library's snackbar_text id.
        val text = activity.window.decorView.findViewById<TextView>(android.support.design.R.id.snackbar_text)
        assertEquals(activity.getString(R.string.error_request_message), text.text.toString())
    }

    @Test
    fun shareScreenShowsTheInterstitialOnceLoadedAndAsksTheBanner() {
        // After create() alone, onAdLoaded is only posted to the main looper and has not run, so
        // nothing is logged as shown yet. After start, resume and idle it has run, and show logged
        // the R.string.interestial unit id.
        val activity = Robolectric.buildActivity(shareImagesActivity::class.java,
            Intent().putExtra(Constants.EXTRA_MEDIA_TYPE, "image").putExtra(Constants.EXTRA_MEDIA_URL, "")).create()
        assertTrue(ShadowLog.getLogsForTag("Ads").none { it.msg.startsWith("interstitial shown") })
        activity.start().resume()
        idle()
        val logs = ShadowLog.getLogsForTag("Ads").map { it.msg }
        assertTrue(logs.contains("interstitial shown: " + activity.get().getString(R.string.interestial)))
        assertTrue(logs.contains("banner asked to load"))
    }
}
