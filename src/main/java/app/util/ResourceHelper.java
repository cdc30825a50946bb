/*
 * Looks up resource ids by name at run time in this app's package through Resources.getIdentifier,
 * for drawables, view ids, layouts and styles, and reads string resources the same way.
 * getIdentifier returns 0 when no resource of that name and type exists. Some lookups come in an
 * Activity form and a Context form that behave the same.
 */
package app.util;

import android.app.Activity;
import android.content.Context;

/**
 * 获取资源id的辅助类
 */
public class ResourceHelper {

    /**
     * Created on the first getInstance call; the class keeps no instance state, so any instance
     * works the same.
     */
    public static ResourceHelper instance;
    public static ResourceHelper getInstance() {
        if(instance  == null) {
            instance = new ResourceHelper();
        }
        return instance;
    }

    public int getDrawableId(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }


    public int getDrawableIdFromContext(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public int getViewId(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    public int getViewIdFromContext(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public int getLayoutId(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "layout", activity.getPackageName());
    }

    public int getLayoutIdFromContext(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public String getStringResource(Activity activity, String name)
    {
        // For an unknown name the id is 0, and getString then throws Resources.NotFoundException.
        int id = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
        return activity.getResources().getString(id);
    }

    public int getStyleId(Activity activity, String name)
    {
        return activity.getResources().getIdentifier(name, "style", activity.getPackageName());
    }
}
