/*
 * Shows a refreshable list of images whose records are read from a Firestore collection, resolving
 * each record's storage path to a download URI only when its row is bound. initView attaches the
 * adapter over the shared imageList before fetching, and pull-to-refresh fetches again. Each fetch
 * clears, refills, sorts and notifies that same list. The callback registered with the image view
 * id resolves the item's URI again and opens the share screen with it, and async callbacks check
 * that the view still exists first.
 */
package com.galrilio.home.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.galrilio.R
import com.galrilio.base.BaseAdapter
import com.galrilio.base.BaseFragment
import com.galrilio.home.pojo.MediaModel
import com.galrilio.share.activity.shareImagesActivity
import com.galrilio.utility.Constants
import com.galrilio.utility.JCBMemesTableColumn
import com.galrilio.utility.JCBMemesTableName
import com.galrilio.utility.MediaTypeConst

@Suppress("PrivatePropertyName")
class ImageListFragment : BaseFragment() {
    ///////////////////////
    //DATA MEMBER
    ///////////////////////
    private var mStorageRef: StorageReference? = null
    var db: FirebaseFirestore = FirebaseFirestore.getInstance()
    /**
     * The adapter holds this exact instance, so getData refills it in place instead of assigning a
     * new list. Each item also keeps its resolved uri here between binds.
     */
    private var imageList = ArrayList<MediaModel>()
    ///////////////////////
    //METHOD
    ///////////////////////
    companion object {
        // Sets an empty arguments bundle, so arguments is non-null on a new instance.
        fun newInstance(): ImageListFragment {
            val fragment = ImageListFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    override fun getLayout(): Int {
        return R.layout.frg_image_list
    }

    override fun initView(view: View?, savedInstanceState: Bundle?) {
        // The adapter must exist before getData, because the fetch result notifies whichever
        // adapter the RecyclerView holds.
        setAdapter()
        getData()
        this.view!!.findViewById<SwipeRefreshLayout>(R.id.pullToRefresh).setOnRefreshListener {
            getData()
            // The fetch is async, so its completion, which sets this back to false, runs after
            // this line.
            this.view!!.findViewById<SwipeRefreshLayout>(R.id.pullToRefresh).isRefreshing = true
        }
    }

    ///////////////////////
    //Event
    ///////////////////////
    private fun setAdapter() {
        // mStorageRef is overwritten by every bind and click and is only read right after being
        // set.
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter =
                BaseAdapter(R.layout.row_image_list, imageList, { viewHolder, item, position ->
                    if (imageList[position].uri != null) {
                        // An item that already has a uri reuses it, so rebinding makes no new
                        // download URL request.
                        Constants.loadImage(viewHolder.itemView.findViewById<AppCompatImageView>(R.id.imageView), imageList[position].uri!!)
                    } else {
                        mStorageRef = FirebaseStorage.getInstance().reference.child(item.url)
                        mStorageRef?.downloadUrl
                                ?.addOnSuccessListener { uri ->
                                    // Kept on this item, and shown only while the row still shows
                                    // it: a refresh or a recycled row may have moved on meanwhile.
                                    item.uri = uri
                                    // When the row is detached, adapterPosition is -1,
                                    // getOrNull(-1) returns null, and nothing is loaded.
                                    if (view != null && imageList.getOrNull(viewHolder.adapterPosition) === item) {
                                        Constants.loadImage(viewHolder.itemView.findViewById<AppCompatImageView>(R.id.imageView), uri)
                                    }
                                }
                    }
                }, R.id.imageView, { _, _, pos ->
                    view!!.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                    // This path uses url, not the cached uri, so each click makes a fresh request.
                    mStorageRef = FirebaseStorage.getInstance().reference.child(imageList[pos].url)
                    mStorageRef?.downloadUrl
                            ?.addOnSuccessListener { uri ->
                                if (view == null) return@addOnSuccessListener
                                view!!.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                                startActivity(Intent(context, shareImagesActivity::class.java)
                                        .putExtra(Constants.EXTRA_MEDIA_URL, uri.toString())
                                        .putExtra(Constants.EXTRA_MEDIA_TYPE, MediaTypeConst.IMAGE))
                            }
                            ?.addOnFailureListener {
                                // Safe calls are used because the view may be gone when this
                                // failure arrives.
                                view?.findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
                            }
                })
    }

    ///////////////////////
    //METHOD
    ///////////////////////
    private fun getData() {
        // Both completion branches hide this bar again.
        view!!.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        db.collection(JCBMemesTableName.JCBMemesImage)
                .get()
                .addOnCompleteListener { task ->
                    // Gone when the user left before the fetch returned; a new view fetches again.
                    if (view == null) return@addOnCompleteListener
                    if (task.isSuccessful) {
                        // The list is cleared only on success, so a failed refresh leaves the
                        // previous items showing.
                        imageList.clear()
                        for (document in task.result!!) {
                            Log.e("TAG", document.id + " => " + document.data)
                            // Each document needs a Long PRIORITY, or the cast throws. A missing
                            // URL or TYPE becomes the text "null".
                            imageList.add(MediaModel(document.id,
                                    document.data[JCBMemesTableColumn.URL].toString(),
                                    document.data[JCBMemesTableColumn.TYPE].toString(),
                                    document.data[JCBMemesTableColumn.PRIORITY] as Long))
                        }
                        // With no comparator, sort() uses MediaModel's own compareTo, so order
                        // depends on that class.
                        imageList.sort()
                        // The whole data set is notified because the list was rebuilt in full.
                        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
                        view!!.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                        view!!.findViewById<SwipeRefreshLayout>(R.id.pullToRefresh).isRefreshing = false
                    } else {
                        Log.e("TAG", "Error getting documents.", task.exception)
                        view!!.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                        view!!.findViewById<SwipeRefreshLayout>(R.id.pullToRefresh).isRefreshing = false
                    }
                }
    }
}
