package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

/**
 * Stand-in for Amazon Device Messaging's handler base, which no registry here serves: it turns
 * the broadcasts that ADMMessageReceiver hands on into calls of the four handler methods.
 */
public abstract class ADMMessageHandlerBase extends IntentService {
	private static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
	private static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";

	public ADMMessageHandlerBase(String name) {
		super(name);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(intent);
		} else if (ACTION_REGISTRATION.equals(intent.getAction())) {
			if (intent.getStringExtra("error") != null) {
				onRegistrationError(intent.getStringExtra("error"));
			} else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(intent.getStringExtra("unregistered"));
			} else {
				onRegistered(intent.getStringExtra("registration_id"));
			}
		}
	}

	protected abstract void onMessage(Intent intent);

	protected abstract void onRegistrationError(String error);

	protected abstract void onRegistered(String registrationId);

	protected abstract void onUnregistered(String registrationId);
}
