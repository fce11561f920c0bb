/*
 * At class load, fills a 101-entry table by bisecting a cubic curve for each t from 0 to 1 in
 * steps of 0.01. It also sets a normalizer so that interpolate, a two-segment exponential curve,
 * maps input 1 to exactly 1.
 */
package com.prilelia.android.view;

/**
 * Precomputes a cubic Bezier easing table and provides an exponential ease curve.
 *
 */
public class EaseInterpolator {


    private static float decayExponent =
            (float) (Math.log(0.75) / Math.log(0.9));
    private static float duration = 800.0f;
    private static float controlY1 = (float)0.4;
    private static float controlY2 = 1.0f - controlY1;

    private static final float[] table = new float[101];
    private static float scale = 8.0f;
    private static float normalizer = 1.0f;

    static {
        // start is not reset between steps, so each search begins at the lower bound left by the
        // previous one.
        float start = 0.0f;
        for (int i = 0; i <= 100; ++i) {
            float t = i / (float)100;
            float end = 1.0f;
            // bisection search for the curve parameter whose value matches t
            while (true) {
                float midpoint = (end - start) / 2.0f + start;
                float inverse = 1.0f - midpoint;
                float weight = 3.0f * midpoint * inverse;
                float cube = midpoint * midpoint * midpoint;
                // This is the cubic 3m(1-m)^2 * 0.4 + 3m^2(1-m) * 0.6 + m^3, a Bezier with control
                // values 0.4 and 0.6.
                float estimate = (inverse * controlY1 + controlY2 * midpoint) * weight + cube;
                if (Math.abs(estimate - t) < 0.00001) {
                    // The stored value is 3m(1-m) + m^3, the same cubic form with both control
                    // values 1. For t = 0.5, m = 0.5, and the stored value is 0.75 + 0.125 =
                    // 0.875.
                    table[i] = weight + cube;
                    break;
                }
                if (estimate > t) {
                    end = midpoint;
                } else {
                    start = midpoint;
                }
            }
        }
        table[100] = 1.0f;
        scale = 8.0f;
        normalizer = 1.0f;
        // normalizer is set to 1 first, so this call returns the raw value of about 0.99942. Its
        // reciprocal, about 1.00058, then scales later results so interpolate(1) = 1.
        normalizer = 1.0f / interpolate(1.0f);
    }

    static float interpolate(float input) {
        float position = input * scale;
        final float coefficient;
        final float start;
        if (position < 1) {
            start = 0.0f;
            // Starts at 0 for position 0. At position 1 it reaches 1 - (1 - exp(-1)), which the
            // second branch's start matches, so the curve is continuous.
            coefficient = position - (1.0f - (float)Math.exp(-position));
        } else {
            start = 0.36787945f;
            position -= 1;
            // Rises from that start toward 1 as position grows. Input 1 gives position 7 here.
            coefficient = (1.0f - (float)Math.exp(-position)) * 0.63212055f;
        }
        return (start + coefficient) * normalizer;
    }
}
