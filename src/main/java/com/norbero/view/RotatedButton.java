package com.norbero.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

import com.norbero.utils.Utils;

import java.util.ArrayList;

/**
 * Class for rotated buttons
 */
public class RotatedButton extends Button {
    /**
     * This is 90 or 270 and is applied in onDraw around the view centre.
     */
    private int degrees;
    /**
     * These are the wrapped text lines, stacked one text height apart when drawn.
     */
    private ArrayList<String> lines = new ArrayList<String>();

    /**
     * Create a button whose text is rotated by 90 degrees or 270 degrees clockwise
     *
     * @param context Context of the application
     * @param reversed Set rotation reverse
     * @param text Text to be shown in the view, split into several lines when too wide
     * @param textColor Color of the text
     */
    public RotatedButton(Context context, boolean reversed, String text, int textColor) {
        super(context);
        if (reversed) {
            degrees = 270;
        } else {
            degrees = 90;
        }
        getPaint().setColor(textColor);
        // Before layout, getHeight() is 0, so the 90dp floor below sets the wrap width.
        int finalWidth = getHeight() - getPaddingLeft() - getPaddingRight();
        // line width is at least 90dp
        if (finalWidth < Utils.dpToPx(90, getContext())) {
            finalWidth = Utils.dpToPx(90, getContext());
        }
        if (getPaint().measureText(text) > finalWidth) {
            // Words are split on single spaces. Each pass keeps the longest prefix that fits, then
            // wraps the remaining words.
            String elements[] = text.split("[ ]");
            do {
                int cut = 0;
                String line;

                // Words are dropped from the end until the prefix fits, or until only one word
                // would remain. For example, with A B C D, "A B C D " is tried first, then
                // "A B C ". Each line keeps a trailing space.
                for (;;) {
                    line = "";
                    for (int i = 0; i < elements.length - cut; i++)
                        line += elements[i] + " ";
                    cut++;
                    if (getPaint().measureText(line) <= finalWidth ||
                        cut >= elements.length)
                        break;
                }
                lines.add(line);
                // After this, cut is the number of words left for the following lines.
                cut -= 1;

                // If no word, or only the last one, is left, the loop ends.
                if(cut == 0){
                    elements = new String[0];
                } else if(cut == 1){
                    lines.add(elements[elements.length - 1]);
                    elements = new String[0];
                } else {
                    line = "";
                    for (int i = elements.length - cut; i < elements.length - 1; i++)
                        line += elements[i] + " ";
                    line += elements[elements.length - 1];
                    elements = line.split(" ");
                }
            } while (elements.length > 0);
        } else {
            lines.add(text);
        }
    }

    public RotatedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotatedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width and height specs are swapped because the content is drawn turned by a quarter
        // turn.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The width is 30dp plus one text height per line, and the height is fixed at 200dp to
        // match the 200dp width the panel sets.
        setMeasuredDimension(Utils.dpToPx(30, getContext()) + (int) (getPaint().getTextSize() * lines.size()),
                Utils.dpToPx(200, getContext()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(degrees, getWidth() / 2, getHeight() / 2);
        for (int i = 0; i < lines.size(); i++) {
            // Each line is centred horizontally, and the block of lines is centred vertically. For
            // example, 2 lines at text size 20 put the baselines 0 and 20 pixels below the centre.
            canvas.drawText(lines.get(i), getWidth() / 2
                                          - getPaint().measureText(lines.get(i)) / 2, getHeight()
                                                                                      / 2
                                                                                      - getPaint().getTextSize()
                                                                                        * 
                                                                                        lines.size()
                                                                                        / 2
                                                                                      + getPaint().getTextSize()
                                                                                        * (i + 1), getPaint());
        }
        canvas.restore();
    }
}
