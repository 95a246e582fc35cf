/*
 * Types its text out one character at a time, driven by a runnable that reposts itself on a
 * handler.
 */
package com.dorvitor.wificharger;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that types its text out, one more character every delay.
 */
public class TypeWriter extends TextView {

    private CharSequence mText = "";
    private int mIndex;
    private long mDelay = 150;
    private final Handler mHandler = new Handler();

    private final Runnable characterAdder = new Runnable() {
        @Override
        public void run() {
            // Shows mIndex characters, then counts up: for "ab" the runs show "", "a" and "ab" and
            // then stop, so n characters take n + 1 delays.
            setText(mText.subSequence(0, mIndex++));
            if (mIndex <= mText.length()) {
                mHandler.postDelayed(characterAdder, mDelay);
            }
        }
    };

    public TypeWriter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void animateText(CharSequence text) {
        mText = text;
        mIndex = 0;
        setText("");
        // Dropping a pending step makes a new text restart the typing rather than run two typers
        // at once.
        mHandler.removeCallbacks(characterAdder);
        mHandler.postDelayed(characterAdder, mDelay);
    }

    public void setCharacterDelay(long millis) {
        mDelay = millis;
    }
}
