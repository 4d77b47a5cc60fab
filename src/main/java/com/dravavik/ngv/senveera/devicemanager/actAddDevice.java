package com.dravavik.ngv.senveera.devicemanager;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;

import java.util.Locale;

/**
 * The user chooses the kind of the new device; its button's tag is the kind actDeviceSearch reads
 * (0: touch keys, cooler, curtain and scenario keys, 1: smart socket, 2: thermostat, 3: IR, 4: all).
 */
public class actAddDevice extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocale();
        setContentView(R.layout.act_add_device);
    }

    private void setLocale() {
        Locale locale = new Locale(program.Lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    public void btnDeviceType_click(View view) {
        Intent intent = new Intent(actAddDevice.this, actDeviceSearch.class);
        intent.putExtra("tag", Integer.valueOf(view.getTag().toString()));
        startActivity(intent);
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    public void btnBack_onclick(View view) {
        finish();
    }
}
