/*
 * Lists nearby Wi-Fi networks in a grid and stores the tapped network's name in the static SSID
 * field before closing. onCreate sizes the window, wires the tap handler, registers a receiver for
 * scan results and starts a scan. Each scan-results broadcast rebuilds _gridSSID and the grid's
 * adapter. The receiver is unregistered in onDestroy.
 */
package com.dravavik.ngv.senveera.devicemanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dravavik.ngv.senveera.Model.Model_SSID;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class actSelectSSID extends Activity {

    GridView gridView;
    Context context;
    ArrayList<Model_SSID> _gridSSID = new ArrayList<>();
    WifiManager wmgr;
    /**
     * Static, so the last picked name outlives this activity and stays until another tap
     * overwrites it.
     */
    public static String SSID;
    BroadcastReceiver receiverScan;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocale();
        setContentView(R.layout.act_selectssid);
        context = this;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Shrinks the window against the display, for example a 1080x1920 display gives a 930x1720
        // window.
        params.height = size.y - 200;
        params.width = size.x - 150;
        getWindow().setAttributes(params);

        gridView=findViewById(R.id.gridSSID);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes _gridSSID, whose order matches the adapter built from it in
                // myScanResultHandler.
                SSID=_gridSSID.get(position).SSID;
                finish();
            }
        });

        // Refresh the list whenever a Wi-Fi scan completes
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(receiverScan = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // wmgr is assigned later in onCreate, but this callback runs on the main thread
                // after onCreate returns, so wmgr is already set here.
                myScanResultHandler(wmgr.getScanResults());
            }
        }, intentFilter);
        wmgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wmgr.startScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiverScan);
    }

    private void myScanResultHandler(List<ScanResult> scanResults) {

        // Clearing first makes each scan replace the list instead of appending to it. Several
        // access points sharing one SSID each get their own entry, with id set to their scan
        // index.
        _gridSSID.clear();
        for(int i=0;i<scanResults.size();i++)
        {
            Model_SSID site = new Model_SSID();
            site.id=i;
            // ScanResult.channelWidth exists only from API 23, so older devices keep the model's
            // default value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                site.channelWidth=scanResults.get(i).channelWidth;
            }

            site.frequency=scanResults.get(i).frequency;

            site.SSID=scanResults.get(i).SSID;
            _gridSSID.add(site);
        }
        // Saving the grid state before swapping adapters and restoring it afterwards keeps the
        // scroll position across refreshes.
        Parcelable state = gridView.onSaveInstanceState();
        gridView.setAdapter(new Grid_SSID(this,_gridSSID,0));
        gridView.onRestoreInstanceState(state);

    }
    /**
     * Sets program.Lang as the default locale and updates the base resources. It runs before
     * setContentView so the layout's strings use that language.
     */
    private void setLocale( ) {
        Locale locale = new Locale(program.Lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }
}
