/*
 * Re-exports the layout ids as constants: the main screen, three splash variants, the exit dialog
 * and the screen that DisableActivity sets.
 */
package mellelix.ir.smartwebview;

/**
 * Layout resource ids.
 */
public abstract class LayoutRes {
    public static final int mainLayout = R.layout.main_layout;
    public static final int splashLayout1 = R.layout.splash_layout1;
    public static final int splashLayout2 = R.layout.splash_layout2;
    public static final int splashLayout3 = R.layout.splash_layout3;
    public static final int exitDialogLayout = R.layout.exit_dialog_layout;
    public static final int disableLayout = R.layout.disable_layout;
}
