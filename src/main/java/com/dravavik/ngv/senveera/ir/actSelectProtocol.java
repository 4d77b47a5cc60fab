package com.dravavik.ngv.senveera.ir;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Lists the IR protocols ("protocol" or "protocol/model"). Tapping one stores it in SelectedBrand,
 * with the IR key in tag, and closes, so actIrSetting reads both after this activity finishes.
 */
public class actSelectProtocol extends Activity {

    public static int tag;
    public static String SelectedBrand;
    ArrayList<String> _gridBrands;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocale();
        setContentView(R.layout.act_select_protocol);
        tag = -1; // no key until a protocol is tapped, so Back changes nothing
        _gridBrands = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.irprotocols)));
        GridView gridView = findViewById(R.id.gridBrands);
        gridView.setAdapter(new Grid_Brands(this, _gridBrands));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tag = getIntent().getExtras().getInt("tag");
                SelectedBrand = _gridBrands.get(position);
                finish();
            }
        });
    }

    private void setLocale() {
        Locale locale = new Locale(program.Lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }
}
