/*
 * MultiAutoCompleteTextView that keeps its own list of registered text watchers in step with the
 * superclass. Each add records the watcher, and each remove drops one matching entry. Both then
 * pass the call on to the superclass.
 */
package com.prilelia.android.model.lists;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

public class ExtendedMultiAutoCompleteTextView extends MultiAutoCompleteTextView {
	
	/**
	 * Stays null until the first watcher is added, and is created on that first add.
	 */
	private List<TextWatcher> watchers = null;

	public ExtendedMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addTextChangedListener(TextWatcher watcher) {
		if (watchers == null)
			watchers = new ArrayList<TextWatcher>();
		watchers.add(watcher);
		super.addTextChangedListener(watcher);
	}

	@Override
	public void removeTextChangedListener(TextWatcher watcher) {
		if (watchers != null) {
			// Only the first equal entry is dropped, so a watcher added twice stays listed once.
			int i = watchers.indexOf(watcher);
			if (i >= 0)
				watchers.remove(i);
		}
		super.removeTextChangedListener(watcher);
	}
}
