/*
 * Holds the schedule as a 7 by 24 grid of booleans. The grid is filled from marker strings, read
 * back as marker strings and toggled by taps. onDraw scales the grid to the view's size, paints
 * each cell in one of two colours and outlines it. Every change to the grid calls invalidate, so
 * the drawing keeps up with it.
 */
package com.norbero.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A weekly schedule: 7 rows, Monday first, of 24 hourly cells. The markers are one string per
 * day with a '1' for each hour that is on and a '0' for each hour that is off. A tap turns a cell
 * on or off.
 */
public class WeekView extends View {

    public static final int DAYS = 7;
    public static final int HOURS = 24;

    private boolean[][] cells = new boolean[DAYS][HOURS];
    private Paint on, off, grid;

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        on = paint(Color.rgb(0xD3, 0x2F, 0x2F));
        off = paint(Color.rgb(0xEC, 0xEF, 0xF1));
        grid = paint(Color.GRAY);
        grid.setStyle(Paint.Style.STROKE);
    }

    /**
     * Null, or a missing day, leaves those cells off.
     */
    public void setMarkers(String[] markers) {
        for (int d = 0; d < DAYS; d++) {
            for (int h = 0; h < HOURS; h++) {
                // Only a '1' turns a cell on; any other character, and any hour past the end of a
                // short string, leaves the cell off.
                cells[d][h] = markers != null && d < markers.length && markers[d] != null
                        && h < markers[d].length() && markers[d].charAt(h) == '1';
            }
        }
        invalidate();
    }

    public String[] getMarkers() {
        // Always returns 7 strings of exactly 24 characters, whatever was passed to setMarkers.
        String[] markers = new String[DAYS];
        for (int d = 0; d < DAYS; d++) {
            StringBuilder day = new StringBuilder();
            for (int h = 0; h < HOURS; h++) {
                day.append(cells[d][h] ? '1' : '0');
            }
            markers[d] = day.toString();
        }
        return markers;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Cell sizes are floats, so the grid fills the view exactly: a view 500 wide gives cells
        // about 20.83 wide, where whole numbers would leave a gap at the edge.
        float w = getWidth() / (float) HOURS, h = getHeight() / (float) DAYS;
        for (int d = 0; d < DAYS; d++) {
            for (int hour = 0; hour < HOURS; hour++) {
                canvas.drawRect(hour * w, d * h, (hour + 1) * w, (d + 1) * h, cells[d][hour] ? on : off);
                canvas.drawRect(hour * w, d * h, (hour + 1) * w, (d + 1) * h, grid);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Toggles only on the lift, once per tap. Returning true for every event keeps the gesture
        // coming to this view, so the lift arrives.
        if (event.getAction() == MotionEvent.ACTION_UP && getWidth() > 0 && getHeight() > 0) {
            int hour = (int) (event.getX() * HOURS / getWidth());
            int day = (int) (event.getY() * DAYS / getHeight());
            // A lift outside the view can give an index past the grid, so it is dropped. With
            // width 480, x 250 gives hour 12, while x 490 gives 24, which is ignored.
            if (day >= 0 && day < DAYS && hour >= 0 && hour < HOURS) {
                cells[day][hour] = !cells[day][hour];
                invalidate();
            }
        }
        return true;
    }

    private static Paint paint(int color) {
        Paint p = new Paint();
        p.setColor(color);
        return p;
    }
}
