/*
 * Lists stored gateways in a GridView and opens act_gateway for the one tapped, passing its id.
 * The list is read from dbgateway in onCreate and read again whenever the gateway screen returns
 * under request code 1002. The language is applied twice: attachBaseContext wraps the base context
 * using the LANG preference, then setLocale applies program.Lang before the layout is inflated.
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
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dravavik.ngv.senveera.Model.Model_Gateway;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;

import java.util.ArrayList;
import java.util.Locale;

public class actGatewayList extends Activity  {
    static GridView gridView;
    ArrayList<Model_Gateway> array_list;
    private SharedPreferences preferences;
    private String currentLang;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocale();
        setContentView(R.layout.act_gateway_list);


        dbgateway db = new dbgateway(actGatewayList.this);
        array_list = db.getAllGateway();


        gridView = findViewById(R.id.gridgateway);
        gridView.setAdapter(new Grid_Gateway(actGatewayList.this, array_list));

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Intent intent = new Intent(actGatewayList.this, act_gateway.class);
                    Bundle bundle = new Bundle();
                    // The id comes from array_list, whose positions match the adapter's because
                    // both use the same list.
                    bundle.putInt("id", array_list.get(position).id);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 1002);
                    overridePendingTransition(R.anim.slide_up, R.anim.slide_bottom);
            }
        });
    }

    /**
     * Sets both the JVM default locale and the base resources' configuration from program.Lang,
     * and runs before setContentView so the layout picks up the matching strings.
     */
    private void setLocale() {
        Locale myLocale = new Locale(program.Lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    @Override

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // reload the list after returning from the gateway screen
        if (requestCode == 1002) {
            // The result code is not checked, so a cancelled return also reloads the list from the
            // database.
            dbgateway db = new dbgateway(actGatewayList.this);
            array_list = db.getAllGateway();
            gridView.setAdapter(new Grid_Gateway(actGatewayList.this, array_list));
        }
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // LANG defaults to "fa" when the preference has never been saved.
        preferences = PreferenceManager.getDefaultSharedPreferences(newBase);
        currentLang = preferences.getString("LANG", "fa");
        super.attachBaseContext(changeLanguage(newBase, currentLang));

    }
    /**
     * Reads the current locale (the first of the list on API 24 and up) and replaces it only when
     * lang is non-empty and names a different language, e.g. current "fa" with lang "en".
     * Otherwise the context is wrapped unchanged.
     */
    public static ContextWrapper changeLanguage(Context context, String lang)
    {
        Resources res = context.getResources();
        Configuration configuration = res.getConfiguration();
        Locale newLocale = null;
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            newLocale = configuration.getLocales().get(0);
        } else
        {
            newLocale = configuration.locale;
        }

        if(!lang.equals("") && !newLocale.getLanguage().equals(lang))
        {
            newLocale = new Locale(lang);

            Locale.setDefault(newLocale);

            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocale(newLocale);
            } else
            {
                configuration.locale = newLocale;
            }
            // From API 17 a new configuration context is created; older versions update the
            // existing resources in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                context = context.createConfigurationContext(configuration);
            } else {
                res.updateConfiguration(configuration, context.getResources().getDisplayMetrics());
            }
        }
        return new ContextWrapper(context);
    }
}
