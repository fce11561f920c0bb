/*
 * Describes one color in a ColorListPreference: a title, the preference key, and its default,
 * given as a fixed value, a provider, or a colorSource that replaces the stored value. Each
 * secondary constructor sets exactly one default.
 */
package app.preferences

import v5.ColorProvider

class ColorOption(
    val title: String,
    val propertyName: String,
    val fallbackValue: Int?,
    val defaultProvider: ColorProvider<Int>?,
    val colorSource: DefaultColorRow.ColorSource? = null,
) {
    constructor(title: String, propertyName: String, fallbackValue: Int) :
            this(title, propertyName, fallbackValue, null, null)

    constructor(title: String, propertyName: String, propertyDefaultMethod: ColorProvider<Int>) :
            this(title, propertyName, null, propertyDefaultMethod, null)
}
