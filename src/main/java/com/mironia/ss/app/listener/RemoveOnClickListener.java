/*
 * Removes one SpaceReply from a HistoryListAdapter when the dialog button that carries this
 * listener is clicked.
 */
package com.mironia.ss.app.listener;

import android.content.DialogInterface;

import com.mironia.ss.app.domain.SpaceReply;
import com.mironia.ss.app.view.HistoryListAdapter;

public class RemoveOnClickListener implements DialogInterface.OnClickListener {

    HistoryListAdapter historyListAdapter;
    SpaceReply spaceReply;

    public RemoveOnClickListener(HistoryListAdapter historyListAdapter, SpaceReply spaceReply) {
        this.historyListAdapter = historyListAdapter;
        this.spaceReply = spaceReply;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The adapter and reply are fixed at construction, so each listener removes just that one
        // entry.
        historyListAdapter.remove(spaceReply);
    }
}
