/*
 * Looks up the header's views once, at construction, under the given root; each id must exist
 * there with the declared type, or construction throws.
 */
package bindings

import android.view.View
import android.widget.TextView
import com.zuapp.zuplay.oficial.R

/** View binding of the included `layout_header.xml`, written by hand. */
class LayoutHeaderBinding(val root: View) {
    val headerLeftContent: View = root.findViewById(R.id.headerLeftContent)
    val headerRightContent: View = root.findViewById(R.id.headerRightContent)
    val imgSettingBack: TextView = root.findViewById(R.id.imgSettingBack)
    val btnSetting: TextView = root.findViewById(R.id.btnSetting)
    val btnHeaderStart: TextView = root.findViewById(R.id.btnHeaderStart)
    val btnHeaderMiddle: TextView = root.findViewById(R.id.btnHeaderMiddle)
    val btnHeaderEnd: TextView = root.findViewById(R.id.btnHeaderEnd)
}
