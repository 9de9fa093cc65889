/*
 * Records a voice clip while a button is held, then offers a dialog to replay it and send it. The
 * constructor configures the MediaRecorder, picks an output file (a random name under "sts_cache"
 * on external storage, else the app files directory) and prepares the recorder, so one listener
 * instance records one clip. ACTION_DOWN starts a FileObserver and the recorder. ACTION_UP, or
 * reaching the maximum duration, calls stopRecording, which stops the recorder, closes the
 * recording dialog and builds the send dialog around a MediaPlayer. Sending reads the file,
 * encodes it with Jackson and starts EchoSendingService and ArtifactUsageService. The send button
 * and the send dialog's dismiss listener then release the recorder and delete the file. The flags
 * recording and recordOk, plus mRecorder and outputFile, are shared by all these callbacks.
 */
package com.mironia.ss.app.listener;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mironia.ss.app.R;
import com.mironia.ss.app.domain.Artifact;
import com.mironia.ss.app.service.ArtifactUsageService;
import com.mironia.ss.app.service.EchoSendingService;
import com.mironia.ss.app.utils.SpaceContinuum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class EchoRecordOnTouchListener implements View.OnTouchListener {

    private final Button echoRecordButton;
    /**
     * Recording dialog that holds the status text view; stopRecording dismisses it before opening
     * the send dialog.
     */
    private AlertDialog alertDialog;

    /**
     * Set to true only on the main thread after the first observed write to outputFile, and
     * cleared by stopRecording or the recorder's error listener; stopRecording stops the recorder
     * only while it is true.
     */
    private boolean recording = false;
    /**
     * Cleared by a failure while creating the file, preparing, starting or loading playback;
     * stopRecording reads it to decide between showing the send dialog and just releasing the
     * recorder.
     */
    private boolean recordOk = true;
    /**
     * Set to null by releaseRecorder, which is why every use checks it first.
     */
    private MediaRecorder mRecorder = null;
    private FileObserver fileObserver;
    private Handler handler;
    private TextView recordStateView;

    private File outputFile;

    private static final String LOG_TAG = "EchoRecording";

    public EchoRecordOnTouchListener(Button echoRecordButton, AlertDialog alertDialog) {

        this.echoRecordButton = echoRecordButton;
        this.alertDialog = alertDialog;
        handler = new Handler();

        // MediaRecorder requires the source before the output format and the encoder after it,
        // with prepare() last, so these calls must stay in this order.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        // A maximum duration is given in milliseconds; when it is hit, the recorder stops writing
        // and reports MEDIA_RECORDER_INFO_MAX_DURATION_REACHED to the info listener below.
        mRecorder.setMaxDuration(SpaceContinuum.ECHO_MAX_LENGTH);
        mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder r, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    // Runs the same stop path as releasing the button, so the send dialog opens
                    // even if the finger is still down; a later ACTION_UP then finds recording
                    // false and the dialog already closed, and does nothing more.
                    stopRecording(echoRecordButton.getContext());
                    echoRecordButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.art_echo_orbital, 0, 0, 0);
                }
            }
        });

        // Becomes true only when a file under "sts_cache" was created and is writable; otherwise
        // the internal files directory is used.
        boolean sdOk = false;

        String sdState = android.os.Environment.getExternalStorageState();
        if (!sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
            Log.e(LOG_TAG, "SDcard not found!");
            sdOk = false;
        }

        File repertoryStockage = android.os.Environment.getExternalStorageDirectory();
        boolean result = false;
        File extDir = null;

        if (!repertoryStockage.canWrite()) {
            Log.e(LOG_TAG, "Impossible , you can't write");
            sdOk = false;
        }
        //Write to SDcard
        else {
            //New repertory name
            extDir = new File(repertoryStockage, "sts_cache");
            // mkdir creates only the last path level, and result is true whether the folder was
            // just made or already existed.
            if (!extDir.exists())
                result = extDir.mkdir();
            else
                result = true;
        }

        if (result && extDir != null) {
            try {
                // A random UUID name gives each listener its own file, so two recordings never
                // share a path.
                outputFile = new File(extDir, java.util.UUID.randomUUID().toString() + ".stsecho");
                outputFile.createNewFile();
                //Can write
                if (outputFile.exists() && outputFile.canWrite()) {
                    sdOk = true;
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Problem E/S before recording");
                sdOk = false;
            }
        }

        // Fallback when external storage is unusable; if creating this file also fails, the
        // recording is marked as failed.
        if (!sdOk) {
            File outputDir = echoRecordButton.getContext().getFilesDir();
            if (outputDir != null) {
                try {
                outputFile = new File(outputDir.getAbsolutePath(), java.util.UUID.randomUUID().toString() + ".stsecho");
                outputFile.createNewFile();
                } catch (IOException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                    recordOk = false;
                    Toast.makeText(echoRecordButton.getContext(), R.string.shoutError, Toast.LENGTH_LONG).show();
                }
            }
        }

        if (mRecorder != null && outputFile != null) {
            try {
                FileOutputStream fos = new FileOutputStream(outputFile);
                mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                    @Override
                    public void onError(MediaRecorder mediaRecorder, int what, int extra) {
                        // Clearing the flag makes stopRecording skip stop() after the recorder has
                        // reported an error.
                        recording = false;
                    }
                });
                mRecorder.setOutputFile(fos.getFD());
                mRecorder.prepare();
                // Once prepared, the recorder holds its own copy of the descriptor.
                fos.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
                recordOk = false;
                Toast.makeText(echoRecordButton.getContext(), R.string.shoutError, Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean returnValue = false;
        // The text view is looked up on every press because findViewById on a dialog returns null
        // until its content exists, hence the null checks.
        if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
            recordStateView = (TextView) alertDialog.findViewById(R.id.textView);
            if (mRecorder != null && outputFile != null) {
                try {
                    // FileObserver delivers events on its own background thread, so the UI changes
                    // are posted to the handler created on the constructor's thread.
                    fileObserver = new FileObserver(outputFile.getAbsolutePath(), FileObserver.MODIFY) {
                        @Override
                        public void onEvent(int event, String path) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (recordStateView != null) {
                                        recordStateView.setText(R.string.recording);
                                    }
                                    recording = true;
                                    echoRecordButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_echo_orbital_red, 0, 0, 0);
                                }
                            });
                        }
                    };
                    fileObserver.startWatching();
                    // Watching starts before the recorder so the first write is observed;
                    // MediaRecorder.start throws IllegalStateException if the recorder is not in
                    // the prepared state, e.g. after prepare failed.
                    mRecorder.start();
                } catch (IllegalStateException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                    recordOk = false;
                    Toast.makeText(view.getContext(), R.string.shoutError, Toast.LENGTH_LONG).show();
                }
            }
            // Consuming ACTION_DOWN keeps the following ACTION_UP coming to this listener; other
            // actions such as MOVE or CANCEL fall through and return false.
            returnValue = true;

        } else if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
            echoRecordButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.art_echo_orbital, 0, 0, 0);
            recordStateView = (TextView) alertDialog.findViewById(R.id.textView);
            if (recordStateView != null) {
                recordStateView.setText(R.string.press_record_echo);
            }
            stopRecording(view.getContext());
            returnValue = true;
        }

        return returnValue;
    }


    /**
     * Stops and resets the recorder if it is recording, then, only if the recording dialog is
     * still showing, replaces it with the send dialog, or just releases the recorder when recordOk
     * is false.
     */
    private void stopRecording(Context context) {
        if (mRecorder != null && recording) {
            recording = false;
            if (fileObserver != null) {
                fileObserver.stopWatching();
            }
            // Write events still queued must not mark the stopped recorder as recording again.
            handler.removeCallbacksAndMessages(null);
            mRecorder.stop();
            // reset returns the recorder to its idle state; the native resources are freed only
            // later by releaseRecorder.
            mRecorder.reset();
        }
        // This guard keeps a second call, e.g. max duration followed by ACTION_UP, from opening a
        // second send dialog.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            if (recordOk) {
                final MediaPlayer mediaPlayer = new MediaPlayer();
                final AlertDialog echoSendDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.artifact_orbital_echo)
                        .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (mediaPlayer != null) {
                                    mediaPlayer.release();
                                }
                            }
                        })
                        .create();
                // Tapping outside cannot close it, so it is only closed through its buttons or
                // back, each of which runs the dismiss listener.
                echoSendDialog.setCanceledOnTouchOutside(false);
                // However the send dialog closes, the recorder and the player are released and the
                // clip is deleted.
                echoSendDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        releaseRecorder();
                        mediaPlayer.release();
                        deleteFile();
                    }
                });
                LayoutInflater inflater = LayoutInflater.from(context);
                View view = inflater.inflate(R.layout.echo_send_layout, null, false);

                final TextView lengthView = (TextView) view.findViewById(R.id.echoLengthText);
                try {
                    // As with the recorder, the stream is closed once the player has the
                    // descriptor.
                    FileInputStream fis = new FileInputStream(outputFile);
                    mediaPlayer.setDataSource(fis.getFD());
                    fis.close();
                    mediaPlayer.prepare();
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            int duration = mediaPlayer.getDuration();
                            // Milliseconds to seconds for the "#" placeholder: a duration of 3500
                            // gives "3.5".
                            float secs = duration/1000f;
                            lengthView.setText(lengthView.getText().toString()
                                    .replace("#", String.valueOf(secs)));
                        }
                    });
                } catch (IOException e) {
                    Log.e(LOG_TAG, e.getMessage(), e);
                    Toast.makeText(echoSendDialog.getContext(), R.string.shoutError, Toast.LENGTH_LONG).show();
                    if (echoSendDialog.isShowing()) {
                        echoSendDialog.dismiss();
                    }
                    // With recordOk cleared, the show listener hides the send and play buttons and
                    // puts the error text in the length view.
                    recordOk = false;
                }

                final Button echoSendButton = (Button) view.findViewById(R.id.recordSendButton);
                echoSendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                        }
                        // The progress dialog stays up until a "com.mironia.ss.notification.echo"
                        // broadcast arrives. Its receiver is registered in onCreate and
                        // unregistered in dismiss, so each registration is paired with one
                        // removal.
                        ProgressDialog progressDialog = new ProgressDialog(view.getContext()) {

                            private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    dismiss();
                                }
                            };

                            @Override
                            protected void onCreate(Bundle savedInstanceState) {
                                super.onCreate(savedInstanceState);
                                echoSendDialog.getContext().registerReceiver(broadcastReceiver,
                                        new IntentFilter("com.mironia.ss.notification.echo")
                                );
                            }

                            @Override
                            public void dismiss() {
                                echoSendDialog.getContext().unregisterReceiver(broadcastReceiver);
                                super.dismiss();
                            }
                        };
                        Intent intent = new Intent(view.getContext(), EchoSendingService.class);
                        // Stays empty when the file is missing or reading fails; an empty value
                        // means neither the send service nor the usage count is started.
                        String byteString = "";
                        try {
                            if (outputFile != null && outputFile.exists()) {
                                byte[] audio = FileUtils.readFileToByteArray(outputFile);
                                ObjectMapper objectMapper = new ObjectMapper();
                                // Jackson writes a byte[] as a Base64 string wrapped in JSON
                                // quotes, so a file that was read gives a non-empty value.
                                byteString = objectMapper.writeValueAsString(audio);
                                progressDialog.setMessage(view.getContext().getString(R.string.shoutSending));
                                progressDialog.setIndeterminate(true);
                                // The progress dialog is shown only when there is a file to send,
                                // and it closes when the echo broadcast arrives.
                                progressDialog.show();
                                intent.putExtra("scream", byteString);
                                if (byteString.length() > 0) {
                                    view.getContext().startService(intent);
                                }
                            }
                        } catch (FileNotFoundException e) {
                            Log.e(LOG_TAG, e.getMessage(), e);
                            Toast.makeText(view.getContext(), R.string.shoutError, Toast.LENGTH_LONG).show();
                        } catch (IOException e) {
                            Log.e(LOG_TAG, e.getMessage(), e);
                            Toast.makeText(view.getContext(), R.string.shoutError, Toast.LENGTH_LONG).show();
                        }
                        if (byteString.length() > 0) {
                            Intent orbitalUsage = new Intent(view.getContext(), ArtifactUsageService.class);
                            orbitalUsage.putExtra("com.mironia.ss.app.service.ArtifactUsage.type", Artifact.ORBITAL_ECHO.getType());
                            // The count is passed as a long literal.
                            orbitalUsage.putExtra("com.mironia.ss.app.service.ArtifactUsage.count", 1l);
                            view.getContext().startService(orbitalUsage);
                        }
                        // The send dialog's dismiss listener runs these steps again;
                        // releaseRecorder and deleteFile are safe to repeat because of their null
                        // and exists checks.
                        releaseRecorder();
                        deleteFile();
                        echoSendDialog.dismiss();
                    }
                });
                // Puts back the send button state that the playback click changed.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        echoSendButton.setText(R.string.toShout);
                        echoSendButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.art_echo_orbital, 0, 0, 0);
                        echoSendButton.setEnabled(true);
                        echoSendButton.setBackgroundResource(R.drawable.button_bgr);
                    }
                });
                final Button echoPlaybackButton = (Button) view.findViewById(R.id.playButton);
                if (echoPlaybackButton != null) {
                    echoPlaybackButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Starting playback disables sending until the completion listener
                            // turns the button back on.
                            if (!mediaPlayer.isPlaying()) {
                                mediaPlayer.start();
                                echoSendButton.setText(R.string.playing_echo);
                                echoSendButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_echo_small, 0, 0, 0);
                                echoSendButton.setEnabled(false);
                                echoSendButton.setBackgroundColor(Color.WHITE);
                            }
                        }
                    });
                }
                echoSendDialog.setView(view);
                echoSendDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        // Runs once the dialog is on screen, when the buttons from the inflated
                        // layout can be hidden.
                        if (!recordOk) {
                            echoSendButton.setVisibility(View.GONE);
                            echoPlaybackButton.setVisibility(View.GONE);
                            lengthView.setText(R.string.echo_error);
                        }
                    }
                });
                echoSendDialog.show();
            } else {
                // No send dialog when recording failed; only the recorder is released.
                releaseRecorder();
            }
        }
    }

    private void deleteFile() {
        //Delete also SDcard temporary files
        if (outputFile != null && outputFile.exists()) {
            outputFile.delete();
        }
    }

    /**
     * Clearing the field makes later calls do nothing and makes onTouch skip recording.
     */
    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }

    private class CloseOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            releaseRecorder();
            deleteFile();
        }
    }
}
