/*
 * Checks that EaseInterpolator.interpolate maps 0 to 0 and 1 to 1 and rises strictly at every
 * twentieth step between them.
 */
package com.prilelia.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EaseInterpolatorTest {

    @Test
    public void risesFromZeroToOne() {
        assertEquals(0f, EaseInterpolator.interpolate(0f), 1e-6);
        assertEquals(1f, EaseInterpolator.interpolate(1f), 1e-6);
        float previous = 0f;
        // Steps of 0.05 from 0.05 to 1.0; each value must exceed the one before, so there is no
        // flat or falling stretch.
        for (int i = 1; i <= 20; i++) {
            float value = EaseInterpolator.interpolate(i / 20f);
            assertTrue(value > previous);
            previous = value;
        }
    }
}
