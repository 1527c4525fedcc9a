/*
 * A plain ViewPager subclass with the constructor that XML inflation calls and one package-visible
 * field that the galleries reach directly.
 */
package com.ralnonix.yanbuajildakhir;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The galleries' pager of photo pages.
 */
public class PhotoViewPager extends ViewPager {
    /**
     * A touch point as {x, y}. Nothing here records one; the galleries clear it when a page is
     * selected.
     */
    float[] lastTouchEventXY;

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
