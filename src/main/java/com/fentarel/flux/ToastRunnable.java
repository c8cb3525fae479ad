/*
 * Shows one long toast with the given context and message; RunFluxService posts it to a Handler so
 * it runs on the main thread.
 */
package com.fentarel.flux;

import android.content.Context;
import android.widget.Toast;

public class ToastRunnable implements Runnable {
	String message;
	private final Context context;
	public ToastRunnable(Context context, String message) {
		this.context = context;
		this.message = message;
	}
	@Override
	public void run() {
		Toast.makeText(this.context, this.message, Toast.LENGTH_LONG)
				.show();
	}
}
