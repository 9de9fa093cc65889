/*
 * Opens a dialog for typing a reply to a shout, prefilled with the user's saved signature. Each
 * constructor takes the item id and the author id from a ShoutItem or a SpaceReply, along with a
 * dialog to close first. On a non-empty reply, ReplySendingService is started with the text and
 * both ids, and ArtifactUsageService records one quantum reply use.
 */
package com.mironia.ss.app.listener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.view.View;

import com.mironia.ss.app.R;
import com.mironia.ss.app.domain.Artifact;
import com.mironia.ss.app.domain.ShoutItem;
import com.mironia.ss.app.domain.SpaceReply;
import com.mironia.ss.app.service.ArtifactUsageService;
import com.mironia.ss.app.service.ReplySendingService;
import com.mironia.ss.app.view.ShoutEditText;

public class QuantumReplyOnClickListener implements View.OnClickListener {

    private AlertDialog inputDialog;
    private AlertDialog alertDialog;

    /**
     * Filled once by a constructor and read through the getters when a reply is sent.
     */
    String itemId;
    String userId;

    Context context;

    public QuantumReplyOnClickListener(ShoutItem shoutItem, Context customContext, AlertDialog alertDialog) {

        this.alertDialog = alertDialog;
        itemId = shoutItem.getId();
        userId = shoutItem.getUserid();
        context = customContext;
    }

    /**
     * Here the reply's sender becomes the author that the answer goes to.
     */
    public QuantumReplyOnClickListener(SpaceReply spaceReply, Context context, AlertDialog banDialog) {

        itemId = spaceReply.getItemId();
        userId = spaceReply.getSenderId();
        this.context = context;
        alertDialog = banDialog;
    }

    public String getItemId() {
        return itemId;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public void onClick(View view) {
        // The dialog that opened this listener is closed before the reply dialog appears.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        // A new input is built on every click and holds only the signature text, so earlier unsent
        // text is not kept.
        final ShoutEditText input = new ShoutEditText(view.getContext());
        input.setText(PreferenceManager.
                getDefaultSharedPreferences(view.getContext()).getString("pref_signature", ""));
        input.setMinLines(5);
        input.setMaxLines(5);
        input.setTextColor(Color.BLACK);
        input.setBackgroundColor(Color.WHITE);
        InputFilter[] filterArray = new InputFilter[1];
        // Input is capped at 144 characters.
        filterArray[0] = new InputFilter.LengthFilter(144);
        input.setFilters(filterArray);

        // A new dialog is built around this input unless the previous one is still showing, in
        // which case it is kept.
        if (inputDialog == null || !inputDialog.isShowing()) {
            inputDialog = new AlertDialog.Builder(context)
                    .setTitle(view.getContext().getString(R.string.reply))
                    .setView(input)
                    .setPositiveButton(view.getContext().getString(R.string.reply),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Editable value = input.getText();
                                    // An empty reply only closes the dialog. Because the signature
                                    // is prefilled, text is non-empty unless the user cleared it.
                                    if (value == null || value.toString().length() == 0) {
                                        dialog.dismiss();
                                    } else {
                                        android.content.Intent intent = new android.content.Intent(view.getContext(), ReplySendingService.class);
                                        // Extras are the reply text, the replied item's id and the
                                        // id of its author.
                                        intent.putExtra("spaceReply", value.toString());
                                        intent.putExtra("spaceReply_message", getItemId());
                                        intent.putExtra("spaceReply_author", getUserId());
                                        view.getContext().startService(intent);
                                        Intent artifactUsageIntent = new Intent(view.getContext(), ArtifactUsageService.class);
                                        artifactUsageIntent.putExtra("com.mironia.ss.app.service.ArtifactUsage.type", Artifact.QUANTUM_REPLY.getType());
                                        artifactUsageIntent.putExtra("com.mironia.ss.app.service.ArtifactUsage.count", 1l);
                                        view.getContext().startService(artifactUsageIntent);
                                    }
                                }
                            }
                    )
                    .setNegativeButton(view.getContext().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                // AlertDialog buttons close the dialog by themselves, so cancel
                                // needs no code.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }
                    ).create();
        }
        if (!inputDialog.isShowing()) {
            inputDialog.show();
        }
        if (input != null) {
            // Posting defers the cursor move until the input is laid out in the shown dialog;
            // position 0 puts the cursor before the signature.
            input.post(new Runnable() {
                @Override
                public void run() {
                    input.setSelection(0);
                }
            });
        }
    }
}
