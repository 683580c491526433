/*
 * Inflates the main layout once and finds its five child views by id, keeping them as read-only
 * fields. The constructor is private, so the companion's inflate is the only way to build an
 * instance.
 */
package br.cdn.tv.br.stbnative.databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import br.cdn.tv.br.stbnative.R

// View binding of res/layout/activity_main.xml: the drawer at its root, the category grid, the
// channel list and the drawer panel
class ActivityMainBinding private constructor(
    val root: DrawerLayout,
    val categoryList: VerticalGridView,
    val channelList: RecyclerView,
    val menuPanel: LinearLayout,
    val menuTitle: TextView,
    val vodList: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // The layout is inflated with no parent, so the root gets no layout params from one.
            // The cast throws ClassCastException if the layout's root is not a DrawerLayout.
            val root = inflater.inflate(R.layout.activity_main, null, false) as DrawerLayout
            // Each view is looked up under the inflated root in the order of the constructor's
            // parameters.
            return ActivityMainBinding(
                root,
                root.findViewById(R.id.category_list),
                root.findViewById(R.id.channel_list),
                root.findViewById(R.id.menu_panel),
                root.findViewById(R.id.menu_title),
                root.findViewById(R.id.vod_list),
            )
        }
    }
}
