/*
 * Shows a dialog for a tapped shout with its text and Reply, Close and Ban buttons, and hands any
 * chosen action to a background service by intent. Reply opens a second dialog and sends its text
 * to ReplySendingService. Ban opens a radio dialog whose choice starts SilenceShortService,
 * SilenceLongService or ComplaintService. A long named moderation in the app's preference file
 * sets the mode: below 1, Ban is hidden and Reply is disabled for shouts already replied to;
 * otherwise Reply shows a reply count.
 */
package com.mironia.ss.app.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mironia.ss.app.R;
import com.mironia.ss.app.domain.BanType;
import com.mironia.ss.app.domain.ShoutItem;
import com.mironia.ss.app.service.ComplaintService;
import com.mironia.ss.app.service.ReplySendingService;
import com.mironia.ss.app.service.SilenceLongService;
import com.mironia.ss.app.service.SilenceShortService;

public class ShoutItemViewOnClickListener implements View.OnClickListener {

	/**
	 * Read through getShoutItem at each button press, so calling setShoutItem while a dialog is
	 * open changes which shout the later intents name.
	 */
	private ShoutItem shoutItem;
	/**
	 * Kept between clicks so that a tap while the dialog is still showing builds nothing new.
	 */
	private AlertDialog alertDialog;

	public ShoutItemViewOnClickListener(ShoutItem shoutItem) {
		this.shoutItem = shoutItem;
	}

	public ShoutItem getShoutItem() {
		return shoutItem;
	}

	public void setShoutItem(ShoutItem shoutItem) {
		this.shoutItem = shoutItem;
	}

