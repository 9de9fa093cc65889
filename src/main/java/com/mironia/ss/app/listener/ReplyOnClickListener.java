/*
 * Handles a press on a dialog button by hiding that button and opening a second dialog with a
 * five-line editor, prefilled with the saved signature and capped at 144 characters. Non-empty
 * text sent with the positive button goes to ReplySendingService together with the id and user id
 * of the shout held by the ShoutSprite; empty text only dismisses. The View given at construction
 * supplies the context for the editor, the dialog and the service intent.
 */
package com.mironia.ss.app.listener;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.mironia.ss.app.R;
import com.mironia.ss.app.service.ReplySendingService;
import com.mironia.ss.app.ui.ShoutSprite;
import com.mironia.ss.app.view.ShoutEditText;

public class ReplyOnClickListener implements DialogInterface.OnClickListener {

	private ShoutSprite shoutSprite;

	private final View v;

	public ReplyOnClickListener(ShoutSprite shoutSprite, View v) {

		this.shoutSprite = shoutSprite;

		this.v = v;

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		((AlertDialog) dialog).getButton(which).setVisibility(View.INVISIBLE);

		final ShoutEditText input = new ShoutEditText(v.getContext());

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(((AlertDialog) dialog)
						.getContext());

		// An unset signature preference yields an empty editor.
		input.setText(prefs.getString("pref_signature", ""));

		// Equal min and max line counts fix the editor at five lines tall.
		input.setMinLines(5);
		input.setMaxLines(5);

		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(144);
		input.setFilters(filterArray);

		new AlertDialog.Builder(new ContextThemeWrapper(v.getContext(),
				R.style.AppTheme))
				.setTitle(v.getContext().getString(R.string.reply))
				.setView(input)
				.setPositiveButton(
						v.getContext().getString(R.string.reply),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								Editable value = input.getText();

								// Null or empty text sends nothing; the reply dialog just closes.
								if (value == null
										|| value.toString().length() == 0) {

									dialog.dismiss();

								} else {

									Intent replyUploadService = new Intent(
											v.getContext(),
											ReplySendingService.class);

									replyUploadService.putExtra(
											"spaceReply",
											value.toString());

									// These keys match the ComplaintService constants:
									// spaceReply_message carries the shout id and
									// spaceReply_author its user id.
									replyUploadService.putExtra(
											"spaceReply_message",
											shoutSprite.getShoutItem().getId());

									replyUploadService
											.putExtra("spaceReply_author",
													shoutSprite.getShoutItem()
															.getUserid());

									v.getContext().startService(
											replyUploadService);

								}

							}
						})
				.setNegativeButton(v.getContext()
						.getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// Canceled.

							}
						}).show();

		if (input != null) {
			// Posted to the view's queue so the cursor move runs after show(), placing the cursor
			// before the prefilled signature.
			input.post(new Runnable() {
				@Override
				public void run() {
					input.setSelection(0);
				}
			});

		}

	}

}
