// Stand-in for the native ad template view: shows the placeholder ad's headline.
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

public class TemplateView extends TextView {
    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here; the real template applies the styles.
     */
    public void setStyles(NativeTemplateStyle styles) {
    }

    public void setNativeAd(NativeAd ad) {
        setText(ad.getHeadline());
    }
}
