/*
 * Lets the user choose between the "en" and "fa" languages. The screen preselects a radio button
 * from program.Lang. OK stores the choice in program.Lang and in default SharedPreferences under
 * LANG, then returns RESULT_OK; cancel returns RESULT_CANCELED with nothing changed.
 */
package com.dravavik.ngv.senveera.setting;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;

import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;

import java.util.Locale;

public class actChoiceLanguage extends Activity {

    RadioButton radfar,raden;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocale();
        setContentView(R.layout.act_choice_language);

        radfar=findViewById(R.id.radfar);
        raden=findViewById(R.id.raden);
        // Any value other than "en" checks the fa button.
        if(program.Lang.equals("en"))
        {
            raden.setChecked(true);
        }
        else
            radfar.setChecked(true);
    }

    private void setLocale() {
        // Errors are swallowed, leaving the current locale in place.
        try {
            Locale locale = new Locale(program.Lang);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
        catch (Exception ex)
        {

        }
    }

    public void btncanc_click(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void btnOK_click(View view) {
        if(raden.isChecked())
    {
        program.Lang="en";
    }
        else
    {
        program.Lang="fa";
    }
        // program.Lang changes at once, while apply() writes the preference asynchronously.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("LANG",program.Lang).apply();
        setResult(RESULT_OK);
        finish();
    }
}
