/*
 * Shows an image passed in the launching intent. When the share text is tapped, it writes what the
 * image view currently displays to a JPEG on external storage and offers that file to other apps
 * through a chooser. Sharing runs only once both storage permissions are held. Otherwise it
 * requests them, and the result callback resumes the same share step. The file is handed out as a
 * FileProvider content URI, with read permission granted to the receiving app.
 */
package com.galrilio.share.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.annotation.RequiresApi
import android.support.design.widget.Snackbar
import android.support.v4.content.FileProvider
import android.view.View

import com.galrilio.R
import com.galrilio.base.BaseActivity
import com.galrilio.utility.Constants
import com.galrilio.utility.MediaTypeConst

import kotlinx.android.synthetic.main.activity_share_images.*

import java.io.File
import java.io.FileOutputStream

class shareImagesActivity : BaseActivity() {
    private val STORAGE_PERMISSIONS = arrayOf<String>(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    private val RC_STORAGE_PERMISSIONS = 101
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_images)
        // Kotlin's nullable equals makes a missing type extra compare unequal, so nothing is
        // loaded and no crash occurs.
        if(intent.getStringExtra(Constants.EXTRA_MEDIA_TYPE).equals(MediaTypeConst.IMAGE, ignoreCase = true)){
            Constants.loadImage(imageView,intent.getStringExtra(Constants.EXTRA_MEDIA_URL))
        }
        textViewShare.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (hasPermissionsGranted(STORAGE_PERMISSIONS)) {
                    shareImage()
                } else {
                    requestPermissions(STORAGE_PERMISSIONS, RC_STORAGE_PERMISSIONS)
                }
            }

        })
        loadAd()
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == RC_STORAGE_PERMISSIONS) {
            // Index 1 is read because STORAGE_PERMISSIONS asks for read and then write, in that
            // order; if either is denied, the snackbar appears instead of the share.
            if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED ) {
                shareImage()
            } else {
                val snackbar = Snackbar
                    .make(root_view, getString(R.string.error_request_message), Snackbar.LENGTH_SHORT)
                snackbar.show()
            }
            return
        }
    }

    private fun shareImage() {
        // The drawing cache yields a bitmap of what the view renders now, so the shared JPEG
        // matches the on-screen size and scaling rather than the source image.
        imageView.isDrawingCacheEnabled = true
        val bitmap = imageView.drawingCache;
        val root = Environment.getExternalStorageDirectory();
        // Every share reuses one fixed path, so each new share replaces the previous file;
        // createNewFile just returns false when it already exists, and the output stream truncates
        // it.
        val cachePath = File(root.getAbsolutePath() + "/DCIM/Camera/image.jpg")
        try {
            cachePath.parentFile.mkdirs()
            cachePath.createNewFile()
            val ostream = FileOutputStream(cachePath)
            // Quality 100 is the highest JPEG quality setting, trading file size for no extra
            // loss.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream)
            ostream.close()
        } catch (e: Exception) {
            // A failed write is logged and nothing is shared, rather than a missing or stale file.
            e.printStackTrace();
            return
        }
        val share = Intent(Intent.ACTION_SEND)
        share.setType("image/*");
        // The authority must match a provider declared for this package, and the path must lie
        // under its configured paths, or getUriForFile throws.
        var contentUri = FileProvider.getUriForFile(this,applicationContext.packageName+".provider",cachePath);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putExtra(Intent.EXTRA_STREAM, contentUri);
        startActivity(Intent.createChooser(share, "Share via"));
    }
    override fun isFullAddDisplay(): Boolean {
        return true
    }

}
