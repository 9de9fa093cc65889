/*
 * An AsyncTask whose background step does no work and returns null.
 */
package com.mironia.ss.app.rest;

import android.os.AsyncTask;

public class SlowpokeTask extends AsyncTask<String, Void, String> {

	@Override
	protected String doInBackground(String... params) {
		
		return null;
	}

}
