// Stands in for the HTextView library's TyperTextView, which no package registry serves.
package com.hanks.htextview.typer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose animateText types the text in one character at a time.
 */
public class TyperTextView extends TextView {
    
    private static final long CHAR_DELAY_MS = 30;
    
    private Handler handler;
    private CharSequence target;
    private int typed;
    /** True while the typing step sets the text, so that setText does not cancel the typing. */
    private boolean typing;
    private final Runnable typeNext = new Runnable() {
        @Override
        public void run() {
            typed++;
            typing = true;
            setText(target.subSequence(0, typed));
            typing = false;
            if (typed < target.length()) {
                handler.postDelayed(this, CHAR_DELAY_MS);
            }
        }
    };
    
    public TyperTextView(Context context) {
        super(context);
        handler = new Handler(Looper.getMainLooper());
    }
    
    public TyperTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * Clears the text and types the new one in, a character every 30 ms. Cancels a running
     * animation.
     */
    public void animateText(CharSequence text) {
        CharSequence next = text == null ? "" : text;
        setText("");
        target = next;
        typed = 0;
        if (next.length() > 0) {
            handler.postDelayed(typeNext, CHAR_DELAY_MS);
        }
    }
    
    /**
     * Text set from outside replaces a running animation.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        // handler is still null while TextView's constructor sets the first text
        if (!typing && handler != null) {
            handler.removeCallbacks(typeNext);
        }
        super.setText(text, type);
    }
}
