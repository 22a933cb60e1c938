// Stand-in for Firebase Cloud Messaging, which can't be had here: the members that HomeActivity
// calls, compiled with the app. getToken() answers a real play-services Task with a push token
// made once per run, shaped like a real one.
package com.google.firebase.messaging;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public final class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final String TOKEN = randomPart(16) + ":APA91b" + randomPart(100);

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        // This is always an already-finished task here; the real getToken may finish later, after
        // fetching the token.
        return Tasks.forResult(TOKEN);
    }

    private static String randomPart(int bytes) {
        byte[] random = new byte[bytes];
        new SecureRandom().nextBytes(random);
        return Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
