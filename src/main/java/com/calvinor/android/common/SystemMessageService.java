/*
 * Constants shared by the sender and the receiver of the system-message broadcast: the intent
 * extra keys and an action name scoped to the package.
 */
package com.calvinor.android.common;

import android.content.Context;

/**
 * Names the broadcast that carries a system message from the application to the launcher.
 */
public final class SystemMessageService {

    public static final String EXTRA_TITLE = "title";

    public static final String EXTRA_TEXT = "text";

    private SystemMessageService() {
    }

    /**
     * Prefixing the package name gives each app that uses this code its own action.
     */
    public static String getAction(Context context) {
        return context.getPackageName() + ".SYSTEM_MESSAGE";
    }
}
