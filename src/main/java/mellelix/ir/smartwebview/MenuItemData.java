package mellelix.ir.smartwebview;

/**
 * Mutable holder for one menu entry. Every field stays null until its setter is called.
 */
public class MenuItemData {
    private  String label;
    private  String url;
    private  String name;
    private  String icon;

    public String getTitle()   {return label;}
    public String getValue()     { return url; }
    public String getAction()    { return name; }
    public String getIcon()    { return icon; }

    public void setLabel(String label){this.label=label;}
    public void setUrl(String url) {this.url = url; }
    public void setSummary(String sum){this.summary=sum;}
    public void setName(String name) {this.name = name; }
    public void setIcon(String icon) { this.icon = icon;}
    private String summary;
}
