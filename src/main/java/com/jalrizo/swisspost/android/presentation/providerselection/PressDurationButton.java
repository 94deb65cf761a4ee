/*
 * A button that reports how long it was held. Its touch listener records the time on ACTION_DOWN
 * and, on ACTION_UP, passes the elapsed milliseconds to the registered
 * OnClickWithDurationListener. Clicks that arrive through performClick report a fixed 500 ms.
 */
package com.jalrizo.swisspost.android.presentation.providerselection;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

public class PressDurationButton extends AppCompatButton {

    /**
     * Wall-clock time of the last ACTION_DOWN, in milliseconds.
     */
    private long lastDown;
    OnClickWithDurationListener onClickWithDurationListener;

    public PressDurationButton(Context context) {
        super(context);

        initialize();
    }

    public PressDurationButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public PressDurationButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize();
    }

    private void initialize() {
        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean consumed = false;

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastDown = System.currentTimeMillis();

                        // Returning true for DOWN and UP keeps these events from reaching the
                        // button's own click handling, so a touch is reported once, with its real
                        // duration.
                        consumed = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        // A press held from 10000 to 12500 ms reports a duration of 2500.
                        PressDurationButton.this.performClick(System.currentTimeMillis() - lastDown);

                        consumed = true;
                        break;
                }

                return consumed;

            }
        });
    }

    @Override
    public boolean performClick() {
        super.performClick();

        // Callers without a real press, such as accessibility actions or code calling
        // performClick, get 500 ms, which stays below the view model's 2000 ms threshold.
        this.performClick(500);
        return true;
    }

    private void performClick(long duration) {
        // If no listener is set, the press is ignored.
        if (onClickWithDurationListener != null) {
            onClickWithDurationListener.onClick(this, duration);
        }
    }

    public void setOnClickWithDurationListener(OnClickWithDurationListener onClickWithDurationListener) {
        this.onClickWithDurationListener = onClickWithDurationListener;
    }

    public interface OnClickWithDurationListener {

        void onClick(View v, long duration);

    }

}
