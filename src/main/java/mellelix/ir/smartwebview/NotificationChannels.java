/*
 * Abstract holder whose static initialize method has an empty body and does nothing.
 */
package mellelix.ir.smartwebview;

public abstract class NotificationChannels {

    public static void initialize() {
    }
}
