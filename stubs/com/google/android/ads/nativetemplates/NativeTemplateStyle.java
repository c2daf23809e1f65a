// Stand-in for the native-templates NativeTemplateStyle.
package com.google.android.ads.nativetemplates;

import android.graphics.drawable.ColorDrawable;

/**
 * Keeps only the main background colour, unlike the real style's many options.
 */
public final class NativeTemplateStyle {
    public final ColorDrawable mainBackgroundColor;

    NativeTemplateStyle(ColorDrawable mainBackgroundColor) {
        this.mainBackgroundColor = mainBackgroundColor;
    }

    public static final class Builder {
        private ColorDrawable mainBackgroundColor;

        public Builder withMainBackgroundColor(ColorDrawable color) {
            mainBackgroundColor = color;
            return this;
        }

        public NativeTemplateStyle build() {
            return new NativeTemplateStyle(mainBackgroundColor);
        }
    }
}
