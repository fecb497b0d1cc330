// Stand-in for the outside rating bar view: a plain RatingBar (getRating() and the star steps).
package com.willy.ratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

/**
 * Unlike the library's bar, which is built on LinearLayout, this one is a stock RatingBar.
 */
public class ScaleRatingBar extends RatingBar {
    public ScaleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
