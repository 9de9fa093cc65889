/*
 * Lets the user pick a background image or fall back to the built-in one, storing the choice as
 * one string where "none" means the default. Each time the dialog opens, onCreateDialogView
 * reloads the stored value into mCurrentValue. The checkbox and the picker button then change that
 * value, and onDialogClosed writes it only on a positive result. Image picking runs through the
 * hosting activity, which must pass the chosen location back through updateSelection while the
 * dialog is still showing.
 */
package com.mironia.ss.app.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mironia.ss.app.R;

public class BackgroundPreference extends DialogPreference {

    /**
     * Sentinel stored when no custom image is chosen; MainBackgroundSurface compares against the
     * same literal when it loads the background.
     */
    private final String mDefaultValue = "none";
    /**
     * Working value edited by the dialog; a cancelled dialog leaves it changed, but the next
     * onCreateDialogView reloads it from storage.
     */
    private String mCurrentValue;

    public BackgroundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public BackgroundPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // transform to string and persist
            if (shouldPersist()) {
                persistString(mCurrentValue);
            }
            notifyChanged();
        }
    }

    protected View onCreateDialogView() {

        mCurrentValue = getPersistedString(mDefaultValue);

        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View theView = li.inflate(R.layout.dialog_background, null);

        final CheckBox checkDefault = (CheckBox) theView.findViewById(R.id.checkDefault);
        final TextView selectedLabel = (TextView) theView.findViewById(R.id.textViewSelected);
        final TextView selectedName = (TextView) theView.findViewById(R.id.textSelectedName);
        final Button selectBackground = (Button) theView.findViewById(R.id.chooseBgrButton);

        selectedName.setText(mCurrentValue);

        // Only the default value starts with the checkbox ticked and the picker controls greyed
        // out; any other string is shown as the selected name with the controls enabled.
        if (mCurrentValue.equals(mDefaultValue)) {
            checkDefault.setChecked(true);
            selectedLabel.setEnabled(false);
            selectedName.setEnabled(false);
            selectBackground.setEnabled(false);
        }


        checkDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                selectedLabel.setEnabled(!isChecked);
                selectedName.setEnabled(!isChecked);
                selectBackground.setEnabled(!isChecked);
                // Unticking does not restore the earlier choice: the value stays "none" until
                // updateSelection supplies a new one.
                if (isChecked) {
                    mCurrentValue = mDefaultValue;
                }
            }
        });

        selectBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                // The request code depends on the API level, so the activity receiving the result
                // has to accept both. Casting the context to Activity requires the preference to
                // be hosted in one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ((Activity)getContext()).startActivityForResult(intent, 19);
                } else {
                    ((Activity)getContext()).startActivityForResult(intent, 1);
                }
            }
        });

        theView.setBackgroundColor(Color.WHITE);
        return theView;
    }


    public void updateSelection(String url) {
        // getDialog returns null when no dialog is showing, so this must only be called while the
        // dialog is open; the value is persisted later, on a positive close, not here.
        TextView selectedName = (TextView) getDialog().findViewById(R.id.textSelectedName);
        selectedName.setText(url);
        this.mCurrentValue = url;
    }


}
