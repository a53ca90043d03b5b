/*
 * Holds optional text styling values built through a Builder, and each value stays null unless its
 * setter was called. build copies the builder's current values into a new instance, so later
 * setter calls do not change configurations already built.
 */
package com.klarna.mobile.sdk.api

import android.graphics.Typeface

public class KlarnaTextStyleConfiguration private constructor(
    val textColor: Int?,
    val textSize: Float?,
    val textSizeUnit: Int?,
    val textFont: Typeface?,
) {
    /**
     * Only the Builder can create instances, because the outer constructor is private.
     */
    public class Builder {
        private var textColor: Int? = null
        private var textSize: Float? = null
        private var textSizeUnit: Int? = null
        private var textFont: Typeface? = null

        public fun build(): KlarnaTextStyleConfiguration {
            return KlarnaTextStyleConfiguration(
                textColor = textColor,
                textSize = textSize,
                textSizeUnit = textSizeUnit,
                textFont = textFont,
            )
        }

        public fun setTextColor(color: Int): Builder = apply {
            this.textColor = color
        }

        public fun setTextSize(size: Float): Builder = apply {
            this.textSize = size
        }

        /**
         * The one-argument setTextSize leaves textSizeUnit as it was, possibly null. This overload
         * sets the unit and the size together.
         */
        public fun setTextSize(unit: Int, size: Float): Builder = apply {
            this.textSizeUnit = unit
            this.textSize = size
        }

        public fun setTextFont(font: Typeface): Builder = apply {
            this.textFont = font
        }
    }
}
