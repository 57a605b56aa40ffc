/*
 * Keeps parallel fragment and title lists that addFragment grows together, so a position or a
 * title finds both.
 */
package adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/** The pages of a tab row: each fragment with its tab title (titles are unique). */
class ViewPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
    private val fragments = ArrayList<Fragment>()
    private val titles = ArrayList<String>()

    /**
     * Does not notify the pager, so pages must be added before it reads the count.
     */
    fun addFragment(fragment: Fragment, title: String) {
        fragments.add(fragment)
        titles.add(title)
    }

    /**
     * The first matching title wins; an unknown title gives index -1 and so null.
     */
    fun getFragment(title: String): Fragment? = fragments.getOrNull(titles.indexOf(title))

    fun getTitle(position: Int): CharSequence? = titles.getOrNull(position)

    override fun getItemCount() = fragments.size

    override fun createFragment(position: Int) = fragments[position]
}
