// Stands in for the LitePal library's LitePalApplication (no package registry serves LitePal).
package org.litepal;

import android.app.Application;
import android.content.Context;

/**
 * Application that records itself as the context LitePal's DataSupport opens its database
 * with. Each new instance replaces the previous one, so DataSupport follows it to a fresh
 * database helper.
 */
public class LitePalApplication extends Application {

    private static Context sContext;

    public LitePalApplication() {
        sContext = this;
    }

    /**
     * The context of the latest LitePalApplication; throws if none has been created.
     */
    public static Context getContext() {
        if (sContext == null) {
            throw new IllegalStateException("LitePalApplication is not the application class");
        }
        return sContext;
    }
}
