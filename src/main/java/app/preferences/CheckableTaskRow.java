/*
 * Shows an EventTask as an editable settings row with a completion checkbox, an optional action
 * button and an optional drag grabber. The task holds all the state: typing writes its text,
 * toggling writes its completed flag, and getText and isChecked read both back from it. Callers
 * set the done-key listener and the focus flag before the row is bound, because getView reads them
 * only while it builds the view.
 */
package app.preferences;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilelia.android.model.EventTask;
import com.prilelia.android.model.lists.CheckedChangeListener;
import com.prilelia.android.persistency.Preferences;
import com.prilelia.androidtrial.R;

public class CheckableTaskRow extends CheckBoxSettingsRow implements CheckedChangeListener {

    private EventTask task;
    private boolean grabbable;
    private View.OnClickListener actionListener;
    private View.OnClickListener doneClickListener;
    private boolean focusOnShow;

    public CheckableTaskRow(EventTask task, View.OnClickListener actionListener, boolean grabbable) {
        super(task.getText(), null);

        this.actionListener = actionListener;
        this.grabbable = grabbable;
        // The row is handed in as its own check listener, so onCheckedChanged below writes
        // checkbox changes into the task.
        this.setPref(this);
        this.task = task;

        // Swaps in the left-checkbox layout that carries the text field, image button and grabber
        // looked up in getView.
        this.layoutId = R.layout.settingsrowcheckboxleftgrabber;
        this.checkBoxId = R.id.settingsrowcheckboxleft;
    }

    @Override
    public View getView(int position, View oldView, ViewGroup parent, final LayoutInflater inflater) {
        // The recycled oldView is not passed on. Each call here adds another TextWatcher to the
        // EditText that super returns.
        View retval = super.getView(position, null, parent, inflater);

        final EditText editText = (EditText) retval.findViewById(R.id.settingsrow);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is copied into the task at once, so getText returns the edited text.
                task.setText(editText.getText().toString());
            }
        });

        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // Should we listen for the done button click?
        if (doneClickListener != null) {
            // The keyboard shows a Next key, and pressing it fires doneClickListener with a null
            // view, so that listener cannot rely on its View argument. Returning true consumes
            // every editor action that reaches this listener.
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        doneClickListener.onClick(null);
                    }
                    return true;
                }
            });
        }

        // Focus the text field and show the keyboard
        if (focusOnShow) {
            editText.requestFocus();
            // The keyboard request is posted so that it runs after the current pass, once the
            // EditText holds focus. SHOW_IMPLICIT marks the request as not explicitly made by the
            // user.
            editText.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) inflater.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }

        View imageButton = retval.findViewById(R.id.imagebutton);
        imageButton.setOnClickListener(actionListener);
        // The action button is hidden, not just left inert, when no actionListener was supplied.
        imageButton.setVisibility(actionListener != null ? View.VISIBLE : View.GONE);

        ImageView imageView = ((ImageView) retval.findViewById(R.id.grabber));
        imageView.setVisibility(!grabbable ? View.GONE : View.VISIBLE);
        // The grabber icon has a dark variant for the dark theme.
        imageView.setImageResource(Preferences.isLightTheme() ? R.drawable.icons_grabber : R.drawable.icons_grabber_dark);

        return retval;
    }

    @Override
    public void onCheckedChanged(boolean checked, Checkable checkable) {
        task.setCompleted(checked);
    }

    @Override
    public boolean isChecked() {
        return task.isCompleted();
    }

    public EventTask getTask() {
        return task;
    }

    public void setDoneClickListener(View.OnClickListener doneClickListener) {
        this.doneClickListener = doneClickListener;
    }

    @Override
    public String getText() {
        return task.getText();
    }

    public void setFocusOnShow(boolean focusOnShow) {
        this.focusOnShow = focusOnShow;
    }
}
