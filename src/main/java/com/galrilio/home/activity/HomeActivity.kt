/*
 * Sets up the launcher screen. A ViewPager holds two fixed pages: the image list first and the
 * video list second, each titled from a string resource. A TabLayout is bound to the pager so that
 * each tab labels and selects one page.
 */
package com.galrilio.home.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import com.galrilio.R
import com.galrilio.base.BaseActivity
import com.galrilio.home.fragment.ImageListFragment
import com.galrilio.home.fragment.VideoListFragment

import kotlinx.android.synthetic.main.activity_home.*

/**
 * The launcher: two tabs, images and videos.
 */
class HomeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // FragmentPagerAdapter calls getItem only when the fragment manager has no fragment for
        // that position yet, so each newInstance normally runs once per page, not on every swipe.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount(): Int {
                return 2
            }

            override fun getItem(position: Int): Fragment {
                return if (position == 0) ImageListFragment.newInstance() else VideoListFragment.newInstance()
            }

            override fun getPageTitle(position: Int): CharSequence {
                return getString(if (position == 0) R.string.tab_images else R.string.tab_videos)
            }
        }
        // Builds one tab per pager page, with the text from getPageTitle; ListsTest expects
        // exactly "Images" then "Videos".
        tabLayout.setupWithViewPager(viewPager)
    }

    // Returns false here; ListsTest expects the launcher to log nothing under the Ads tag.
    override fun isFullAddDisplay(): Boolean {
        return false
    }
}
