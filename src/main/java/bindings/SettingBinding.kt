/*
 * Gives typed access to the settings screen's views: inflate builds the layout, and the private
 * constructor then resolves every field once, in declaration order, from that root. The header
 * include is wrapped in its own LayoutHeaderBinding, whose lookups run inside the included view
 * only. Each id must be present under the root with a type the declared one can be cast to; a
 * missing view or a wrong type throws while the binding is made, not later when the field is used.
 */
package bindings

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.leanback.widget.VerticalGridView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.zuapp.zuplay.oficial.R

/** View binding of `activity_setting.xml` and its header include, written by hand. */
class SettingBinding private constructor(val root: LinearLayout) {
    /**
     * Found under the include's id, then searched by LayoutHeaderBinding for the header ids;
     * header views are reached only through this field.
     */
    val includeHeaderLayout = LayoutHeaderBinding(root.findViewById(R.id.includeHeaderLayout))
    /**
     * The settings menu and the language list are leanback vertical grids, which are
     * RecyclerViews, so they take adapters such as SettingAdapter and LanguageAdapter.
     */
    val vgvSetting: VerticalGridView = root.findViewById(R.id.vgvSetting)
    val vgvChooseLanguage: VerticalGridView = root.findViewById(R.id.vgvChooseLanguage)
    val layoutAccountInfo: LinearLayout = root.findViewById(R.id.layoutAccountInfo)
    val layoutStreamFormat: LinearLayout = root.findViewById(R.id.layoutStreamFormat)
    val layoutParentalControl: FrameLayout = root.findViewById(R.id.layoutParentalControl)
    val layoutPlayerSelection: LinearLayout = root.findViewById(R.id.layoutPlayerSelection)
    val layoutExternalPlayer: LinearLayout = root.findViewById(R.id.layoutExternalPlayer)
    val layoutTimeFormat: LinearLayout = root.findViewById(R.id.layoutTimeFormat)
    val layoutClearCache: LinearLayout = root.findViewById(R.id.layoutClearCache)
    val btnClearCache: Button = root.findViewById(R.id.btnClearCache)
    val layoutChangeLanguage: LinearLayout = root.findViewById(R.id.layoutChangeLanguage)
    val layoutPrivacyPolicy: LinearLayout = root.findViewById(R.id.layoutPrivacyPolicy)
    val webViewPrivacyPolicy: WebView = root.findViewById(R.id.webViewPrivacyPolicy)
    val layoutCheckUpdate: LinearLayout = root.findViewById(R.id.layoutCheckUpdate)
    val layoutFragmentContainer: FrameLayout = root.findViewById(R.id.layoutFragmentContainer)
    val layoutGeneralSetting: LinearLayout = root.findViewById(R.id.layoutGeneralSetting)
    val layoutRefreshData: LinearLayout = root.findViewById(R.id.layoutRefreshData)
    val txtRefreshLiveTv: TextView = root.findViewById(R.id.txtRefreshLiveTv)
    val imgRefreshLiveTv: ImageView = root.findViewById(R.id.imgRefreshLiveTv)
    val layoutRefreshLiveTv: LinearLayout = root.findViewById(R.id.layoutRefreshLiveTv)
    /**
     * Despite the layout prefix, the EPG, movie, series and all refresh entries are looked up as
     * TextViews, so the XML must use TextView or a subclass under these ids.
     */
    val layoutRefreshEpg: TextView = root.findViewById(R.id.layoutRefreshEpg)
    val layoutRefreshMovie: TextView = root.findViewById(R.id.layoutRefreshMovie)
    val layoutRefreshSeries: TextView = root.findViewById(R.id.layoutRefreshSeries)
    val layoutRefreshAll: TextView = root.findViewById(R.id.layoutRefreshAll)
    val layoutDeviceType: LinearLayout = root.findViewById(R.id.layoutDeviceType)
    val layoutUserConsent: LinearLayout = root.findViewById(R.id.layoutUserConsent)
    /**
     * Cast to android.widget.Switch, so the view under this id must be that class or a subclass.
     */
    val switchUserConsent: Switch = root.findViewById(R.id.switchUserConsent)
    val layoutVpn: LinearLayout = root.findViewById(R.id.layoutVpn)
    val layoutRemoveAds: LinearLayout = root.findViewById(R.id.layoutRemoveAds)
    val btnRemoveAds: Button = root.findViewById(R.id.btnRemoveAds)
    /**
     * One row per stream format choice; they are plain LinearLayouts, so marking the chosen one is
     * left to the code that uses them.
     */
    val layoutTs: LinearLayout = root.findViewById(R.id.layoutTs)
    val layoutM3u8: LinearLayout = root.findViewById(R.id.layoutM3u8)
    val layoutDefault: LinearLayout = root.findViewById(R.id.layoutDefault)
    val btnStreamFormatReset: Button = root.findViewById(R.id.btnStreamFormatReset)
    /**
     * The 12H and 24H rows of the time format; their radio markers and texts are declared further
     * down.
     */
    val layout12H: LinearLayout = root.findViewById(R.id.layout12H)
    val layout24H: LinearLayout = root.findViewById(R.id.layout24H)
    val btnTimeFormatReset: Button = root.findViewById(R.id.btnTimeFormatReset)
    val selectedTimeZone: TextView = root.findViewById(R.id.selectedTimeZone)
    val btnTimeZoneReset: Button = root.findViewById(R.id.btnTimeZoneReset)
    val btnTimeZoneSave: Button = root.findViewById(R.id.btnTimeZoneSave)
    /**
     * The two VPN modes and auto-connect are looked up as TextViews; only btnVpnConnect is a
     * Button.
     */
    val layoutVpnModeDefault: TextView = root.findViewById(R.id.layoutVpnModeDefault)
    val layoutVpnModeManual: TextView = root.findViewById(R.id.layoutVpnModeManual)
    val btnVpnAutoConnect: TextView = root.findViewById(R.id.btnVpnAutoConnect)
    val btnVpnConnect: Button = root.findViewById(R.id.btnVpnConnect)
    val progressVpn: ProgressBar = root.findViewById(R.id.progressVpn)
    val txtSelectedVpn: TextView = root.findViewById(R.id.txtSelectedVpn)
    val txtVpnStatus: TextView = root.findViewById(R.id.txtVpnStatus)
    /**
     * The device type rows use the same ids, layoutTv and layoutMobile, as the onboarding screen.
     */
    val layoutTv: LinearLayout = root.findViewById(R.id.layoutTv)
    val layoutMobile: LinearLayout = root.findViewById(R.id.layoutMobile)
    /**
     * The general settings sit in a TabLayout over a ViewPager2, which takes a
     * FragmentStateAdapter such as ViewPagerAdapter.
     */
    val tabLayoutGeneralSetting: TabLayout = root.findViewById(R.id.tabLayoutGeneralSetting)
    val viewPagerGeneralSetting: ViewPager2 = root.findViewById(R.id.viewPagerGeneralSetting)
    val txtAccountStatus: TextView = root.findViewById(R.id.txtAccountStatus)
    val txtCreatedAt: TextView = root.findViewById(R.id.txtCreatedAt)
    val txtExpiryDate: TextView = root.findViewById(R.id.txtExpiryDate)
    val txtPlaylistName: TextView = root.findViewById(R.id.txtPlaylistName)
    val txtUsername: TextView = root.findViewById(R.id.txtUsername)
    val txtIsTrial: TextView = root.findViewById(R.id.txtIsTrial)
    val txtActiveConnection: TextView = root.findViewById(R.id.txtActiveConnection)
    val txtMaxConnection: TextView = root.findViewById(R.id.txtMaxConnection)
    /**
     * Though named edt, these are looked up as TextView, so any TextView subclass, EditText
     * included, fits under these ids.
     */
    val edtStreamFormatLiveTv: TextView = root.findViewById(R.id.edtStreamFormatLiveTv)
    val edtPlayerLiveTv: TextView = root.findViewById(R.id.edtPlayerLiveTv)
    val edtPlayerMovies: TextView = root.findViewById(R.id.edtPlayerMovies)
    val edtPlayerSeries: TextView = root.findViewById(R.id.edtPlayerSeries)
    val edtPlayerTVGuide: TextView = root.findViewById(R.id.edtPlayerTVGuide)
    val edtPlayerCloud: TextView = root.findViewById(R.id.edtPlayerCloud)
    val edtPlayerCatchUp: TextView = root.findViewById(R.id.edtPlayerCatchUp)
    val btnPlayerReset: Button = root.findViewById(R.id.btnPlayerReset)
    val layoutRight: FrameLayout = root.findViewById(R.id.layoutRight)
    /**
     * The radio markers are typed only as View, so callers can set state such as isSelected but no
     * checked state.
     */
    val radio24H: View = root.findViewById(R.id.radio24H)
    val radio12H: View = root.findViewById(R.id.radio12H)
    val radioTv: View = root.findViewById(R.id.radioTv)
    val radioMobile: View = root.findViewById(R.id.radioMobile)
    val txt24H: TextView = root.findViewById(R.id.txt24H)
    val txt12H: TextView = root.findViewById(R.id.txt12H)
    val txtTv: TextView = root.findViewById(R.id.txtTv)
    val txtMobile: TextView = root.findViewById(R.id.txtMobile)
    val txtDeviceTypeTitle: TextView = root.findViewById(R.id.txtDeviceTypeTitle)
    val txtSettingTitle: TextView = root.findViewById(R.id.txtSettingTitle)

    companion object {
        // A null parent with attachToRoot false means the root's own layout_ attributes are not
        // applied; the root must be a LinearLayout or the cast throws.
        fun inflate(inflater: LayoutInflater): SettingBinding =
            SettingBinding(inflater.inflate(R.layout.activity_setting, null, false) as LinearLayout)
    }
}
