/*
 * Holds the raw resource id of the splash video as a constant.
 */
package mellelix.ir.smartwebview;

/**
 * Raw resource ids.
 */
public abstract class RawRes {
    public static final int splashVideo = R.raw.splash_video;
}
