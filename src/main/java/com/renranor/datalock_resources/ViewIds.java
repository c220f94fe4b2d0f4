package com.renranor.datalock_resources;

/**
 * View IDs, held as numbers like StringResourceIds. res/values/public.xml pins each value to its id.
 */
public final class ViewIds {
    /**
     * Must match the values pinned in public.xml, or lookups find other views or none.
     */
    public static final int toolbar = 2131296256;
    public static final int tv_title = 2131296257;
    public static final int web_view = 2131296258;
    public static final int et_general = 2131296259;
}
