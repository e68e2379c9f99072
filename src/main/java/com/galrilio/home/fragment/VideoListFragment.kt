/*
 * Shows a pull-to-refresh list of videos read from a Firestore collection, with each row's
 * thumbnail fetched from Firebase Storage. initView attaches the adapter to videoList, and getData
 * then refills that same list in place and notifies the adapter. Each thumbnail URL is fetched
 * once and kept on its item for later binds. Tapping a row's image opens shareVideoActivity with
 * that item's URLs.
 */
package com.galrilio.home.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.galrilio.R
import com.galrilio.base.BaseAdapter
import com.galrilio.base.BaseFragment
import com.galrilio.home.pojo.MediaModel
import com.galrilio.share.activity.shareVideoActivity
import com.galrilio.utility.Constants
import com.galrilio.utility.JCBMemesTableColumn
import com.galrilio.utility.JCBMemesTableName
import com.galrilio.utility.MediaTypeConst

class VideoListFragment : BaseFragment() {

    /**
     * Overwritten each time a row without a cached uri is bound, so it only ever holds the most
     * recent reference.
     */
    private var mStorageRef: StorageReference? = null
    var db: FirebaseFirestore = FirebaseFirestore.getInstance()

    /**
     * The adapter keeps this list object, so getData must clear and refill it rather than assign a
     * new list, or the adapter would go on showing the old rows.
     */
    private var videoList = ArrayList<MediaModel>()
    override fun getLayout(): Int {
        return R.layout.frg_video_list
    }

    override fun initView(view: View?, savedInstanceState: Bundle?) {
        // The adapter must exist before getData runs, because its callback calls
        // notifyDataSetChanged on it.
        setAdapter()
        getData()

        requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefresh).setOnRefreshListener(
            {
                getData()
                // The spinner is turned back off in both branches of getData's callback.
                requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefresh).isRefreshing =
                    true
            }
        )

    }

    companion object {
        /**
         * The arguments Bundle is empty; it is attached only so that arguments is non-null.
         */
        fun newInstance(): VideoListFragment {
            val args = Bundle()
            val fragment = VideoListFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private fun setAdapter() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter =
            BaseAdapter(R.layout.row_video_list, videoList, { viewHolder: RecyclerView.ViewHolder, item: MediaModel, position: Int ->
                val itemView = viewHolder.itemView

                // Once a download URL has been fetched, it is stored on the item, so later binds
                // of the same item skip the Storage call.
                if (videoList[position].uri != null) {
                    Constants.loadImage(itemView.findViewById<ImageView>(R.id.imageView), videoList[position].uri!!)
                } else {
                    // The uri is kept on this item, and shown only while the row still shows it:
                    // a refresh or a recycled row may have moved on before the URL returns.
                    mStorageRef = FirebaseStorage.getInstance().reference.child(item.url)
                    mStorageRef?.downloadUrl?.addOnSuccessListener { uri ->
                        item.uri = uri
                        // The identity check drops the result if a refresh replaced the item, or
                        // if the row was recycled to another item, so no thumbnail lands on the
                        // wrong row.
                        if (view != null && videoList.getOrNull(viewHolder.adapterPosition) === item) {
                            Constants.loadImage(itemView.findViewById<ImageView>(R.id.imageView), uri)
                        }
                    }
                }

            }, R.id.imageView, { view: View, item: MediaModel, position: Int ->


                startActivity(Intent(context, shareVideoActivity::class.java)
                    .putExtra(Constants.EXTRA_MEDIA_URL, videoList[position].url)
                    .putExtra(Constants.EXTRA_VIDEO_DOWNLOADED_URL, videoList[position].downloadedUrl)
                    .putExtra(Constants.EXTRA_MEDIA_TYPE, MediaTypeConst.VIDEO))
            })
    }


    private fun getData() {
        requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility =
            View.VISIBLE

        // The callback skips everything once the view is gone, as the user left before the query
        // completed; a new view fetches again.
        db.collection(JCBMemesTableName.JCBMemesVideo)
            .get()
            .addOnCompleteListener(OnCompleteListener { task ->
                if (view == null) return@OnCompleteListener
                if (task.isSuccessful) {
                    // The list is cleared only on success, so a failed refresh keeps the rows
                    // already shown.
                    videoList.clear()
                    for (document in task.result!!) {
                        Log.e("TAG", document.id + " => " + document.data)
                        // A missing field becomes the string "null", because toString is called on
                        // a nullable value.
                        val url = document.data[JCBMemesTableColumn.URL].toString()
                        val type = document.data[JCBMemesTableColumn.TYPE].toString()
                        // Every document must hold PRIORITY as a Long, or this cast throws inside
                        // the callback.
                        val priority = document.data[JCBMemesTableColumn.PRIORITY] as Long
                        val downloadUrl = document.data[JCBMemesTableColumn.DOWNLOADED_URL].toString()
                        videoList.add(MediaModel(document.id, url, type, priority, downloadUrl))
                    }

                    // Uses MediaModel's own natural ordering.
                    videoList.sort()

                    // A full refresh is needed because the list was rebuilt in place.
                    requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
                    requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility =
                        View.GONE
                    requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefresh).isRefreshing =
                        false
                } else {
                    // On failure, the exception is only logged, and the spinners are hidden so
                    // that the user can pull again.
                    Log.e("TAG", "Error getting documents.", task.exception)
                    requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility =
                        View.GONE
                    requireView().findViewById<SwipeRefreshLayout>(R.id.pullToRefresh).isRefreshing =
                        false
                }
            })

    }
}
