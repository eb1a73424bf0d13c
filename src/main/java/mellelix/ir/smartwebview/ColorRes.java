/*
 * Re-exports the app's colour resource ids as constants, so other code reaches them through this
 * one class.
 */
package mellelix.ir.smartwebview;

/**
 * Colour resource ids.
 */
public abstract class ColorRes {
    public static final int statusBarColor = R.color.statusBarColor;
    public static final int splashStatusBarColor = R.color.splashStatusBarColor;
    public static final int fabNormal = R.color.fabNormal;
    public static final int fabPressed = R.color.fabPressed;
}
