/*
 * Shows the splash layout for 2000 ms, then starts the login activity and finishes itself so it is
 * removed from the back stack. Before onCreate, attachBaseContext reads the "LANG" preference
 * (default "fa") into program.Lang and wraps the base context in that locale. Other activities,
 * such as actLight's setLocale, reuse program.Lang. The back key is intercepted for the whole time
 * the splash is shown.
 */
package com.dravavik.ngv.senveera.Desktop;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;
import com.dravavik.ngv.senveera.user.actlogin;

import java.util.Locale;

public class actSplachScreen extends Activity {

    private SharedPreferences preferences;
    private String currentLang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_splach_screen);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        int SPLASH_DISPLAY_LENGTH = 2000;
        new Handler().postDelayed(new Runnable() {

            /*
             * Showing splash screen with a timer.
             */

            @Override
            public void run() {
                // Start the login activity once the timer is over
                Intent i = new Intent(actSplachScreen.this, actlogin.class);
                startActivity(i);

                // close this activity
                finish();
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so the preferences are read from newBase here;
        // onCreate fetches them again for the field.
        preferences = PreferenceManager.getDefaultSharedPreferences(newBase);
        final String currentLang = preferences.getString("LANG", "fa");
        program.Lang = currentLang;
        super.attachBaseContext(changeLanguage(newBase, currentLang));
    }

    /**
     * Reads the current locale (the first entry of the locale list on API 24 and later). The
     * configuration changes only when lang is non-empty and differs from it. For example, "fa" on
     * an "en" device gives a context built for "fa", while "en" on an "en" device returns a
     * wrapper around the original context.
     */
    public static ContextWrapper changeLanguage(Context context, String lang) {

        final Resources resources = context.getResources();
        final Configuration configuration = resources.getConfiguration();
        final Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            locale = configuration.getLocales().get(0);
        else locale = configuration.locale;

        if (!lang.equals("") && !locale.getLanguage().equals(lang)) {
            final Locale newLocale = new Locale(lang);
            Locale.setDefault(newLocale);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                configuration.setLocale(newLocale);
            else
                configuration.locale = newLocale;

            // From API 17 a new configured context replaces the one passed in; older versions
            // update the shared resources in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                context = context.createConfigurationContext(configuration);
            else
                resources.updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        }
        return new ContextWrapper(context);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //Disable "back" button
        return (keyCode != KeyEvent.KEYCODE_BACK);
    }
}
