/*
 * Lets the user toggle which pins go into a scenario and keeps the picks in the shared list
 * program._gridCommandTMP. onCreate rebuilds program._gridAllPin from every pin of devices whose
 * Mode is 6 or less, 9, 11 or 15. A pin is marked selected when _gridCommandTMP already holds its
 * id. A tap reads the cell's background colour to decide whether to add a command for that pin or
 * to remove every command with its id. Save and cancel both leave the in-place edits and differ
 * only in result code.
 */
package com.dravavik.ngv.senveera.senario;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.dravavik.ngv.senveera.Model.ModelTblpackagepin;
import com.dravavik.ngv.senveera.Model.Model_SenarioCommand;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;

import okhttp3.RequestBody;

public class actSelectPinSenario extends Activity {

    GridView gridView;
    Dialog dialog;
    boolean IsSend = false;
    RequestBody formBody;
    String Commandtext = "";
    String Command = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_select_pin_senario);
        program._gridAllPin.clear();
        for (int i = 0; i < program._gridDevice.size(); i++) {
            // Example: a device with Mode 7 is skipped, while one with Mode 9 adds all of its
            // pins.
            if (program._gridDevice.get(i).Mode <= 6 || program._gridDevice.get(i).Mode == 9 || program._gridDevice.get(i).Mode == 11 || program._gridDevice.get(i).Mode == 15) {
                for (int j = 0; j < program._gridDevice.get(i).Pin.length; j++) {
                    boolean isunique = true;
                    // A single match in the temporary list marks the pin, which makes Grid_allPin
                    // draw its highlight.
                    for (int k = 0; k < program._gridCommandTMP.size(); k++) {
                        if (program._gridCommandTMP.get(k).PinID == program._gridDevice.get(i).Pin[j].id)
                            isunique = false;
                    }
                    ModelTblpackagepin pin = new ModelTblpackagepin();
                    if (isunique) {
                        pin.IsSelect = false;
                    } else {
                        pin.IsSelect = true;
                    }

                    pin.id = program._gridDevice.get(i).Pin[j].id;
                    pin.Status = program._gridDevice.get(i).Pin[j].Status;
                    pin.mode = program._gridDevice.get(i).Pin[j].mode;
                    pin.pin = program._gridDevice.get(i).Pin[j].pin;
                    pin.Name = program._gridDevice.get(i).Pin[j].Name;
                    program._gridAllPin.add(pin);
                }
            }
        }


        gridView = findViewById(R.id.gridIcon);
        gridView.setAdapter(new Grid_allPin(this, program._gridAllPin));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                LinearLayout layout = v.findViewById(R.id.lnrbg);
                ColorDrawable viewColor = (ColorDrawable) layout.getBackground();
                // A missing background or the colour 0xffeaeaea counts as unselected, so the cell
                // is highlighted and a command is added. Any other colour counts as selected, so
                // the background is cleared and matching commands are removed.
                if (viewColor == null) {
                    layout.setBackgroundColor(ContextCompat.getColor(actSelectPinSenario.this, R.color.background));
                    AddCommandText(position);
                    Model_SenarioCommand _sen = new Model_SenarioCommand();
                    _sen.command = program._gridAllPin.get(position).Status;
                    // The command copies the pin's Status at the moment it is picked, with
                    // commandMode 0.
                    _sen.commandMode = 0;
                    _sen.mode = program._gridAllPin.get(position).mode;
                    _sen.pin = program._gridAllPin.get(position).pin;
                    _sen.PinID = program._gridAllPin.get(position).id;
                    program._gridCommandTMP.add(_sen);
                } else if (viewColor.getColor() == 0xffeaeaea) {
                    layout.setBackgroundColor(ContextCompat.getColor(actSelectPinSenario.this, R.color.background));
                    AddCommandText(position);
                    Model_SenarioCommand _sen = new Model_SenarioCommand();
                    _sen.command = program._gridAllPin.get(position).Status;
                    _sen.commandMode = 0;
                    _sen.mode = program._gridAllPin.get(position).mode;
                    _sen.pin = program._gridAllPin.get(position).pin;
                    _sen.PinID = program._gridAllPin.get(position).id;
                    program._gridCommandTMP.add(_sen);
                } else {
                    layout.setBackgroundResource(0);
                    // Walks backward so that removing an entry does not skip the one after it.
                    // Every entry with this pin id is removed.
                    for (int i = program._gridCommandTMP.size() - 1; i >= 0; i--)
                        if (program._gridAllPin.get(position).id == program._gridCommandTMP.get(i).PinID)
                            program._gridCommandTMP.remove(i);

                }
            }
        });

    }

    private void AddCommandText(int position) {

    }

    public void btnSave_click(View view) {
        // The picks are already in program._gridCommandTMP, so only the result code differs from
        // cancel.
        setResult(RESULT_OK, null);
        finish();
    }

    public void btn_cans_click(View view) {
        setResult(RESULT_CANCELED, null);
        finish();
    }
}
