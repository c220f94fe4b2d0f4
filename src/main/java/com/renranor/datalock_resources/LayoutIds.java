package com.renranor.datalock_resources;

/**
 * Layout resource IDs, held as numbers like StringResourceIds. res/values/public.xml pins each
 * value to its layout.
 */
public final class LayoutIds {
    /**
     * Each value must equal the one public.xml pins. If they differ, these IDs name other
     * resources.
     */
    public static final int activity_browser = 2131492864;
    public static final int alert_with_edittext = 2131492865;
}
