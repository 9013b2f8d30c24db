/*
 * A RecyclerView that, once detached from its window, swaps in a null adapter; the three
 * constructors only forward to RecyclerView's.
 */
package com.dalvitix.dev36.nigerianmusicandartistes;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current child views, so the detached view keeps no
        // holders from the old adapter.
        swapAdapter(null, true);
    }
}
