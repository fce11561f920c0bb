package com.prilelia.android.model.lists;

/** A row of a day list (an event or a task). */
public abstract class ListEntry extends DetailItem implements DayStartAware {
}
