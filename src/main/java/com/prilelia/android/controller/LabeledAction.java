package com.prilelia.android.controller;

/** An action shown in a menu under a label. */
public interface LabeledAction {
    String getKey();

    int getLabelResId();
}
