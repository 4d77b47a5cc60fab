/*
 * Shows the pins of the device chosen by the "deviceposition" extra in the gridpins grid. The grid
 * is filled by a Grid_editpinname adapter, which receives this activity, the device's Pin
 * collection from program._gridDevice and the same position. setLocale runs before setContentView
 * so the layout loads in program.Lang.
 */
package com.dravavik.ngv.senveera.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;

import java.util.Locale;

import okhttp3.RequestBody;

public class actPinList extends Activity {

    RequestBody formBody;
    boolean IsSend = false;
    int DevicePostision;
    /**
     * Static, so the grid view can be reached from outside this instance.
     */
    static GridView gridView;
    public static Dialog dialog;

    //region -------------------------------------------- ( OnCreate )

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocale();
        setContentView(R.layout.act_pin_list);

        //region Get Data From Last Activity

        DevicePostision= this.getIntent().getExtras().getInt("deviceposition");

        //endregion  Get Data From Last Activity


        //region Seting Grid Device Status

        gridView = findViewById(R.id.gridpins);

        // The adapter reads the live Pin collection of program._gridDevice at this index; a
        // missing extra gives position 0.
        gridView.setAdapter(new Grid_editpinname(actPinList.this,program._gridDevice.get(DevicePostision).Pin,DevicePostision));


        //endregion Seting Grid Device Status
    }

    //endregion -------------------------------------------- ( OnCreate )


    //region -------------------------------------------- ( Button Event )

    public void btnBack_onclick(View view) {
        finish();
    }


    //endregion -------------------------------------------- ( Button Event )


    //region -------------------------------------------- ( Others )

    private void setLocale() {
        Locale locale = new Locale(program.Lang);
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    //endregion -------------------------------------------- ( Others )
}
