/*
 * An application subclass that adds nothing to the default startup.
 */
package com.evmelio.photo.surgery;

import android.app.Application;

public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
