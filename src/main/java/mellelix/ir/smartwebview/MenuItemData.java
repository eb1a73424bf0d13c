/*
 * Mutable holder of five strings (title, value, action, icon, summary) that start null and are
 * filled only through setters; four of them are read back through getters, while summary has a
 * setter but no getter.
 */
package mellelix.ir.smartwebview;

public class MenuItemData {
    private  String title;
    private  String value;
    private  String action;
    private  String icon;

    public String getTitle()   {return title;}
    public String getValue()     { return value; }
    public String getAction()    { return action; }
    public String getIcon()    { return icon; }

    public void setTitle(String title){this.title=title;}
    public void setValue(String value) {this.value = value; }
    public void setSummary(String sum){this.summary=sum;}
    public void setAction(String action) {this.action = action; }
    public void setIcon(String icon) { this.icon = icon;}
    private String summary;
}
