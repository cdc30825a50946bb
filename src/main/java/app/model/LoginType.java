/*
 * Plain data holder with public mutable fields and no logic; callers set each field directly.
 */
package app.model;

import android.graphics.drawable.Drawable;

/**
 * One button of the login-type list: its item type, text, icon and background.
 */
public class LoginType {
    public int type;

    public String title;

    public int iconId;

    public Drawable background;
}
