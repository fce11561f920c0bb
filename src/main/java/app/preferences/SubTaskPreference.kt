/*
 * Shows one SubTask as a row with a left checkbox, editable text, an optional action button and an
 * optional drag grabber. The row is its own CheckedChangeListener: the check state is read from
 * the SubTask and written back to it. Text edits also go straight into the SubTask, and every
 * change marks it modified. focusOnShow and enterClickListener are read only inside getView, so
 * they must be set before the row is bound.
 */
package app.preferences

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Checkable
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.prilelia.android.model.SubTask
import com.prilelia.android.model.lists.CheckedChangeListener
import com.prilelia.android.persistency.Preferences
import com.prilelia.androidtrial.R

/**
 * Preference row to display a sub-task.
 */
class SubTaskPreference(
    val subTask: SubTask,
    private val clickListener: View.OnClickListener?,
    private val grabbable: Boolean,
) : CheckBoxSettingsRow(subTask.getText(), null), CheckedChangeListener {
    private var focusOnShow = false
    private var enterClickListener: View.OnClickListener? = null

    init {
        // Registering itself means isChecked and onCheckedChanged below are what drive the
        // checkbox.
        setPref(this)
        layoutId = R.layout.settingsrowcheckboxleftgrabber
        checkBoxId = R.id.settingsrowcheckboxleft
    }

    override fun isChecked(): Boolean {
        return subTask.isCompleted()
    }

    override fun getText(): String {
        return subTask.getText()
    }

    override fun onCheckedChanged(checked: Boolean, checkBox: Checkable?) {
        subTask.setCompleted(checked)
        subTask.setModified(true)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?, inflater: LayoutInflater): View {
        // Passing null in place of convertView always inflates a fresh view. Reusing one would add
        // another TextWatcher on each bind, because watchers accumulate on an EditText.
        val view = super.getView(position, null, parent, inflater)
        val editText = view.findViewById<EditText>(R.id.settingsrow)
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // Runs on every edit and marks the task modified even if the text ends up the same
                // as before.
                subTask.setText(editText.text.toString())
                subTask.setModified(true)
            }
        })

        editText.inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_CLASS_TEXT
        if (enterClickListener != null) {
            // The Next action and its handler are set only when an enter listener exists, so this
            // branch never reaches the !! in onEditorAction with a null listener.
            editText.imeOptions = EditorInfo.IME_ACTION_NEXT
            editText.setOnEditorActionListener { tv, actionId, event -> onEditorAction(tv, actionId, event) }
        }

        if (focusOnShow) {
            editText.requestFocus()
            // Posting delays the keyboard request until after the current layout pass, once the
            // focused field can take input.
            editText.post { showKeyboard(inflater, editText) }
        }

        val imageButton = view.findViewById<View>(R.id.imagebutton)
        imageButton.setOnClickListener(this.clickListener)
        // The action button is shown only when a click listener was given.
        if (this.clickListener != null) {
            imageButton.visibility = View.VISIBLE
        } else {
            imageButton.visibility = View.GONE
        }

        val imageView = view.findViewById<ImageView>(R.id.grabber)
        if (!grabbable) {
            imageView.visibility = View.GONE
        } else {
            imageView.visibility = View.VISIBLE
        }
        // The grabber icon follows the theme even while it is hidden.
        imageView.setImageResource(if (Preferences.isLightTheme()) R.drawable.icons_grabber else R.drawable.icons_grabber_dark)
        return view
    }

    private fun showKeyboard(inflater: LayoutInflater, editText: EditText) {
        val imm = inflater.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun onEditorAction(tv: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            // The listener is called with a null view, so it must not rely on its argument.
            enterClickListener!!.onClick(null)
        }
        // Returns true for every editor action, so the default handling of the action key is
        // always consumed, even for actions other than Next.
        return true
    }

    fun setFocusOnShow(focusOnShow: Boolean) {
        this.focusOnShow = focusOnShow
    }

    fun setEnterClickListener(enterClicked: View.OnClickListener) {
        this.enterClickListener = enterClicked
    }
}
