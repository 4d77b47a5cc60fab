/*
 * Requires the GPS location provider before the add-device screen, offering a button to the
 * location settings, and turns Wi-Fi on if it is disabled. When GPS is found on at creation or on
 * return from settings, it opens actAddDevice and finishes itself. The Next button opens
 * actAddDevice but leaves this screen on the back stack.
 */
package com.dravavik.ngv.senveera.devicemanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;

import java.util.Locale;

public class actStartAddDevice extends Activity {
    Context context;
    WifiManager wmgr;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocale();
        setContentView(R.layout.act_startadddevice);
        context=this;

        LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = mLocationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        // With GPS already on, this screen is skipped and removed from the back stack. finish()
        // does not leave this method, so the Wi-Fi step below still runs.
        if(gps_enabled)
        {
            Intent intent=new Intent(actStartAddDevice.this,actAddDevice.class);
            startActivity(intent);
            overridePendingTransition(R.anim.enter_from_left,
                    R.anim.exit_to_right);
            finish();
        }
         wmgr =(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // Only the DISABLED state triggers enabling; other states such as enabling or unknown are
        // left alone.
        if(wmgr.getWifiState()==WifiManager.WIFI_STATE_DISABLED)
        {
            wmgr.setWifiEnabled(true);
        }

    }
    /**
     * Applies program.Lang as the default locale before setContentView, so this screen's strings
     * use that language.
     */
    private void setLocale( ) {
        Locale locale = new Locale(program.Lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }
    public void btngps_onclick(View view)
    {

        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // 1002 is the request code that onActivityResult matches when the settings screen returns.
        startActivityForResult(intent,1002);

    }
    public void btnnext_onclick(View view)
    {
        LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The provider is checked again at tap time because the user may have changed it since
        // creation.
        boolean gps_enabled = mLocationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(!gps_enabled)
        {
            Toast.makeText(this,"Enable GPS",Toast.LENGTH_SHORT).show();
        }
        else {
            Intent intent = new Intent(actStartAddDevice.this, actAddDevice.class);
            startActivity(intent);
            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
        }
    }
    public void btnBack_onclick(View view)
    {
        finish();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked; the GPS provider state is read again instead.
        if (requestCode == 1002) {
            LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = mLocationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            if(gps_enabled)
            {
                Intent intent=new Intent(actStartAddDevice.this,actAddDevice.class);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_from_left,
                        R.anim.exit_to_right);
                // If GPS is still off, the method ends and the user stays on this screen to try
                // again.
                finish();
                return;
            }

        }
    }

}
