/*
 * Lets the user edit a scenario's command list on a working copy and then commit or discard it.
 * onCreate copies program._gridCommandSenario into program._gridCommandTMP as new objects. Grid
 * taps toggle entries in the copy, and activities started for a result refresh it. btnok_click
 * rebuilds the scenario list from the copy, while btncans_click leaves it unchanged.
 */
package com.dravavik.ngv.senveera.senario;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dravavik.ngv.senveera.Model.Model_SenarioCommand;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;

public class ActAddCommand extends Activity {
    GridView gridView;
    /**
     * Position of the last tapped grid item; the result of request 1003 is written there.
     */
    int poss=0;
    public static String commandtext ;
    /**
     * Static so that another activity can set it before returning; read in onActivityResult for
     * request 1003.
     */
    public static String command ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_add_command);
        // Cleared first so that reopening the screen starts from the scenario list alone, not from
        // a previous copy.
        program._gridCommandTMP.clear();
        // Copy the scenario commands, skipping the leading "add" entry
        for (int i = 1; i < program._gridCommandSenario.size(); i++){
            // New objects are made so that edits to the copy leave the scenario entries untouched
            // until btnok_click; commandMode is reset to 0 for each one.
            Model_SenarioCommand temp = new Model_SenarioCommand();
            temp.command = program._gridCommandSenario.get(i).command;
             temp.commandMode = 0;
             temp.PinID = program._gridCommandSenario.get(i).PinID;
            temp.pin = program._gridCommandSenario.get(i).pin;
            temp.mode = program._gridCommandSenario.get(i).mode;
            program._gridCommandTMP.add(temp);
        }
        gridView = findViewById(R.id.gridtools);
        gridView.setAdapter(new Grid_Command(this, program._gridCommandTMP));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 changeCommand(position);
                // The adapter is rebuilt to show the toggled value, and saving and restoring the
                // grid state keeps the scroll position.
                Parcelable state = gridView.onSaveInstanceState();
                gridView.setAdapter(new Grid_Command(ActAddCommand.this, program._gridCommandTMP));
                gridView.onRestoreInstanceState(state);
            }
        });
    }


    public void btnaddDargah_click(View v) {
        Intent myIntent = new Intent(ActAddCommand.this, actSelectPinSenario.class);
        startActivityForResult(myIntent, 1002);
    }


    /**
     * Toggles the entry: "0" becomes "1", and any other value, including "1", becomes "0".
     */
    private void changeCommand(int position){
        poss= position ;
        if (program._gridCommandTMP.get(position).command.equals("0")) {
            program._gridCommandTMP.get(position).command = "1";
        }
        else
            program._gridCommandTMP.get(position).command = "0";
    }

    /**
     * Discards the copy's edits, since _gridCommandSenario has not been changed on this screen.
     */
    public void btncans_click(View v){
        setResult(RESULT_CANCELED , null);
        finish();
    }

    public void btnok_click(View v){
        // The list is rebuilt from scratch: first a new leading entry holding the label text, then
        // one new object per copied entry, so each index in _gridCommandSenario is the
        // _gridCommandTMP index plus one; commandMode is not copied back.
        program._gridCommandSenario.clear();
        Model_SenarioCommand temp = new Model_SenarioCommand();
        temp.command = "افزودن";
        program._gridCommandSenario.add(temp);

        for (int i = 0; i < program._gridCommandTMP.size(); i++){
            Model_SenarioCommand temp2 = new Model_SenarioCommand();
            temp2.command = program._gridCommandTMP.get(i).command;
             temp2.PinID = program._gridCommandTMP.get(i).PinID;
             temp2.pin = program._gridCommandTMP.get(i).pin;
             temp2.mode = program._gridCommandTMP.get(i).mode;
            program._gridCommandSenario.add(temp2);
        }
        setResult(RESULT_OK , null);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1002 refreshes the grid from _gridCommandTMP whatever the result code.
        if (requestCode == 1002) {
            gridView.setAdapter(new Grid_Command(ActAddCommand.this, program._gridCommandTMP));
        }
        if (requestCode == 1003 && resultCode == RESULT_OK) {
            // Writes the static command into the entry at poss; for example, tapping item 2 and
            // then returning OK replaces item 2's command.
            program._gridCommandTMP.get(poss).command = command;
            Parcelable state = gridView.onSaveInstanceState();
            gridView.setAdapter(new Grid_Command(ActAddCommand.this, program._gridCommandTMP));
            gridView.onRestoreInstanceState(state);
        }
    }

}