	@Override
	public void onClick(final View v) {
		TextView textView = new TextView(v.getContext());
		textView.setText(getShoutItem().getShouttext());
		textView.setGravity(Gravity.CENTER);
		textView.setBackgroundColor(Color.WHITE);
		// A closed or never-built dialog is rebuilt, so its text and buttons match the current
		// shout item.
		if (alertDialog == null || !alertDialog.isShowing()) {
			alertDialog = new AlertDialog.Builder(v.getContext())
					.setTitle(v.getContext().getString(R.string.listened))
					.setView(textView)
					.setPositiveButton(v.getContext().getString(R.string.reply), new ReplyOnClickListener(v))
					.setNegativeButton(v.getContext().getString(R.string.close), new EmptyOnClickListener())
					.create();
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, v.getContext().getString(R.string.ban),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {

							// Each press of Ban builds a fresh radio group and ban dialog.
							RadioGroup radioGroup = new RadioGroup(v.getContext());
							radioGroup.setBackgroundColor(Color.WHITE);
							BanButton radioButtonFifteen = new BanButton(v.getContext());
							radioButtonFifteen.setText(v.getContext().getString(R.string.fifteen));
							radioButtonFifteen.setBanType(BanType.SHORTBAN);
							radioButtonFifteen.setBackgroundColor(Color.WHITE);
							BanButton radioButtonHour = new BanButton(v.getContext());
							radioButtonHour.setText(v.getContext().getString(R.string.hour));
							radioButtonHour.setBanType(BanType.LONGBAN);
							radioButtonHour.setBackgroundColor(Color.WHITE);
							BanButton radioButtonComplaint = new BanButton(v.getContext());
							radioButtonComplaint.setText(v.getContext().getString(R.string.complaint));
							radioButtonComplaint.setBanType(BanType.COMPLAINT);
							radioButtonComplaint.setBackgroundColor(Color.WHITE);
							// The buttons appear in this order, complaint first, not in the order
							// they were built.
							radioGroup.addView(radioButtonComplaint);
							radioGroup.addView(radioButtonFifteen);
                            radioGroup.addView(radioButtonHour);
                            final AlertDialog banDialog = new AlertDialog.Builder(v.getContext()).setTitle(
									v.getContext().getString(R.string.ban)).setView(radioGroup).setNegativeButton(
									v.getContext().getString(R.string.close), new EmptyOnClickListener())
									.setPositiveButton(v.getContext().getString(R.string.ban),
											new BanOnClickListener(radioGroup, v)).create();
							radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(RadioGroup group, int checkedId) {
									// Any real button id enables Ban. RadioGroup reports -1 when
									// the check is cleared, and nothing disables the button again.
									if (checkedId > 0) {
										banDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
									}
								}
							});
							banDialog.show();
							// getButton returns the button only once the dialog is shown, so this
							// runs after show() and leaves Ban greyed out until an option is
							// checked.
							banDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
						}
					});
			if (!alertDialog.isShowing()) {
				alertDialog.show();
			}
			SharedPreferences sharedPrefs = v.getContext().getSharedPreferences(
					v.getContext().getString(R.string.prefs_key), Context.MODE_PRIVATE);
			// A missing moderation value reads as 0 and takes this branch.
			if(sharedPrefs.getLong("com.mironia.ss.app.location.moderation", 0l) < 1) {
				if (getShoutItem() != null && getShoutItem().getReplied() != null
						&& getShoutItem().getReplied() > 0) {
					// A reply count above zero in either field disables Reply. When both are above
					// zero, the button is disabled twice with the same result.
					disableReplyButton(v);
				}
				if (getShoutItem() != null && getShoutItem().getiReplied() != null
						&& getShoutItem().getiReplied() > 0) {
					disableReplyButton(v);
				}
				alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
			} else {
				Button replyButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				replyButton.setEnabled(true);
				// Null counts are treated as zero. Replied 2.0 with iReplied null labels the
				// button with the reply text and [2]; replied 1.0 with iReplied 2 gives [3].
				Double replies = getShoutItem().getReplied() != null ? getShoutItem().getReplied() : 0d;
				replies += getShoutItem().getiReplied() != null ? getShoutItem().getiReplied() : 0;
				replyButton.setText(v.getContext().getString(R.string.reply) + " [" + Math.round(replies) + "]");
				replyButton.invalidate();
			}
		}
	}
	
	/**
	 * Greys out the first dialog's positive button and relabels it with the already-replied text.
	 * It relies on the dialog having been shown.
	 */
	private void disableReplyButton(View v) {
		Button replyButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		replyButton.setEnabled(false);
		replyButton.setText(v.getContext().getString(R.string.alreadyReplied));
		replyButton.invalidate();
	}

	/**
	 * Reads the checked option only when Ban is pressed and maps its BanType to the service to
	 * start.
	 */
	private class BanOnClickListener implements DialogInterface.OnClickListener {
		private final RadioGroup radioGroup;
		private final View v;

		public BanOnClickListener(final RadioGroup radioGroup, final View v) {
			this.radioGroup = radioGroup;
			this.v = v;
		}

		@Override
		public void onClick(final DialogInterface dialog, final int whichButton) {
			int buttonId = radioGroup.getCheckedRadioButtonId();
			// With no selection the id is -1, so nothing is sent.
			if (buttonId > 0) {
				BanButton checkedButton = (BanButton) radioGroup.findViewById(buttonId);
				switch (checkedButton.getBanType()) {
				case SHORTBAN:
					Intent silenceShortIntent = new Intent(v.getContext(), SilenceShortService.class);
					// The three extras hold the shout's own text, its id and its author id. These
					// are the same keys the reply intent fills with the typed text.
					silenceShortIntent.putExtra("spaceReply", getShoutItem().getShouttext());
					silenceShortIntent.putExtra("spaceReply_message", getShoutItem().getId());
					silenceShortIntent.putExtra("spaceReply_author", getShoutItem().getUserid());
					v.getContext().startService(silenceShortIntent);
					break;
				case LONGBAN:
					Intent silenceLongIntent = new Intent(v.getContext(), SilenceLongService.class);
					silenceLongIntent.putExtra("spaceReply", getShoutItem().getShouttext());
					silenceLongIntent.putExtra("spaceReply_message", getShoutItem().getId());
					silenceLongIntent.putExtra("spaceReply_author", getShoutItem().getUserid());
					v.getContext().startService(silenceLongIntent);
					break;
				case COMPLAINT:
					Intent complaintIntent = new Intent(v.getContext(), ComplaintService.class);
					complaintIntent.putExtra("spaceReply", getShoutItem().getShouttext());
					complaintIntent.putExtra("spaceReply_message", getShoutItem().getId());
					complaintIntent.putExtra("spaceReply_author", getShoutItem().getUserid());
					v.getContext().startService(complaintIntent);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Replaces the pressed Reply action with a text dialog and sends the entered text as a reply
	 * to the shout.
	 */
	private class ReplyOnClickListener implements DialogInterface.OnClickListener {
		private final View v;

		public ReplyOnClickListener(final View v) {
			this.v = v;
		}

		@Override
		public void onClick(final DialogInterface dialog, final int whichButton) {
			((AlertDialog) dialog).getButton(whichButton).setVisibility(View.INVISIBLE);
			final ShoutEditText input = new ShoutEditText(v.getContext());
			// The signature comes from the default preference file, not the prefs_key file read in
			// onClick. It is empty when unset.
			input.setText(PreferenceManager.getDefaultSharedPreferences(((AlertDialog) dialog).getContext()).getString(
					"pref_signature", ""));
			input.setMinLines(5);
			input.setMaxLines(5);
			InputFilter[] filterArray = new InputFilter[1];
			// Caps the entry at 144 characters.
			filterArray[0] = new InputFilter.LengthFilter(144);
			input.setFilters(filterArray);
			new AlertDialog.Builder(new ContextThemeWrapper(v.getContext(), R.style.AppTheme))
					.setTitle(v.getContext().getString(R.string.reply))
					.setView(input)
					.setPositiveButton(v.getContext().getString(R.string.reply),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int whichButton) {
									Editable value = input.getText();
									// An empty entry sends nothing. Since the field starts with
									// the signature, this happens only when the user clears it or
									// no signature is set.
									if (value == null || value.toString().length() == 0) {
										dialog.dismiss();
									} else {
										Intent intent = new Intent(v.getContext(), ReplySendingService.class);
										intent.putExtra("spaceReply", value.toString());
										intent.putExtra("spaceReply_message", getShoutItem().getId());
										intent.putExtra("spaceReply_author", getShoutItem().getUserid());
										v.getContext().startService(intent);
									}
								}
							})
					.setNegativeButton(v.getContext().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int whichButton) {
								}
							}).show();
			if (input != null) {
				// Posted so the cursor goes to position 0 after the dialog has shown the field,
				// which puts typed text before the signature.
				input.post(new Runnable() {
					@Override
					public void run() {
						input.setSelection(0);
					}
				});

			}
		}
	}

}
