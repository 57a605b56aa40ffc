/*
 * Builds the parental-control steps in code: password forms to set, enter or change the password,
 * an options step and a category locker. Steps do not switch screens themselves; they post state
 * codes to the shared SettingViewModel (4 once a password is accepted, 2 and 3 from the options),
 * and whatever observes it shows the next step. The password and the locked categories are kept in
 * preferences.
 */
package com.alletec.player.fragments

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import adapters.TextListAdapter
import com.alletec.player.utils.AppState
import com.alletec.player.utils.PrefsManager
import com.alletec.player.viewmodels.SettingViewModel
import com.purple.purplesdk.sdkcore.PurpleSDK
import com.purple.purplesdk.sdkmodels.PSCategory
import com.purple.purplesdk.sdknums.PSStreamType
import com.zuapp.zuplay.oficial.R
import common.PrefKey
import extensions.showToast
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/** Parental-control steps share the settings' view model and move on by posting its state codes. */
abstract class ParentalControlFragment : Fragment() {
    /**
     * sharedViewModel resolves from the host activity, so every step and the settings screen use
     * one instance.
     */
    protected val settingViewModel: SettingViewModel by sharedViewModel()

    /**
     * Adds the button to layout before returning it, so callers need not keep it.
     */
    protected fun button(layout: LinearLayout, text: Int, onClick: () -> Unit) =
        Button(requireContext(), null, 0, R.style.Item).apply {
            setText(text)
            setOnClickListener { onClick() }
            layout.addView(this)
        }

    protected fun column() = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
}

/** Password fields (one per hint) and a button that hands their texts to [submit]. */
abstract class PasswordFormFragment(private val hints: IntArray) : ParentalControlFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = column()
        // Fields are made and added in hint order, so values[i] in submit is the text of the field
        // for hints[i].
        val fields = hints.map { hint ->
            EditText(requireContext()).apply {
                setHint(hint)
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                layout.addView(this)
            }
        }
        // Texts are read at click time, so each press checks the current entries.
        button(layout, R.string.ok) { submit(fields.map { it.text.toString() }) }
        return layout
    }

    abstract fun submit(values: List<String>)

    protected fun refuse(message: Int) = requireContext().showToast(getString(message))

    /** Stores a new password (none empty, both entries equal) and goes on to the options. */
    protected fun storePassword(password: String, confirmation: String) {
        // Empty is checked first, so an empty pair never counts as matching; 1234 and 1243 give
        // the mismatch toast and store nothing.
        when {
            password.isEmpty() -> refuse(R.string.enter_password)
            password != confirmation -> refuse(R.string.password_mismatch)
            else -> {
                // Stored before unlock, so the next step already sees the new password.
                PrefsManager.putValue(PrefKey.KEY_PARENTAL_CONTROL_PWD, password)
                unlock()
            }
        }
    }

    protected fun unlock() {
        // The flag is cleared before state 4 is posted, so anything reacting to 4 can already read
        // it as cleared.
        AppState.setParentalPasswordRequired(false)
        settingViewModel.setParentalControlState(4)
    }
}

class ParentalControl_SetPasswordFragment : PasswordFormFragment(intArrayOf(R.string.password, R.string.confirm_password)) {
    override fun submit(values: List<String>) = storePassword(values[0], values[1])

    companion object {
        fun newInstance() = ParentalControl_SetPasswordFragment()
    }
}

class ParentalControl_PasswordFragment : PasswordFormFragment(intArrayOf(R.string.password)) {
    /**
     * An empty entry is refused before the comparison with the stored password.
     */
    override fun submit(values: List<String>) = when {
        values[0].isEmpty() -> refuse(R.string.enter_password)
        values[0] != PrefsManager.readString(PrefKey.KEY_PARENTAL_CONTROL_PWD) -> refuse(R.string.wrong_password)
        else -> unlock()
    }

    companion object {
        fun newInstance() = ParentalControl_PasswordFragment()
    }
}

