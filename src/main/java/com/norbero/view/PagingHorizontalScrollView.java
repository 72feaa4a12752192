package com.norbero.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The mosaic's button bar. Its screen snaps the scroll to whole buttons from its touch listener.
 */
public class PagingHorizontalScrollView extends HorizontalScrollView {

    public PagingHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
