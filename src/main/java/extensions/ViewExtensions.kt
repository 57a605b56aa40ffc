/*
 * Converts 1920x1080 design sizes to pixels of the whole display and applies them as sizes, text
 * sizes, corner radii and grid settings. Integer division truncates: on a 1280x720 display,
 * scaleHeight(100) is 100*720/1080 = 66.
 */
package extensions

import android.content.res.Resources
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.VerticalGridView
import com.zuapp.zuplay.oficial.R

/** Design sizes are for a 1920x1080 screen; these scale them to this screen's pixels. */
fun scaleWidth(size: Int): Int = size * Resources.getSystem().displayMetrics.widthPixels / 1920

fun scaleHeight(size: Int): Int = size * Resources.getSystem().displayMetrics.heightPixels / 1080

fun Int.toWidthPx(): Int = scaleWidth(this)

fun Int.toHeightPx(): Int = scaleHeight(this)

/**
 * The design size is doubled before scaling, so 12 becomes 24 px at 1080 rows and 16 px at 720.
 */
fun TextView.setScaledTextSize(size: Int) = setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleHeight(size * 2).toFloat())

fun View.setScaledHeight(height: Int) {
    // Needs existing layoutParams, which a view has once added to a parent. Assigning them again
    // triggers a new layout.
    layoutParams = layoutParams.also { it.height = scaleHeight(height) }
}

/**
 * Both sides are scaled by height, so a square stays square on any aspect ratio.
 */
fun View.setSize(size: Int) {
    layoutParams = layoutParams.also {
        it.width = scaleHeight(size)
        it.height = scaleHeight(size)
    }
}

fun View.setCornerRadius(radius: Int) {
    // Replaces the whole background with a panel-coloured rounded shape.
    background = GradientDrawable().apply {
        cornerRadius = scaleHeight(radius).toFloat()
        setColor(ContextCompat.getColor(context, R.color.panel))
    }
}

fun VerticalGridView.setGridColumns(columns: Int) = setNumColumns(columns)

/** A one-column menu that keeps the focused row in view. */
fun BaseGridView.setupVerticalList() {
    windowAlignment = BaseGridView.WINDOW_ALIGN_NO_EDGE
    focusScrollStrategy = BaseGridView.FOCUS_SCROLL_ALIGNED
    setHasFixedSize(true)
}
