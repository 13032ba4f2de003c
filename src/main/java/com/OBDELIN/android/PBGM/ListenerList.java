/*
 * Keeps listeners in add order, duplicates included; dispatch iterates a snapshot, so listeners
 * added during a dispatch are notified only from the next one.
 */
package com.OBDELIN.android.PBGM;

import java.util.ArrayList;
import java.util.List;

class ListenerList<L> {

    public interface Listener<L> {

        void onEvent(L listener);
    }

    private List<L> items = new ArrayList<>();

    public void add(L item) {
        items.add(item);
    }

    public void dispatch(Listener<L> notifier) {
        List<L> copy = new ArrayList<L>(items);

        for (L item : copy) {
            notifier.onEvent(item);
        }
    }
}
