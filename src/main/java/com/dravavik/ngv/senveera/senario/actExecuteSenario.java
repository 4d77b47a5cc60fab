package com.dravavik.ngv.senveera.senario;

import android.app.Activity;
import android.os.Bundle;

import com.dravavik.ngv.senveera.R;

public class actExecuteSenario extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_execute_senario);
    }
}
