/*
 * Scans Wi-Fi for device networks, joins the one the user taps, then opens actDeviceControl. The
 * scan receiver keeps networks whose first seven characters match a prefix chosen by the "tag"
 * extra, and shows them through Grid_SSID. A tap connects to that network with a fixed key and
 * registers MyWifiStateReceiver. That receiver waits for a completed supplicant state on the
 * selected SSID. SelectedPosistion and SelectedSSID carry the tap to the receiver, and -1 marks
 * that no connection is awaited.
 */
package com.dravavik.ngv.senveera.devicemanager;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.dravavik.ngv.senveera.Model.Model_SSID;
import com.dravavik.ngv.senveera.ProgressedDialog;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class actDeviceSearch extends Activity {
    ArrayList<String> _gridDevice = new ArrayList<String>();
    /**
     * Filtered scan results in grid order; tap positions index into this list.
     */
    ArrayList<Model_SSID> _gridSSID=new ArrayList<Model_SSID>();
    GridView gridView;
    WifiManager wmgr;
    Context context;
    public Dialog dialog;
    /**
     * -1 means no connection is awaited. A tap sets it, and it is reset once the awaited
     * connection completes.
     */
    int SelectedPosistion=-1;
    String SelectedSSID;
    MyWifiStateReceiver receiverWifi;
    BroadcastReceiver receiverScan;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocale();
        setContentView(R.layout.act_devicesearch);
        context = this;
        ImageView backIcon = findViewById(R.id.backIcon);
        if (program.Lang.equals("en"))
            backIcon.setImageResource(R.drawable.flesh_right);
        else
            backIcon.setImageResource(R.drawable.flesh_left);
        gridView = findViewById(R.id.gridDevice);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                dialog = new Dialog(actDeviceSearch.this);
                ProgressedDialog.ShowDialog(dialog);
                SelectedPosistion=position;
                String networkSSID = _gridSSID.get(position).SSID;
                SelectedSSID = networkSSID;
                final String networkPass = "WIFI_PASSWORD_PLACEHOLDER";
                // SSID and key must be wrapped in double quotes
                WifiConfiguration conf = new WifiConfiguration();
                conf.SSID = String.format("\"%s\"", networkSSID);
                conf.preSharedKey = String.format("\"%s\"", networkPass);
                WifiManager wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);
                // getSSID returns the name in quotes, so the quotes are stripped before comparing
                // with the scanned SSID.
                String CurrentSSID = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
                // Networks are only switched when the device is not already on the chosen one. The
                // new netId is enabled between a disconnect and a reconnect.
                if (!CurrentSSID.equals(_gridSSID.get(position).SSID)) {
                    int netId = wifiManager.addNetwork(conf);
                    wifiManager.disconnect();
                    wifiManager.enableNetwork(netId, true);
                    wifiManager.reconnect();
                }
                // The old receiver is removed first so only one is registered, and a later tap
                // replaces the earlier wait.
                if (receiverWifi != null)
                    context.unregisterReceiver(receiverWifi);
                receiverWifi = new MyWifiStateReceiver();
                context.registerReceiver(receiverWifi,
                        new IntentFilter(
                                WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
                // Already on the device's network: no supplicant change will come, so take it as completed
                if (CurrentSSID.equals(networkSSID))
                    receiverWifi.onReceive(context, new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                            .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED));
            }
        });
        // registerReceiver delivers on the main thread, so this cannot run before onCreate
        // finishes and assigns wmgr below.
        registerReceiver(receiverScan = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                myScanResultHandler(wmgr.getScanResults()); // used to display scan data
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        wmgr = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
        wmgr.startScan();
        // Without extras, _gridDevice stays empty and every scan shows an empty grid.
        Bundle extras = getIntent().getExtras();
        if(extras!=null)
        {
            _gridDevice=GetFirstSSID(extras.getInt("tag"));
        }
    }
    // SSID prefixes of the device types shown for the given tag
    private ArrayList<String> GetFirstSSID(int tag) {
        ArrayList<String> res=new ArrayList<String>();
        // Tag 4 combines the lists of tags 0 to 3; any other value returns an empty list.
        if(tag==0) {
            res.add("TKNGVG1");
            res.add("TKNGVG2");
            res.add("TKNGVG3");
            res.add("TKNGVG4");
            res.add("TKNGVKO");
            res.add("TKNGVPA");
            res.add("TKNGVSE");
        }else if(tag==1)
        {
            res.add("TKNGVSS");
        }else if(tag==2)
        {
            res.add("TKNGVTE");
        }else if(tag==3)
        {
            res.add("TKNGVIR");
        }else if(tag==4)
        {
            res.add("TKNGVG1");
            res.add("TKNGVG2");
            res.add("TKNGVG3");
            res.add("TKNGVG4");
            res.add("TKNGVKO");
            res.add("TKNGVPA");
            res.add("TKNGVSE");
            res.add("TKNGVSS");
            res.add("TKNGVTE");
            res.add("TKNGVIR");
        }
        return res;
    }

    private void myScanResultHandler(List<ScanResult> scanResults)
    {
        // Rebuilt from scratch on every scan broadcast.
        _gridSSID.clear();
        for (int i=0;i<scanResults.size();i++)
        {
            for(int j=0;j<_gridDevice.size();j++) {
                // The SSID must be longer than the 7-character prefix, so a network named exactly
                // "TKNGVG1" is skipped. The break adds each network at most once.
                if (scanResults.get(i).SSID.length()>7 &&  scanResults.get(i).SSID.substring(0, 7).equals(_gridDevice.get(j))) {
                    Model_SSID item = new Model_SSID();
                    // id is the index in this scan's result list.
                    item.id=i;
                    // channelWidth is only read on API 23 and above; older devices leave the
                    // default.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        item.channelWidth = scanResults.get(i).channelWidth;
                    }
                    item.frequency = scanResults.get(i).frequency;
                    item.SSID = scanResults.get(i).SSID;
                    _gridSSID.add(item);
                    break;
                }
            }
        }
        // Scroll position is kept across the adapter swap.
        Parcelable state = gridView.onSaveInstanceState();
        gridView.setAdapter(new Grid_SSID(actDeviceSearch.this,_gridSSID,0));
        gridView.onRestoreInstanceState(state);
    }
    private void setLocale() {
        Locale locale = new Locale(program.Lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    public class MyWifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action
                    .equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
                final SupplicantState state = (SupplicantState) intent
                        .getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                switch (state) {
                    case COMPLETED:
                        // Ignores completions before any tap or after one has been handled.
                        if(SelectedPosistion==-1)
                            return;
                        String CurrentSSID = wmgr.getConnectionInfo().getSSID().replace("\"", "");
                        if (CurrentSSID.equals(SelectedSSID))
                        {
                            // Reset first so repeated COMPLETED broadcasts open actDeviceControl
                            // only once.
                            SelectedPosistion=-1;
                            final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                            // Waits 1500 ms after the connection completes before opening the
                            // control screen and closing this one.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(actDeviceSearch.this,actDeviceControl.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                                    dialog.hide();
                                    dialog.dismiss();
                                    finish();
                                }
                            }, 1500);

                        }
                        break;
                }
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers are unregistered here; receiverWifi only exists after a tap.
        unregisterReceiver(receiverScan);
        if (receiverWifi != null)
            unregisterReceiver(receiverWifi);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same slide animation as btnBack_onclick.
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }
    public void btnBack_onclick(View v)
    {
        finish();
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }
}
