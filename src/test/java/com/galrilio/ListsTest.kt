/*
 * Robolectric tests for the launcher's two lists, run through the real HomeActivity on documents
 * and pictures written into StandInFolder's folders. Helpers find a tab's fragment view, read the
 * first pixel of each visible row, fire the pull-to-refresh listener directly, and tap a row. The
 * tests check row order by pn, the progress and refresh indicators, the share screen that a tap
 * opens, and that a refresh or teardown during a fetch neither misplaces pictures nor throws. The
 * activity is built lazily, so each test can write its data before the screen and its lists exist.
 */
package com.galrilio

import android.graphics.Color
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import com.galrilio.base.BaseFragment
import com.galrilio.home.activity.HomeActivity
import com.galrilio.home.fragment.ImageListFragment
import com.galrilio.home.fragment.VideoListFragment
import com.galrilio.share.activity.shareImagesActivity
import com.galrilio.share.activity.shareVideoActivity
import com.galrilio.utility.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ListsTest {
    @get:Rule
    val data = StandInFolder()
    /**
     * lazy postpones building HomeActivity until a test first reads home, so documents and
     * pictures written earlier are already there when the lists first fetch.
     */
    private val controller by lazy { Robolectric.buildActivity(HomeActivity::class.java).setup() }
    private val home: HomeActivity
        get() = controller.get()

    /**
     * Returns the view of the only attached fragment of type T; single() throws if there is none
     * or more than one.
     */
    private inline fun <reified T : BaseFragment> list(): View =
        home.supportFragmentManager.fragments.filterIsInstance<T>().single().requireView()

    /**
     * Gives the top-left pixel of each laid-out row's image, in on-screen child order. A row whose
     * drawable is not yet a bitmap gives null, so a comparison with a list of colours fails until
     * every picture has loaded.
     */
    private fun rowColors(list: View): List<Int?> {
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        return (0 until rows.childCount).map { rows.getChildAt(it).findViewById<ImageView>(R.id.imageView).color() }
    }

    /**
     * setRefreshing does not call the listener, so reflection reads SwipeRefreshLayout's private
     * mListener and calls onRefresh directly, as a completed swipe would.
     */
    private fun refresh(list: View) = (SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        .apply { isAccessible = true }.get(list.findViewById(R.id.pullToRefresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /** Fetches [a], then lays row a out while a fetch of [b, a] is under way. */
    private fun bindWhileFetching(list: View, collection: String, ext: String) {
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        data.picture("a.$ext", Color.RED)
        data.picture("b.$ext", Color.GREEN)
        data.document(collection, "a", """{"url": "a.$ext", "pn": 1}""")
        refresh(list)
        // Runs main-looper tasks one at a time, stopping as soon as the first fetch has filled the
        // adapter, so any other queued tasks stay unrun.
        while (rows.adapter!!.itemCount == 0) shadowOf(Looper.getMainLooper()).runOneTask()
        data.document(collection, "b", """{"url": "b.$ext", "pn": 2}""")
        // This refresh is fired without running the looper, so the fetch of b and a is still
        // pending while the rows are measured and laid out below.
        refresh(list)
        // Measuring and laying out at the current size binds row a now, so its picture is
        // requested before the refreshed list arrives.
        rows.measure(View.MeasureSpec.makeMeasureSpec(rows.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(rows.height, View.MeasureSpec.EXACTLY))
        rows.layout(rows.left, rows.top, rows.right, rows.bottom)
    }

    private fun tapFirstRow(list: View) {
        // Needs at least one laid-out row: getChildAt(0) returns null otherwise, and the call
        // throws.
        list.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).findViewById<View>(R.id.imageView).performClick()
    }

    @Test
    fun launcherShowsImageAndVideoTabsWithoutInterstitial() {
        val tabs = home.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Images", "Videos"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        list<ImageListFragment>()
        list<VideoListFragment>()
        // idle lets any posted callbacks run before the check that nothing at all was logged under
        // the Ads tag.
        idle()
        assertTrue(ShadowLog.getLogsForTag("Ads").isEmpty())
    }

    @Test
    fun imageRowsHighestPnFirstWithTheirPicturesFromStorage() {
        // Ids a, b and c have pn 1, 3 and 2, and the collection returns them in id order; rows
        // must come out pn 3, 2, 1 (green, blue, red), so the list sorts by pn descending.
        data.document("JCBMemesImages", "a", """{"url": "a.png", "type": "image", "pn": 1}""")
        data.document("JCBMemesImages", "b", """{"url": "b.png", "type": "image", "pn": 3}""")
        data.document("JCBMemesImages", "c", """{"url": "c.png", "type": "image", "pn": 2}""")
        data.picture("a.png", Color.RED)
        data.picture("b.png", Color.GREEN)
        data.picture("c.png", Color.BLUE)
        val list = list<ImageListFragment>()
        // Pictures decode off the main thread, hence waitFor. Its result is ignored, so the assert
        // repeats the check and a timeout fails the test.
        waitFor { rowColors(list) == listOf(Color.GREEN, Color.BLUE, Color.RED) }
        assertEquals(listOf(Color.GREEN, Color.BLUE, Color.RED), rowColors(list))
        assertEquals(View.GONE, list.findViewById<View>(R.id.progress_bar).visibility)
    }

    @Test
    fun videoRowsHighestPnFirstWithTheirPicturesFromStorage() {
        // pn 9 beats 7, so b (green) must come first; the link fields are not checked here.
        data.document("GalriLioVideo", "a", """{"url": "a.mp4", "type": "video", "pn": 7, "link": "file:/a"}""")
        data.document("GalriLioVideo", "b", """{"url": "b.mp4", "type": "video", "pn": 9, "link": "file:/b"}""")
        data.picture("a.mp4", Color.RED)
        data.picture("b.mp4", Color.GREEN)
        val list = list<VideoListFragment>()
        waitFor { rowColors(list) == listOf(Color.GREEN, Color.RED) }
        assertEquals(listOf(Color.GREEN, Color.RED), rowColors(list))
        assertEquals(View.GONE, list.findViewById<View>(R.id.progress_bar).visibility)
    }

    @Test
    fun tapOnImageRowOpensShareScreenShowingThatImage() {
        data.document("JCBMemesImages", "a", """{"url": "a.png", "type": "image", "pn": 1}""")
        data.picture("a.png", Color.RED)
        tapFirstRow(list<ImageListFragment>())
        idle()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(shareImagesActivity::class.java.name, intent.component!!.className)
        // For an image, the URL extra is the picture's resolved file Uri; its path is the absolute
        // file in the storage folder.
        assertEquals("file://" + File(data.storage, "a.png").absolutePath, intent.getStringExtra(Constants.EXTRA_MEDIA_URL))
        assertEquals("image", intent.getStringExtra(Constants.EXTRA_MEDIA_TYPE))
        // The share screen is built from the very intent the tap produced, and must show the same
        // red picture.
        val share = Robolectric.buildActivity(shareImagesActivity::class.java, intent).setup().get()
        assertTrue(waitFor { share.findViewById<ImageView>(R.id.imageView).color() == Color.RED })
    }

    @Test
    fun tapOnVideoRowOpensShareScreenPlayingItsLink() {
        // No picture is stored for a.mp4, so the row must be tappable without its thumbnail.
        data.document("GalriLioVideo", "a", """{"url": "a.mp4", "type": "video", "pn": 1, "link": "file:/videos/a.mp4"}""")
        tapFirstRow(list<VideoListFragment>())
        idle()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(shareVideoActivity::class.java.name, intent.component!!.className)
        // Unlike images, a video's URL extra is the raw url field, not a resolved Uri; the share
        // screen plays the link field instead.
        assertEquals("a.mp4", intent.getStringExtra(Constants.EXTRA_MEDIA_URL))
        assertEquals("video", intent.getStringExtra(Constants.EXTRA_MEDIA_TYPE))
        val share = Robolectric.buildActivity(shareVideoActivity::class.java, intent).setup().get()
        val video = shadowOf(share.findViewById<VideoView>(R.id.video_view))
        assertEquals("file:/videos/a.mp4", video.videoURIString)
        // Calling the prepared listener by hand simulates the video becoming ready; the video
        // spinner must then be hidden.
        video.onPreparedListener.onPrepared(null)
        assertEquals(View.GONE, share.findViewById<View>(R.id.progress_bar_video).visibility)
    }

    @Test
    fun pullToRefreshFetchesAgainAndAFailedFetchKeepsTheRows() {
        data.document("JCBMemesImages", "a", """{"url": "a.png", "type": "image", "pn": 1}""")
        val list = list<ImageListFragment>()
        val swipe = list.findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        idle()
        // After the first fetch shows a, b is added, and a refresh brings the row count to 2.
        data.document("JCBMemesImages", "b", """{"url": "b.png", "type": "image", "pn": 2}""")
        refresh(list)
        idle()
        assertEquals(2, rows.adapter!!.itemCount)
        // A file that is not JSON makes the whole collection fetch fail. The spinner is checked
        // while that fetch is pending, then again afterwards: the two old rows remain and both
        // indicators are off.
        data.document("JCBMemesImages", "c", "not json")
        refresh(list)
        assertTrue(swipe.isRefreshing)
        idle()
        assertEquals(2, rows.adapter!!.itemCount)
        assertFalse(swipe.isRefreshing)
        assertEquals(View.GONE, list.findViewById<View>(R.id.progress_bar).visibility)
    }

    @Test
    fun aRefreshWhileRowPicturesResolveKeepsEachPictureOnItsRow() {
        // The same sequence runs on each tab. Row a is bound while the b, a list is being fetched;
        // afterwards b (pn 2, first) must be green and a red, not showing a picture requested for
        // the old row 0.
        for ((list, collection, ext) in listOf(Triple(list<ImageListFragment>(), "JCBMemesImages", "png"),
                Triple(list<VideoListFragment>(), "GalriLioVideo", "mp4"))) {
            bindWhileFetching(list, collection, ext)
            waitFor { rowColors(list) == listOf(Color.GREEN, Color.RED) }
            assertEquals(listOf(Color.GREEN, Color.RED), rowColors(list))
        }
    }

    @Test
    fun leavingBeforeTheFetchesReturnClosesQuietly() {
        // Leaves fetches, picture loads and a tap's work pending on both tabs, then destroys the
        // activity; idle runs those callbacks after the destroy, and the test passes as long as
        // none of them throws.
        data.document("JCBMemesImages", "a", """{"url": "a.png", "pn": 1}""")
        data.picture("a.png", Color.RED)
        val images = list<ImageListFragment>()
        bindWhileFetching(list<VideoListFragment>(), "GalriLioVideo", "mp4")
        refresh(images)
        tapFirstRow(images)
        controller.pause().stop().destroy()
        idle()
    }
}
