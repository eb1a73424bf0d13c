/*
 * Draws a random non-negative id once per process start and keeps it in a static field.
 */
package mellelix.ir.smartwebview;

import android.app.Application;

import java.security.SecureRandom;

/**
 * The app's Application: makes a random id for this start of the app.
 */
public class NovinApp extends Application {

    private static int startId;

    @Override
    public void onCreate() {
        super.onCreate();
        // The value ranges from 0 to MAX_VALUE - 1. Before onCreate runs, getStartId returns 0.
        startId = new SecureRandom().nextInt(Integer.MAX_VALUE);
    }

    public static int getStartId() {
        return startId;
    }
}
