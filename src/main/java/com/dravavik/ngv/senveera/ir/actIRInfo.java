/*
 * Displays the protocol, length and info text of the IR code held in program._TmpIRINFO. That
 * object must be filled in before this activity starts.
 */
package com.dravavik.ngv.senveera.ir;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TextView;

import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;

import java.util.Locale;

public class actIRInfo extends Activity {
    TextView txtprotocol;
    TextView txtlenght;
    TextView txtcomment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocale();
        setContentView(R.layout.act_irinfo);
        txtprotocol=findViewById(R.id.txtprotocol);
        txtlenght=findViewById(R.id.txtlenght);
        txtcomment=findViewById(R.id.txtcomment);
        txtprotocol.setText(program._TmpIRINFO.protocol);
        // len goes through String.valueOf because setText with an int would treat it as a string
        // resource id.
        txtlenght.setText(String.valueOf(program._TmpIRINFO.len));
        txtcomment.setText(program._TmpIRINFO.info);
    }
    /**
     * Sets program.Lang as the default locale and updates the resources before the layout is
     * inflated.
     */
    private void setLocale( ) {
        Locale locale = new Locale(program.Lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }
}
