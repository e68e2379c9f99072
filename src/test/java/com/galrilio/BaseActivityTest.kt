/*
 * Robolectric tests for what BaseActivity gives every screen: Back handling through fragments and
 * child stacks, delayed actions, and the permission check. They run on minimal subclasses of the
 * base classes. Each test works on a resumed PlainActivity. It either pushes fragments onto a back
 * stack and presses Back, or advances the main looper's clock, then checks back-stack counts,
 * isFinishing or a run counter.
 */
package com.galrilio

import android.os.Bundle
import android.os.Looper
import android.support.v4.app.FragmentManager
import android.view.View
import com.galrilio.base.BaseActivity
import com.galrilio.base.BaseContainerFragment
import com.galrilio.base.BaseFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Small screens built on the base classes, as the app's own screens would be. */
class PlainActivity : BaseActivity() {
    override fun isFullAddDisplay() = false
}

/**
 * The consumesBack value decides what onBackPressed returns, so one class covers both a fragment
 * that keeps Back and one that lets it pass; any layout serves because initView does nothing.
 */
open class PlainFragment(private val consumesBack: Boolean = false) : BaseFragment() {
    override fun getLayout() = R.layout.row_image_list
    override fun initView(view: View?, savedInstanceState: Bundle?) {}
    override fun onBackPressed() = consumesBack
}

class PlainContainer : BaseContainerFragment() {
    /**
     * The child is added with add(fragment, name), which needs no container view, so the id given
     * here is never used to place a view.
     */
    override fun getContainerID() = 0
    override fun getLayout() = R.layout.row_image_list
    override fun initView(view: View?, savedInstanceState: Bundle?) {}
}

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {
    /**
     * setup() takes the activity through create, start, resume and visible. JUnit makes a new
     * test-class instance per test, so each test gets a fresh activity.
     */
    private val controller = Robolectric.buildActivity(PlainActivity::class.java).setup()
    private val activity = controller.get()

    /**
     * Adds the fragment without a container view and records the step on the back stack under
     * name. Running pending transactions applies the commit at once, so the fragment is on top
     * before Back is pressed.
     */
    private fun push(manager: FragmentManager, fragment: BaseFragment, name: String) {
        manager.beginTransaction().add(fragment, name).addToBackStack(name).commit()
        manager.executePendingTransactions()
    }

    @Test
    fun backIsLeftToATopFragmentThatConsumesIt() {
        push(activity.supportFragmentManager, PlainFragment(consumesBack = true), "top")
        activity.onBackPressed()
        // Still 1 entry and not finishing: the top fragment's onBackPressed returned true, so
        // nothing was popped.
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backPopsTheContainersChildStackThenTheStackThenLeaves() {
        val container = PlainContainer()
        push(activity.supportFragmentManager, container, "container")
        push(container.childFragmentManager, PlainFragment(), "child")
        // The first Back pops the container's child stack (1 to 0) while the activity's stack
        // keeps the container (still 1). Pending transactions are run before counting so that a
        // scheduled pop is included.
        activity.onBackPressed()
        container.childFragmentManager.executePendingTransactions()
        assertEquals(0, container.childFragmentManager.backStackEntryCount)
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
        // With the child stack empty, the second Back pops the container itself (1 to 0) and the
        // activity stays open; only the third Back, with both stacks empty, finishes it.
        activity.onBackPressed()
        activity.supportFragmentManager.executePendingTransactions()
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun delayedActionRunsAfterItsDelayAndNotOnceTheActivityStops() {
        var runs = 0
        activity.startHandler(Runnable { runs++ }, 1000)
        // idleFor moves the looper clock: after 999 ms the 1000 ms action has not run; one more
        // millisecond reaches the delay, and it runs exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertEquals(0, runs)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(1, runs)
        activity.startHandler(Runnable { runs++ }, 1000)
        // A second action is posted, then the activity is paused and stopped before its delay
        // ends; runs is still 1 two seconds later, so stopping drops the pending action.
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1, runs)
    }

    @Test
    fun noPermissionsAreGrantedPermissions() {
        // Edge case: asking about no permissions at all must report true.
        assertTrue(activity.hasPermissionsGranted(emptyArray()))
    }
}
