/*
 * Shows the text of a SpaceReply in a help dialog. Choosing "help me" in that dialog starts
 * HelpSendingService with a copy of the reply whose text carries a "help requested" prefix.
 */
package com.mironia.ss.app.listener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mironia.ss.app.R;
import com.mironia.ss.app.domain.SpaceReply;
import com.mironia.ss.app.service.HelpSendingService;
import com.mironia.ss.app.view.EmptyOnClickListener;

public class HelpOnClickListener implements DialogInterface.OnClickListener {

    private SpaceReply cause;

    private Context context;

    public HelpOnClickListener(Context context, SpaceReply cause) {
        this.cause = cause;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The text view is built in code with fixed colours and padding instead of being inflated
        // from a layout.
        TextView textView = new TextView(context);
        textView.setBackgroundColor(Color.WHITE);
        textView.setTextColor(Color.BLACK);
        textView.setText(cause.getReplyText());
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL );
        textView.setPadding(10,10,10,10);
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.help_me))
                .setView(textView)
                .setNegativeButton(context.getString(R.string.close), new EmptyOnClickListener())
                .setPositiveButton(context.getString(R.string.help_me), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, HelpSendingService.class);
                        // A copy carries the "help requested" prefix, so the passed-in SpaceReply
                        // keeps its text and each send adds the prefix once.
                        SpaceReply help = new ObjectMapper().convertValue(cause, SpaceReply.class);
                        help.setReplyText(context.getString(R.string.help_requested) + ": " + cause.getReplyText());
                        // Putting a SpaceReply in an extra compiles only because it is
                        // Serializable or Parcelable; the service receives its own instance.
                        intent.putExtra("com.mironia.ss.app.service.HelpSendingService.reply", help);
                        context.startService(intent);
                    }
                })
                .create();
        // A builder-created dialog is not yet showing, so this check always shows it.
        if (alertDialog != null && !alertDialog.isShowing()) {
            alertDialog.show();
        }
    }
}
