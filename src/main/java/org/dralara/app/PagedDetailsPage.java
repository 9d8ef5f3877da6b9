/*
 * A deferred call that passes its stored fields to MainActivity.showPagedDetailsPage every time it
 * runs. It can be posted or kept as a click callback, and each run uses the current contents of
 * the shared index array and rows list.
 */
package org.dralara.app;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Runnable holding the arguments captured when it is created. int and references are fixed then,
 * but the int[] and List stay shared, so later changes to their contents are seen.
 */
public final class PagedDetailsPage implements Runnable {
    public final MainActivity activity;
    public final LinearLayout list;
    public final int[] index;
    public final List rows;
    public final TextView label;
    public final int size;
    public final Button previous;
    public final Button next;
    public final LinearLayout outer;

    public PagedDetailsPage(MainActivity activity, LinearLayout list, int[] index, List rows, TextView label, int size, Button previous, Button next, LinearLayout outer) {
        this.activity = activity;
        this.list = list;
        this.index = index;
        this.rows = rows;
        this.label = label;
        this.size = size;
        this.previous = previous;
        this.next = next;
        this.outer = outer;
    }

    /**
     * Each run repeats the same call. Running it twice redraws twice, each time with whatever
     * index and rows hold at that moment.
     */
    @Override
    public final void run() {
        // Argument order must match the target method's parameter list.
        this.activity.showPagedDetailsPage(this.list, this.index, this.rows, this.label, this.size, this.previous, this.next, this.outer);
    }
}
