/*
 * Handles the confirm button of a dialog that offers a complaint or a silencing action. It reads
 * which BanButton in the radio group is checked and starts the matching service, passing the reply
 * and sender as extras. The radio group, sender and reply are fixed at construction, and the
 * dialog's button index is ignored.
 */
package com.mironia.ss.app.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RadioGroup;

import com.mironia.ss.app.service.ComplaintService;
import com.mironia.ss.app.service.SilenceLongService;
import com.mironia.ss.app.service.SilenceShortService;

public class BanOnClickListener implements DialogInterface.OnClickListener{

    private String sender;
    private String reply;
    private RadioGroup radioGroup;
    private Context context;


    public BanOnClickListener(RadioGroup radioGroup, Context context, String sender, String reply) {
        this.radioGroup = radioGroup;
        this.context = context;
        this.sender = sender;
        this.reply = reply;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Intent service;
        // getCheckedRadioButtonId returns -1 when nothing is checked, so no service starts; the
        // checked view is cast to BanButton, so any other button type in the group would throw
        // here.
        int checkedId = radioGroup.getCheckedRadioButtonId();
        if (checkedId > 0) {
            BanButton btn = (BanButton) radioGroup.findViewById(checkedId);
            // A button whose ban type was never set gives null, and switching on a null enum
            // throws NullPointerException; any other enum value reaches the empty default and
            // starts nothing.
            switch (btn.getBanType()) {
                case COMPLAINT:
                    service = new Intent(context, ComplaintService.class);
                    // All three cases send the same three extras; only the target service class
                    // differs.
                    service.putExtra("spaceReply", reply);
                    service.putExtra("spaceReply_message", sender);
                    service.putExtra("spaceReply_author",sender);
                    context.startService(service);
                    break;
                case SHORTBAN:
                    service = new Intent(context, SilenceShortService.class);
                    service.putExtra("spaceReply", reply);
                    service.putExtra("spaceReply_message", sender);
                    service.putExtra("spaceReply_author",sender);
                    context.startService(service);
                    break;
                case LONGBAN:
                    service = new Intent(context, SilenceLongService.class);
                    service.putExtra("spaceReply", reply);
                    service.putExtra("spaceReply_message", sender);
                    service.putExtra("spaceReply_author",sender);
                    context.startService(service);
                    break;
                default:
            }
        }
    }
}
