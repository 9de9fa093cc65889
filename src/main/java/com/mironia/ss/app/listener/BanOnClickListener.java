/*
 * When the positive button of a ban dialog is clicked, reads which BanButton in the radio group is
 * checked and starts SilenceShortService, SilenceLongService or ComplaintService according to that
 * button's BanType. Each intent carries the text, id and author id of the ShoutSprite's ShoutItem
 * under the same three extra keys. Each service is started from the stored view's context. If no
 * option is checked, nothing happens.
 */
package com.mironia.ss.app.listener;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;

import com.mironia.ss.app.service.ComplaintService;
import com.mironia.ss.app.service.SilenceLongService;
import com.mironia.ss.app.service.SilenceShortService;
import com.mironia.ss.app.ui.ShoutSprite;
import com.mironia.ss.app.view.BanButton;

public class BanOnClickListener implements DialogInterface.OnClickListener {

    private ShoutSprite shoutSprite;
    private final RadioGroup radioGroup;
	private final View v;
	
	public BanOnClickListener(ShoutSprite shoutSprite, RadioGroup radioGroup, View v) {
        this.shoutSprite = shoutSprite;
		this.radioGroup = radioGroup;
		this.v = v;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
    	
        // getCheckedRadioButtonId returns -1 when nothing is checked, and the > 0 test then skips
        // all the work.
        int buttonId = radioGroup.getCheckedRadioButtonId();
        if(buttonId > 0){
			// The cast needs the checked child to be a BanButton; any other view type would throw
			// ClassCastException.
			BanButton checkedButton = (BanButton) radioGroup.findViewById(buttonId);
			Intent banIntent;
			
			switch (checkedButton.getBanType()) {
				case SHORTBAN:
					banIntent = new Intent(v.getContext(), SilenceShortService.class);
                    // The shout text goes under spaceReply, the shout id under spaceReply_message
                    // and the author id under spaceReply_author; the other two cases use the same
                    // keys.
                    banIntent.putExtra("spaceReply", shoutSprite.getShoutItem().getShouttext());
                    banIntent.putExtra("spaceReply_message", shoutSprite.getShoutItem().getId());
                    banIntent.putExtra("spaceReply_author", shoutSprite.getShoutItem().getUserid());
					
					v.getContext().startService(banIntent);
					break;
				case LONGBAN:
					banIntent = new Intent(v.getContext(), SilenceLongService.class);
                    banIntent.putExtra("spaceReply", shoutSprite.getShoutItem().getShouttext());
                    banIntent.putExtra("spaceReply_message", shoutSprite.getShoutItem().getId());
                    banIntent.putExtra("spaceReply_author", shoutSprite.getShoutItem().getUserid());
					
					v.getContext().startService(banIntent);
					break;
				case COMPLAINT:
					banIntent = new Intent(v.getContext(), ComplaintService.class);
                    banIntent.putExtra("spaceReply", shoutSprite.getShoutItem().getShouttext());
                    banIntent.putExtra("spaceReply_message", shoutSprite.getShoutItem().getId());
                    banIntent.putExtra("spaceReply_author", shoutSprite.getShoutItem().getUserid());
					
					v.getContext().startService(banIntent);
					break;
				default:
					break;
			}
        }
    }
}
