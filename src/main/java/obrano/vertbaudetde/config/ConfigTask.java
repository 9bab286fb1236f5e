/*
 * Holds one task row as package-visible fields, set one at a time through setters. It has no
 * getters, so code in this package can read the fields directly. Every string field stays null and
 * menu stays 0 until its setter runs. The expiration field is kept as the raw string it is given,
 * not as a parsed date.
 */
package obrano.vertbaudetde.config;

/**
 * One row of the config provider's tasks table, as UiUtils.getTaskFromCursor reads it.
 */
public class ConfigTask {
    String tag;
    String pages;
    String subtitle;
    String title;
    int menu;
    String icon;
    String type;
    String lib;
    String desc;
    String url;
    String expiration;

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setPages(String pages) {
        this.pages = pages;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMenu(int menu) {
        this.menu = menu;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLib(String lib) {
        this.lib = lib;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }
}
