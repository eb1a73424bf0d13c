/*
 * Re-exports the drawable ids of the floating menu's icons as constants. FabMenuTest compares each
 * button's icon with these values, so an item's icon must resolve to one of them.
 */
package mellelix.ir.smartwebview;

/**
 * Drawable ids of the FAB menu's icons.
 */
public abstract class IconRes {
    public static final int share = R.drawable.ic_share;
    public static final int exit = R.drawable.ic_exit;
    public static final int contactPhone = R.drawable.ic_contact_phone;
    public static final int contactMail = R.drawable.ic_contact_mail;
    public static final int person = R.drawable.ic_person;
    public static final int favorite = R.drawable.ic_favorite;
    public static final int home = R.drawable.ic_home;
    public static final int shopping = R.drawable.ic_shopping;
}
