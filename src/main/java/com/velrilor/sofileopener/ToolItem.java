/*
 * Immutable record that groups a tool's id, display texts, icon resource and package name; all
 * fields are set once in the constructor and never change.
 */
package com.velrilor.sofileopener;

public class ToolItem {
    public final String id;
    public final String title;
    public final String subtitle;
    public final int iconRes;
    public final String packageName;

    public ToolItem(String id, String title, String subtitle, int iconRes, String packageName) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.iconRes = iconRes;
        this.packageName = packageName;
    }
}
