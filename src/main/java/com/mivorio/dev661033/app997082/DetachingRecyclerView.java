/*
 * RecyclerView that drops its adapter whenever it is detached from the window.
 */
package com.mivorio.dev661033.app997082;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);

        return;
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        return;
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        return;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing true removes and recycles the views already shown along with the adapter.
        swapAdapter(null, true);
    }
}
