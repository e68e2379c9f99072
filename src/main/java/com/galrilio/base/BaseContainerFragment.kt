/*
 * Lets a fragment that hosts child fragments handle back presses itself. onBackPressed delegates
 * to popFragment, which offers the press to the top child BaseFragment first and otherwise pops
 * the child back stack.
 */
package com.galrilio.base

abstract class BaseContainerFragment : BaseFragment() {

    abstract fun getContainerID(): Int
  /**
   * Returns false for an empty child back stack, so the press falls through to the activity. A
   * child found by the entry's name used as its tag can consume the press instead of a pop.
   */
  fun popFragment(): Boolean {

        var isPop = false
        try {
            if (childFragmentManager.backStackEntryCount > 0 ) {
                val currentEntry = childFragmentManager.getBackStackEntryAt(
                    childFragmentManager.backStackEntryCount - 1
                )
                val currentFrag = childFragmentManager.findFragmentByTag(currentEntry.name)
                if (currentFrag is BaseFragment) {
                    if (currentFrag.onBackPressed()) {
                        return true
                    }
                }
                try {
                    // Counts as popped even if popping the back stack fails
                    isPop = true
                    childFragmentManager.popBackStack()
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

    override fun onBackPressed(): Boolean {
        return popFragment()
    }
}
