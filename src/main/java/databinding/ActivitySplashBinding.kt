/*
 * Inflates the splash layout and looks up each view by id once, when the binding is built. inflate
 * must be used, and the layout's root must be a FrameLayout. Each field is non-null, so a missing
 * id makes construction fail.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import com.zuapp.zuplay.oficial.R

/** View binding of `activity_splash.xml`, written by hand (no Android Gradle plugin in this build). */
class ActivitySplashBinding private constructor(val root: FrameLayout) {
    /**
     * A null from findViewById in a non-null field throws at construction, and a view of another
     * type throws ClassCastException.
     */
    val btnAgree: Button = root.findViewById(R.id.btnAgree)
    val btnAgreeRow: LinearLayout = root.findViewById(R.id.btnAgreeRow)
    val btnSkip: Button = root.findViewById(R.id.btnSkip)
    val chkAgree: CheckBox = root.findViewById(R.id.chkAgree)
    val grpIAgree: View = root.findViewById(R.id.grpIAgree)
    val imgAppLogo: ImageView = root.findViewById(R.id.imgAppLogo)
    val imgSplash: ImageView = root.findViewById(R.id.imgSplash)
    val layoutHeader: LinearLayout = root.findViewById(R.id.layoutHeader)
    val splashLoader: ProgressBar = root.findViewById(R.id.splashLoader)
    val txtAgreeTerms: TextView = root.findViewById(R.id.txtAgreeTerms)
    val txtHeaderLayoutTitle: TextView = root.findViewById(R.id.txtHeaderLayoutTitle)
    val txtLegalMsg: TextView = root.findViewById(R.id.txtLegalMsg)
    val txtVpnConnectMsg: TextView = root.findViewById(R.id.txtVpnConnectMsg)
    val videoView: VideoView = root.findViewById(R.id.videoView)

    companion object {
        // There is no parent, so the root's layout_ attributes are ignored until the view is
        // placed with setContentView.
        fun inflate(inflater: LayoutInflater): ActivitySplashBinding =
            ActivitySplashBinding(inflater.inflate(R.layout.activity_splash, null, false) as FrameLayout)
    }
}
