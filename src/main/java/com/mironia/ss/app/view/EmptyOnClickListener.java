/*
 * A dialog button listener that does nothing, so a button can close the dialog without any further
 * action.
 */
package com.mironia.ss.app.view;

import android.content.DialogInterface;

public class EmptyOnClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
