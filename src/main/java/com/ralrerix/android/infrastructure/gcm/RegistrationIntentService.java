/*
 * Registers the push token off the main thread. register prefers the token stored by onNewToken
 * and falls back to asking Firebase. It then stores the token with the intent's user id and sends
 * it to the server through TokenUtils.
 */
package com.ralrerix.android.infrastructure.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.ralrerix.android.network.TokenUtils;

/**
 * After a login: gets the device's push token and registers it with the project's server
 * (extras serverUrl, projectID, sessionState, userID). The user id is kept so that a pushed
 * document opens only for the user it was sent to.
 */
public final class RegistrationIntentService {
    static final String PREF_PUSH_USER = "mstrPushUser";

    private RegistrationIntentService() {
    }

    public static void startRegistration(final Context context, final Intent intent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                register(context, intent);
            }
        }, "PushRegistration").start();
    }

    static void register(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // the token the push service gave MstrFcmListenerService.onNewToken, else the current one
        String token = prefs.getString(TokenUtils.PREF_PUSH_TOKEN, null);
        if (token == null) {
            token = FirebaseMessaging.getInstance().getToken();
        }
        // With no token at all, nothing is stored or sent.
        if (token == null) {
            return;
        }
        // The token is written back so that TokenUtils.sendTokenToServer, which reads it from the
        // same preferences, finds it even when it came from Firebase.
        prefs.edit().putString(TokenUtils.PREF_PUSH_TOKEN, token)
                .putString(PREF_PUSH_USER, intent.getStringExtra("userID")).apply();
        // The serverUrl extra is passed both as the request URL and as the server parameter, with
        // unregister false.
        TokenUtils.sendTokenToServer(context, prefs, intent.getStringExtra("serverUrl"), intent.getStringExtra("projectID"),
                intent.getStringExtra("serverUrl"), intent.getStringExtra("sessionState"), false);
    }
}
