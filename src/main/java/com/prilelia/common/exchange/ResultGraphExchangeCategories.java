/*
 * Holds a list of exchange categories under the key value; @Keep stops code shrinking from
 * removing or renaming the class.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public final class ResultGraphExchangeCategories {

    public final List<GraphExchangeCategory> getValue() {
        return this.value;
    }

    public final void setValue(List<GraphExchangeCategory> value) {
        this.value = value;
    }

    private List<GraphExchangeCategory> value;
}
