/*
 * Edits the notification settings (vibration, alerts for new shouts and alerts for replies) as a
 * NotificationScheme, stored in the preference as a JSON string via a shared Jackson ObjectMapper.
 * onCreateDialogView parses the stored JSON into notificationScheme, and the three checkbox
 * listeners write straight into that object. onDialogClosed turns it back into JSON and persists
 * it only if the dialog was confirmed. Cancelling discards the edits, because the next opening
 * parses the stored value again.
 */
package com.mironia.ss.app.view;

import android.content.Context;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mironia.ss.app.R;
import com.mironia.ss.app.domain.NotificationScheme;

import java.io.IOException;

public class NotificationPreference extends DialogPreference {

    /**
     * JSON of a freshly built NotificationScheme, so the defaults come from that class; stays null
     * if serialization fails in the constructor.
     */
    private String mDefaultValue = null;
    private String mCurrentValue;
    /**
     * Static, so all instances share one mapper.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();
    private NotificationScheme notificationScheme;

    public NotificationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            mDefaultValue = objectMapper.writeValueAsString(new NotificationScheme());
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }
    public NotificationPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        try {
            mDefaultValue = objectMapper.writeValueAsString(new NotificationScheme());
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

    }

    protected View onCreateDialogView() {
        mCurrentValue = getPersistedString(mDefaultValue);
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View theView = li.inflate(R.layout.notification_layout, null);
        try {
            notificationScheme = objectMapper.readValue(mCurrentValue, NotificationScheme.class);
            CheckBox checkVibra = (CheckBox)theView.findViewById(R.id.checkVibra);
            CheckBox checkNewShouts = (CheckBox)theView.findViewById(R.id.checkNewShouts);
            CheckBox checkReplies = (CheckBox)theView.findViewById(R.id.checkReplies);

            // Listeners are attached before the initial setChecked calls, so any call that changes
            // a box also fires its listener, which writes back the value just read.
            checkVibra.setOnCheckedChangeListener(new VibraChangeListener());
            checkNewShouts.setOnCheckedChangeListener(new OnNewChangeListener());
            checkReplies.setOnCheckedChangeListener(new OnReplyChangeListener());

            checkVibra.setChecked(notificationScheme.isVibration());
            checkNewShouts.setChecked(notificationScheme.isOnNewShouts());
            checkReplies.setChecked(notificationScheme.isOnResponces());

        } catch (IOException e) {
            e.printStackTrace();
            // An unreadable stored value is replaced by the default scheme when confirmed.
            notificationScheme = new NotificationScheme();
        }
        theView.setBackgroundColor(Color.WHITE);
        return theView;
    }


    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        try {
            // The scheme is serialized on every close, but persistString runs only for a positive
            // result; after a cancel, mCurrentValue holds the edits until the next opening reloads
            // storage.
            mCurrentValue = objectMapper.writeValueAsString(notificationScheme);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        if (positiveResult) {
            if (shouldPersist()) {
                persistString(mCurrentValue);
            }
            notifyChanged();
        }
    }

    private class VibraChangeListener implements CompoundButton.OnCheckedChangeListener{

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Each listener changes one field of the shared notificationScheme; nothing reaches
            // storage until onDialogClosed.
            notificationScheme.setVibration(isChecked);
        }
    }

    private class OnNewChangeListener implements CompoundButton.OnCheckedChangeListener{

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            notificationScheme.setOnNewShouts(isChecked);
        }
    }

    private class OnReplyChangeListener implements CompoundButton.OnCheckedChangeListener{

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            notificationScheme.setOnResponces(isChecked);

        }
    }
}
