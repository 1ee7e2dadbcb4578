/*
 * Pairs a menu entry's display text with an int icon value.
 */
package com.dt.ejobman.models;

public class Menu {
    public String menuText;
    public int icon;

    public Menu(String text, int _icon) {
        this.menuText = text;
        this.icon = _icon;
    }
}
