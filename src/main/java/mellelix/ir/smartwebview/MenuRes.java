/*
 * Holds the id of the main menu resource as a constant.
 */
package mellelix.ir.smartwebview;

/**
 * Menu resource ids.
 */
public abstract class MenuRes {
    public static final int mainMenu = R.menu.main_menu;
}
