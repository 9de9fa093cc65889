/*
 * When a dialog button is clicked, opens a second dialog in which the user picks the complaint,
 * fifteen or hour option from a radio group of BanButtons, each tagged with a BanType. The
 * positive button receives a com.mironia.ss.app.view.BanOnClickListener built from the group, the
 * context, the sender and the reply; this is a different class from the BanOnClickListener in this
 * package. The close button gets an empty listener. The positive button starts disabled and
 * becomes enabled once an option is checked.
 */
package com.mironia.ss.app.listener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.RadioGroup;

import com.mironia.ss.app.R;
import com.mironia.ss.app.domain.BanType;
import com.mironia.ss.app.view.BanButton;
import com.mironia.ss.app.view.EmptyOnClickListener;

public class BanButtonOnClickListener implements DialogInterface.OnClickListener {
	
	private Context context;
	private final String sender;
	private final String reply;
	
	public BanButtonOnClickListener(Context context, String sender, String reply) {
		this.context = context;
		this.sender = sender;
		this.reply = reply;
	}
	
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {

    	// A new group and new buttons are built on every click, so no selection carries over from
    	// an earlier dialog.
    	final RadioGroup radioGroup = new RadioGroup(context);
    	radioGroup.setBackgroundColor(Color.WHITE);
    	
    	final BanButton radioButtonFifteen = new BanButton(context);
    	radioButtonFifteen.setText(context.getString(R.string.fifteen));
    	radioButtonFifteen.setBanType(BanType.SHORTBAN);
    	radioButtonFifteen.setBackgroundColor(Color.WHITE);
    	
    	final BanButton radioButtonHour = new BanButton(context);
    	radioButtonHour.setText(context.getString(R.string.hour));
    	radioButtonHour.setBanType(BanType.LONGBAN);
    	radioButtonHour.setBackgroundColor(Color.WHITE);
    	
    	final BanButton radioButtonComplaint = new BanButton(context);
    	radioButtonComplaint.setText(context.getString(R.string.complaint));
    	radioButtonComplaint.setBanType(BanType.COMPLAINT);
    	radioButtonComplaint.setBackgroundColor(Color.WHITE);
    	
    	// The order of the addView calls sets the display order: complaint first, then fifteen,
    	// then hour.
    	radioGroup.addView(radioButtonComplaint);
    	radioGroup.addView(radioButtonFifteen);
    	radioGroup.addView(radioButtonHour);
    	
    	final AlertDialog banDialog = new AlertDialog.Builder(context)
        .setTitle(context.getString(R.string.ban))
        .setView(radioGroup)
          .setNegativeButton(context.getString(R.string.close), new EmptyOnClickListener())
          .setPositiveButton(context.getString(R.string.ban), new com.mironia.ss.app.view.BanOnClickListener(radioGroup, context, sender, reply))
          .create();
    	
    	radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// RadioGroup reports -1 when the check is cleared, so only a real selection
				// enables the button. Nothing here disables it again afterwards.
				if(checkedId > 0){
					banDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}
			}
    	});
    	
    	// getButton returns null until the dialog has been shown, so the button can only be
    	// disabled after show().
    	banDialog.show();
    	banDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }
}
