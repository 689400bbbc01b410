/*
 * wrapContext copies the base context's configuration, sets that copy's locale to
 * Locale.getDefault() and returns a context built from it, so resources follow that locale while
 * the base configuration stays unchanged.
 */
package com.renvorio.android.arziroqrplus.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives screens the app's locale, the device's default one.
 */
public final class AppLocale {
    private AppLocale() {
    }

    public static Context wrapContext(Context base) {
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(Locale.getDefault());
        return base.createConfigurationContext(configuration);
    }
}
