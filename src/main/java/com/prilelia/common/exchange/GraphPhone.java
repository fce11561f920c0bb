/*
 * Holds one phone entry as a number and a type; the number is kept as text, so leading zeros and
 * symbols such as + stay exactly as given.
 */
package com.prilelia.common.exchange;

import androidx.annotation.Keep;

@Keep
public final class GraphPhone {

    private String number;
    private String type;

    public final String getNumber() {
        return number;
    }

    public final String getType() {
        return type;
    }

    public final void setNumber(String number) {
        this.number = number;
    }

    public final void setType(String type) {
        this.type = type;
    }
}
