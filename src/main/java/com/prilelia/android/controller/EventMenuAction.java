package com.prilelia.android.controller;

import com.prilelia.androidtrial.R;

/**
 * A menu action for an event.
 */
public enum EventMenuAction implements LabeledAction {
	
	/**
	 * Declaration order sets ordinal() and the order of values().
	 */
	OPEN(R.string.open),
	EDIT(R.string.edit),
	EDIT_DESCRIPTION(R.string.editdescription),
	COPY(R.string.editcopy),
	COPY_TO_MULTI(R.string.copytomultipledates),
	MOVE(R.string.move),
	MOVE_TO_MULTI(R.string.movetomultipledates),
	DELETE(R.string.delete),
	COMPLETED(R.string.markascompleted),
	MULTISELECT(R.string.selectmultipleentries);
	
	/**
	 * The key of the action.
	 */
	private final String key;
	
	/**
	 * The localization string resource for the action's label.
	 */
	private final int labelResId;

	/**
	 * Create a new menu action.
	 * @see #key
	 * @see #labelResId
	 */
	private EventMenuAction(int labelResId) {
		// The key is the constant's name, so renaming a constant changes its key.
		this.key = this.name();
		this.labelResId = labelResId;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public int getLabelResId() {
		return labelResId;
	}
	
}
