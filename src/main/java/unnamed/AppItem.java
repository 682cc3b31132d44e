/*
 * A plain bean for one more-apps entry, with no logic. AppAdapter shows getName and uses getIcon
 * both as the download URL and as its cache key, so items sharing an icon URL share one download.
 */
package unnamed;

/**
 * One entry of the more-apps list: its name, the link that installs it, its icon's URL and its
 * status.
 */
public class AppItem {
    private String name;
    private String link;
    private String icon;
    private String status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
