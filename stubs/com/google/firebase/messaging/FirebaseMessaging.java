/*
 * Stand-in for Firebase Cloud Messaging (Google's push service can't be reached from here): only
 * the members this app calls. getToken completes with a random token made once for this app
 * instance; as with the real client, its listeners run later on the main thread.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final String token;

    private FirebaseMessaging() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        token = sb.toString();
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * The token never changes or touches the network, unlike the real fetch.
     */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
