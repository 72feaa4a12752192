package com.norbero.nvr;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.norbero.cloud.MyApplication;

/**
 * The mosaic's pages. Paging can be switched off, as while a cell is dragged. In the landscape
 * poses the screen stays portrait and its content is turned, so a swipe along the turned content
 * (up or down on the screen) turns the page.
 */
public class NvrPlayerPager extends ViewPager {

    private boolean pagingEnabled = true;
    private int orientation = MyApplication.ORIENTATION_PORTRAIT_NORMAL;

    public NvrPlayerPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!pagingEnabled) {
            return false;
        }
        boolean intercepted = super.onInterceptTouchEvent(turn(ev));
        turn(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(turn(ev));
    }

    /**
     * Maps the touch onto the turned content's horizontal axis. Applying it twice gives the
     * original touch back.
     */
    private MotionEvent turn(MotionEvent ev) {
        float w = getWidth(), h = getHeight();
        if (w > 0 && h > 0) {
            float x = ev.getX() / w, y = ev.getY() / h;
            if (orientation == MyApplication.ORIENTATION_LANDSCAPE_NORMAL) {
                ev.setLocation(y * w, x * h);
            } else if (orientation == MyApplication.ORIENTATION_LANDSCAPE_INVERTED) {
                ev.setLocation((1 - y) * w, (1 - x) * h);
            }
        }
        return ev;
    }
}
