package com.galrilio

import android.support.v7.widget.RecyclerView
import com.galrilio.base.BaseFragment
import com.galrilio.home.activity.HomeActivity
import com.galrilio.home.pojo.MediaModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command, not a test: Robolectric plays the Android host, builds and shows the
 * launcher activity against the stand-ins' folders under stubs/data, lets the lists load and
 * prints each tab's rows in screen order.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idle()
        for (fragment in activity.supportFragmentManager.fragments.filterIsInstance<BaseFragment>()) {
            val recyclerView = fragment.requireView().findViewById<RecyclerView>(R.id.recyclerView)
            // The rows' items, as the fragment holds them for its adapter.
            @Suppress("UNCHECKED_CAST")
            val items = fragment.javaClass.declaredFields.first { it.type == ArrayList::class.java }
                .apply { isAccessible = true }.get(fragment) as List<MediaModel>
            println("${fragment.javaClass.simpleName}: ${recyclerView.childCount} rows")
            for (i in 0 until recyclerView.childCount) {
                val item = items[recyclerView.getChildAdapterPosition(recyclerView.getChildAt(i))]
                println("  ${item.id}  pn=${item.priority}  picture=${item.uri}")
            }
        }
    }
}
