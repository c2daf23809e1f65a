// Stand-in for the native-templates TemplateView: an empty frame that holds the native ad.
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import com.google.android.gms.ads.nativead.NativeAd;

public class TemplateView extends FrameLayout {
    private NativeTemplateStyle styles;

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyles(NativeTemplateStyle styles) {
        this.styles = styles;
        if (styles.mainBackgroundColor != null) setBackground(styles.mainBackgroundColor);
    }

    /**
     * Empty, unlike the real TemplateView, which fills its views from the ad.
     */
    public void setNativeAd(NativeAd nativeAd) {
    }
}
