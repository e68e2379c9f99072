/*
 * Plays a video named in the launching intent. On share, it downloads the same file from Firebase
 * Storage into a local folder before offering it to other apps. The intent supplies two values: a
 * storage name, used both as the child path under the base reference and as the local file name,
 * and a separate downloaded URL used only for playback. Sharing waits on storage permission, and
 * the permission result callback reuses the same share step. The download runs asynchronously; its
 * success listener builds the send intent, while failure only hides the progress bar and logs.
 */
package com.galrilio.share.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.annotation.RequiresApi
import android.support.design.widget.Snackbar
import android.support.v4.content.FileProvider
import android.util.Log
import android.view.View

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.FirebaseStorage
import com.galrilio.R
import com.galrilio.base.BaseActivity
import com.galrilio.utility.Constants
import com.galrilio.utility.MediaTypeConst

import kotlinx.android.synthetic.main.activity_share_video.*

import java.io.File

class shareVideoActivity : BaseActivity() {
    private val STORAGE_PERMISSIONS = arrayOf<String>(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    private val RC_STORAGE_PERMISSIONS = 101
    /**
     * Set only when the intent's media type is video; shareVideo later reads it to name both the
     * remote child object and the local file.
     */
    private var videoFileName=""
    private var videoDownloadedUrl=""

    @RequiresApi(Build.VERSION_CODES.M)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_video)
        // A missing type extra compares unequal through Kotlin's nullable equals, so neither name
        // is read and no playback starts.
        if(intent.getStringExtra(Constants.EXTRA_MEDIA_TYPE).equals(
                MediaTypeConst.VIDEO,
                ignoreCase = true)
        ){
            videoFileName = intent.getStringExtra(Constants.EXTRA_MEDIA_URL)
            videoDownloadedUrl = intent.getStringExtra(Constants.EXTRA_VIDEO_DOWNLOADED_URL)
            playVideo(videoDownloadedUrl)
        }
        textViewShare.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (hasPermissionsGranted(STORAGE_PERMISSIONS)) {
                    shareVideo()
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
            // Both results are checked because the request lists read first and write second;
            // denial of either shows the snackbar.
            if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED ) {
                shareVideo()
            } else {
                val snackbar = Snackbar
                    .make(root_view, getString(R.string.error_request_message), Snackbar.LENGTH_SHORT)
                snackbar.show()
            }
            return
        }
    }

    private fun playVideo(videoUrl:String) {
        // Playback streams from the downloaded URL, independent of the Firebase download that
        // sharing performs.
        video_view.setVideoURI(Uri.parse(videoUrl))
        video_view.setMediaController(android.widget.MediaController(this))
        video_view.requestFocus()
        // VideoView holds the start request until the player is prepared, so the spinner shown
        // next stays up until onPrepared hides it.
        video_view.start()
        progress_bar_video.visibility=View.VISIBLE
        video_view.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer?) {
                progress_bar_video.visibility= View.GONE
            }
        })
    }

    private fun shareVideo() {
        // This bar covers the share download and is separate from progress_bar_video, which only
        // covers playback preparation.
        progress_bar.visibility=View.VISIBLE
        val storage = FirebaseStorage.getInstance()
        val storageRef = storage.getReferenceFromUrl(Constants.FIREBASE_STORAGE_BASE_URL)
        val videoRef = storageRef.child(videoFileName)
        val MEDIA_FOLDER="video"
        val rootPath =  File(Environment.getExternalStorageDirectory(), MEDIA_FOLDER)

        // The folder must exist before the download can create its target file inside it.
        if (!rootPath.exists()) {
            rootPath.mkdirs()
        }

        // Using the remote name locally gives each video its own file, so a repeat share of the
        // same video reuses that path.
        val localFile: File = File(rootPath, videoFileName)

        videoRef.getFile(localFile).addOnSuccessListener(object :OnSuccessListener<FileDownloadTask.TaskSnapshot> {
            override fun onSuccess(taskSnapshot: FileDownloadTask.TaskSnapshot?){

                Log.e("firebase ",";local tem file created  created " +localFile.toString())
                progress_bar.visibility=View.GONE
                // Inside the anonymous listener, plain this would refer to the listener, so the
                // activity is named explicitly as the Context.
                val contentUri = FileProvider.getUriForFile(this@shareVideoActivity,applicationContext.packageName+".provider",localFile)
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "video/*";
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                sharingIntent.putExtra(Intent.EXTRA_STREAM,contentUri)

               startActivity(Intent.createChooser(sharingIntent, "Share via"));

              }

        }).addOnFailureListener(object :OnFailureListener{
            override fun onFailure(exception: Exception) {
                // On failure, nothing is shown to the user: the spinner is hidden and the
                // exception is logged.
                progress_bar.visibility= View.GONE
                Log.e("firebase ","local tem file not created  created " +exception)
            }
        })
    }

    override fun isFullAddDisplay(): Boolean {
        return true
    }
}
