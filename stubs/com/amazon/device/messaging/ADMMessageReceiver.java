package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Amazon Device Messaging's receiver, which no registry here serves: it hands each
 * ADM broadcast on to the given handler service.
 */
public class ADMMessageReceiver extends BroadcastReceiver {
	private final Class<?> mHandler;

	public ADMMessageReceiver(Class<?> handler) {
		mHandler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClass(context, mHandler));
	}
}