class ParentalControl_ChangePasswordFragment :
    PasswordFormFragment(intArrayOf(R.string.old_password, R.string.new_password, R.string.confirm_password)) {
    /**
     * The old password must equal the stored one before the new pair goes through storePassword's
     * checks.
     */
    override fun submit(values: List<String>) =
        if (values[0] != PrefsManager.readString(PrefKey.KEY_PARENTAL_CONTROL_PWD)) refuse(R.string.wrong_password)
        else storePassword(values[1], values[2])

    companion object {
        fun newInstance() = ParentalControl_ChangePasswordFragment()
    }
}

class ParentalControl_SelectOptionFragment : ParentalControlFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = column()
        // Posts 2 for changing the password and 3 for locking categories.
        button(layout, R.string.change_password) { settingViewModel.setParentalControlState(2) }
        button(layout, R.string.lock_categories) { settingViewModel.setParentalControlState(3) }
        return layout
    }

    companion object {
        fun newInstance() = ParentalControl_SelectOptionFragment()
    }
}

/**
 * Left: the content types; right: the chosen type's categories from the SDK's store, each locked or unlocked
 * by a click (stored as "TYPE:id" entries).
 */
class ParentalControl_CategoryFragment : ParentalControlFragment() {
    private lateinit var types: RecyclerView
    private lateinit var categories: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Both lists exist before showCategories, which writes to categories; the right side
        // starts on live TV.
        types = list()
        categories = list()
        val typeList = listOf(PSStreamType.LIVE to R.string.live_tv, PSStreamType.VOD to R.string.movies, PSStreamType.SERIES to R.string.series)
        types.adapter = TextListAdapter(typeList, { getString(it.second) }) { showCategories(it.first) }
        showCategories(PSStreamType.LIVE)
        return LinearLayout(requireContext()).apply {
            // Weights 1 and 2 give the types a third of the width and the categories two thirds.
            addView(types, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            addView(categories, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f))
        }
    }

    private fun list() = RecyclerView(requireContext()).apply { layoutManager = LinearLayoutManager(context) }

    private fun showCategories(type: PSStreamType) {
        // A type with no stored content shows an empty list.
        val items = PurpleSDK.db.content(type)?.categories ?: emptyList()
        // Keys join the type name and the category id, as in LIVE:12, so equal ids of different
        // types stay apart.
        fun key(category: PSCategory) = type.name + ":" + category.category_id
        // The label reads locked() on every bind, so the redraw after a toggle updates the marks.
        categories.adapter = object : TextListAdapter<PSCategory>(items, {
            (if (key(it) in locked()) "\uD83D\uDD12 " else "") + it.category_name
        }, { category ->
            val locks = locked().toMutableSet()
            // remove is false when the key was absent, so one click toggles: locked becomes
            // unlocked and unlocked becomes locked.
            if (!locks.remove(key(category))) locks.add(key(category))
            PrefsManager.putValue(PrefKey.KEY_PARENTAL_LOCKED_CATEGORIES, locks.joinToString(","))
            categories.adapter?.notifyDataSetChanged()
        }) {}
    }

    /**
     * Empty pieces are dropped, so an empty preference gives an empty set rather than one blank
     * key.
     */
    private fun locked() = PrefsManager.getString(PrefKey.KEY_PARENTAL_LOCKED_CATEGORIES).split(",").filter { it.isNotEmpty() }.toSet()

    /** Moves focus to the categories ([right]) or back to the types; true when focus moved. */
    fun moveFocusHorizontally(right: Boolean): Boolean {
        val target = if (right) categories else types
        // The first attached row takes focus, or the list itself when it has no rows.
        return (target.layoutManager?.getChildAt(0) ?: target).requestFocus()
    }

    /**
     * True while the types list or any of its rows has focus.
     */
    fun isAtLeftEdge(): Boolean = types.hasFocus()

    companion object {
        fun newInstance() = ParentalControl_CategoryFragment()
    }
}
