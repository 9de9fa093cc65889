/*
 * Shows a received echo, which is an audio shout, in a dialog. performClick reads the shout text
 * as JSON into bytes, writes them to a uniquely named file on external storage or else in the
 * app's files directory, and prepares a MediaPlayer on that file for the play button. It then sets
 * up the quantum reply, rangefinder, reply and ban controls from feature flags, stored coordinates
 * and a moderator preference. The fields outputFile and player hold the file and player of the
 * latest click; the dialog's close and dismiss handlers delete that file and release that player.
 */
package com.mironia.ss.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mironia.ss.app.R;
import com.mironia.ss.app.domain.BanType;
import com.mironia.ss.app.listener.BanOnClickListener;
import com.mironia.ss.app.listener.QuantumReplyOnClickListener;
import com.mironia.ss.app.listener.RangeOnClickListener;
import com.mironia.ss.app.listener.ReplyOnClickListener;
import com.mironia.ss.app.utils.Tardis;
import com.mironia.ss.app.view.BanButton;
import com.mironia.ss.app.view.EmptyOnClickListener;
import com.mironia.ss.app.view.MainBackgroundSurface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class EchoSprite extends ShoutSprite {

    private static final String LOG_TAG = "EchoSprite";
    /**
     * Decoded audio of the most recent click; each click replaces it with a fresh random name, and
     * deleteFile removes whatever it points to.
     */
    private File outputFile;
    private MediaPlayer player;

    public EchoSprite(final MainBackgroundSurface mainBackgroundSurface, Resources resources) {
        super(mainBackgroundSurface, resources);
        // Replaces the inherited picture with the echo icon.
        picture = BitmapFactory.decodeResource(resources, R.drawable.echo_icon);
    }

    /**
     * Click on Echo. Play content
     */
    @Override
    public void performClick() {
        // The parent is passed only for layout parameters; the view is not attached and becomes
        // the dialog content through setView.
        final View shout = LayoutInflater.from(mainBackgroundSurface.getContext()).inflate(R.layout.echo_item_layout,
                (ViewGroup) mainBackgroundSurface.getRootView(), false);
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // Jackson turns a JSON string into byte[] by Base64-decoding it, so the shout text is
            // expected to hold the encoded audio.
            final byte[] value = objectMapper.readValue(getShoutItem().getShouttext(), byte[].class);
            boolean sdOk = false;
            final String state = Environment.getExternalStorageState();
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                Log.e(LOG_TAG, "SDcard not found!");
                sdOk = false;
            }
            boolean dirExists = false;
            File repertoryStockage = Environment.getExternalStorageDirectory();
            File externalRepertory = null;
            // If the storage root is not writable, the sts_cache directory is never tried and
            // dirExists stays false.
            if (!repertoryStockage.canWrite()) {
                Log.e(LOG_TAG, "Impossible , you can't write");
                sdOk = false;
            } else {
                externalRepertory = new File(repertoryStockage, "sts_cache");
                if (!externalRepertory.exists()) {
                    // mkdir returns false on failure, which skips the external path below.
                    dirExists = externalRepertory.mkdir();
                } else {
                    dirExists = true;
                }
            }
            if (dirExists && externalRepertory != null) {
                try {
                    // A random UUID name keeps each click from overwriting a file another dialog
                    // may still be playing.
                    outputFile = new File(externalRepertory, UUID.randomUUID().toString() + ".stsecho");
                    outputFile.createNewFile();
                    // sdOk becomes true only here, once the file exists and is writable; in every
                    // other case the internal directory is tried next.
                    if (outputFile.exists() && outputFile.canWrite()) {
                        sdOk = true;
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Problem E/S before recording");
                    sdOk = false;
                }
            }
            // The fallback file lives in the app's private files directory, which needs no storage
            // permission.
            if (!sdOk) {// No SD card... finding local dir
                File internalDir = mainBackgroundSurface.getContext().getFilesDir();
                if (internalDir != null) {
                    try {
                        outputFile = new File(internalDir.getAbsolutePath(), UUID.randomUUID().toString() + ".stsecho");
                        outputFile.createNewFile();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                        Toast.makeText(mainBackgroundSurface.getContext(), R.string.shoutError, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
            if (outputFile != null) {
                // Writes the whole decoded byte array, replacing any existing content of the file.
                FileUtils.writeByteArrayToFile(outputFile, value);
            }
            final TextView textView = (TextView) shout.findViewById(R.id.echoLengthText);
            final Button playButton = (Button) shout.findViewById(R.id.playButton);
            final MediaPlayer mediaPlayer = new MediaPlayer();
            // The dialog's dismiss releases the player of the latest click.
            player = mediaPlayer;
            FileInputStream fileInputStream = new FileInputStream(outputFile);
            mediaPlayer.setDataSource(fileInputStream.getFD());
            // The player holds its own copy of the descriptor.
            fileInputStream.close();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepare() runs synchronously, so getDuration() below already returns the real
            // length.
            mediaPlayer.prepare();
            // When playback ends, the button gets back its idle label, icon and background and is
            // enabled again, so the echo can be replayed.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(final MediaPlayer mp) {
                    playButton.setText(R.string.listen);
                    playButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.art_echo_orbital, 0, 0, 0);
                    playButton.setEnabled(true);
                    playButton.setBackgroundResource(R.drawable.button_bgr);

                }
            });
            // The fraction is kept: 2500 ms shows as "2.5".
            final float secs = mediaPlayer.getDuration() / 1000f;
            // The layout text carries a "#" placeholder; every "#" in it is swapped for the
            // seconds value.
            textView.setText(textView.getText().toString().replace("#", String.valueOf(secs)));
            playButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(final View v) {
                    playButton.setText(R.string.playing_echo);
                    playButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_echo_small, 0, 0, 0);
                    // The button stays disabled while playing, so start() cannot be called again
                    // until the completion listener above has run.
                    playButton.setEnabled(false);
                    playButton.setBackgroundColor(Color.WHITE);
                    mediaPlayer.start();
                }
            });
        } catch (IOException e) {
            // On a decode, file or prepare failure the dialog is still built, but without a
            // working play button, so the user is told.
            e.printStackTrace();
            Toast.makeText(mainBackgroundSurface.getContext(), R.string.shoutError, Toast.LENGTH_LONG)
                    .show();
        }
        // Everything from here runs whether or not the audio could be prepared.
        final Button quantumReply = (Button) shout.findViewById(R.id.quantumReplyButton);
        final Button rangefinder = (Button) shout.findViewById(R.id.rangefinderButton);

        // Activate or hide button
        if (Tardis.isEnableQuantumReply()) {
            quantumReply.setVisibility(Button.VISIBLE);
        } else {
            quantumReply.setVisibility(Button.GONE);
        }
        if (Tardis.isRangefinderEnabled()) {
            rangefinder.setVisibility(Button.VISIBLE);
        } else {
            rangefinder.setVisibility(Button.GONE);
        }
        // The listener is attached even when the button is disabled further down.
        rangefinder.setOnClickListener(new RangeOnClickListener(this));
        // Check that Shout location is not 0,0 and that the user is not also 0,0
        final Double lat = Double.parseDouble(sharedPreferences.getString("com.mironia.ss.app.location.latitude", "0"));
        final Double lon = Double.parseDouble(sharedPreferences.getString("com.mironia.ss.app.location.longtitude", "0"));
        boolean userLocation = false, locationSet = false;
        // (0,0) means no fix, so a user location counts as known if either coordinate is non-zero,
        // for example (0, 12.5).
        if (lat != 0 || lon != 0) {
            userLocation = true;
        }
        if (getShoutItem() != null) {
            final Double[] location = getShoutItem().getLocation();
            // The shout location counts only if it has at least two entries and they are not both
            // zero.
            if (location.length > 1 && (location[0] != 0 || location[1] != 0)) {
                locationSet = true;
            }
        }

        if (locationSet && userLocation) {
            // Ok
            rangefinder.setEnabled(true);
        } else {
            // Not Ok
            rangefinder.setEnabled(false);
            rangefinder.setBackgroundColor(Color.WHITE);
            // When both locations are unknown, the user message set second is the one shown.
            if (!locationSet) {
                rangefinder.setText(R.string.shout_location_inaccurate);
            }
            if (!userLocation) {
                rangefinder.setText(R.string.user_location_inaccurate);
            }

        }

        // A new dialog is built only when none is currently showing, so repeated taps do not stack
        // dialogs.
        if (alertDialog == null || !alertDialog.isShowing()) {
            alertDialog = new AlertDialog.Builder(mainBackgroundSurface.getContext())
                    .setTitle(mainBackgroundSurface.getContext().getString(R.string.listened))
                    .setView(shout)
                    .setPositiveButton(mainBackgroundSurface.getContext().getString(R.string.reply),
                            new ReplyOnClickListener(this, mainBackgroundSurface))
                    .setNegativeButton(mainBackgroundSurface.getContext().getString(R.string.close),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // Close deletes the file at once; the dismiss handler below
                                    // repeats the deletion, which does nothing if the file is
                                    // already gone.
                                    deleteFile();
                                }
                            }).create();
            // Dismiss follows every way the dialog closes, Reply and Ban included, so the
            // temporary file is removed and the latest player released each time.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(final DialogInterface dialog) {
                    deleteFile();
                    if (player != null) {
                        player.release();
                    }
                }
            });
            // Ban opens a second dialog offering three ban kinds, listed as complaint, fifteen and
            // hour.
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, mainBackgroundSurface.getContext().getString(R.string.ban),  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    final RadioGroup radioGroup = new RadioGroup(mainBackgroundSurface.getContext());
                    radioGroup.setBackgroundColor(Color.WHITE);
                    final BanButton radioButtonFifteen = new BanButton(mainBackgroundSurface.getContext());
                    radioButtonFifteen.setText(mainBackgroundSurface.getContext().getString(R.string.fifteen));
                    radioButtonFifteen.setBanType(BanType.SHORTBAN);
                    radioButtonFifteen.setBackgroundColor(Color.WHITE);
                    final BanButton radioButtonHour = new BanButton(mainBackgroundSurface.getContext());
                    radioButtonHour.setText(mainBackgroundSurface.getContext().getString(R.string.hour));
                    radioButtonHour.setBanType(BanType.LONGBAN);
                    radioButtonHour.setBackgroundColor(Color.WHITE);
                    final BanButton radioButtonComplaint = new BanButton(mainBackgroundSurface.getContext());
                    radioButtonComplaint.setText(mainBackgroundSurface.getContext().getString(R.string.complaint));
                    radioButtonComplaint.setBanType(BanType.COMPLAINT);
                    radioButtonComplaint.setBackgroundColor(Color.WHITE);
                    radioGroup.addView(radioButtonComplaint);
                    radioGroup.addView(radioButtonFifteen);
                    radioGroup.addView(radioButtonHour);
                    final AlertDialog banDialog = new AlertDialog.Builder(mainBackgroundSurface.getContext())
                            .setTitle(mainBackgroundSurface.getContext().getString(R.string.ban)).setView(radioGroup)
                            .setNegativeButton(mainBackgroundSurface.getContext().getString(R.string.close),
                                    new EmptyOnClickListener())
                            .setPositiveButton(mainBackgroundSurface.getContext().getString(R.string.ban),
                                    new BanOnClickListener(EchoSprite.this, radioGroup, mainBackgroundSurface))
                            .create();
                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                            // RadioGroup reports -1 when the selection is cleared, so only a
                            // positive id, meaning a checked button, enables Ban.
                            if (checkedId > 0) {
                                banDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            }
                        }
                    });
                    banDialog.show();
                    // getButton returns the button only once the dialog has been shown, so Ban is
                    // disabled after show() and stays off until a choice is made.
                    banDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            });

            quantumReply.setOnClickListener(new QuantumReplyOnClickListener(getShoutItem(), mainBackgroundSurface
                    .getContext(), alertDialog));
            // The dialog must be showing before the getButton calls below, which would otherwise
            // find no buttons.
            if (!alertDialog.isShowing()) {
                alertDialog.show();
            }
            final SharedPreferences sharedPref = mainBackgroundSurface.getContext().getSharedPreferences(
                    mainBackgroundSurface.getContext().getString(R.string.prefs_key), Activity.MODE_PRIVATE);
            // A stored moderation value below 1, including a missing key read as 0, marks a
            // non-moderator.
            if (sharedPref.getLong("com.mironia.ss.app.location.moderation", 0) < 1) {
                // disable ban if user is not a moderator
                // disable reply if already reply
                if (getShoutItem() != null && getShoutItem().getReplied() != null && getShoutItem().getReplied() > 0) {

                    // A non-moderator cannot reply to a shout whose replied count or iReplied
                    // count is above zero.
                    disableReplyButton(mainBackgroundSurface);
                }
                if (getShoutItem() != null && getShoutItem().getiReplied() != null && getShoutItem().getiReplied() > 0) {
                    disableReplyButton(mainBackgroundSurface);

                }
                // Non-moderators never see the Ban button.
                alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(Button.GONE);
            } else {
                // update reply text
                final Button replyButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Moderators can always reply, even to a shout that already has replies.
                replyButton.setEnabled(true);
                // The label shows the sum of both counters, for example replied 3 and iReplied 1
                // give 4.0, rounded to 4, so the button reads the reply label followed by " [4]".
                final double doubleValue = getShoutItem().getReplied() == null ? 0f : getShoutItem()
                        .getReplied().doubleValue();
                final Double replied = doubleValue
                        + (getShoutItem().getiReplied() == null ? 0 : getShoutItem().getiReplied().longValue());
                replyButton.setText(mainBackgroundSurface.getContext().getString(R.string.reply) + " ["
                        + Math.round(replied) + "]");
                replyButton.invalidate();
            }
        }

    }

    /**
     * Removes only the file of the most recent click, because outputFile is overwritten on each
     * click.
     */
    private void deleteFile() {
        if (outputFile != null && outputFile.exists()) {
            outputFile.delete();
        }
    }
}
