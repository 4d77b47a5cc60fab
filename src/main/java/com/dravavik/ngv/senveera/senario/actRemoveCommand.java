/*
 * Shows one command from program._gridCommandSenario, picked by the position extra, and removes it
 * from that shared list on confirm. The label shows the pin's name when a pin with that id is
 * found in program._gridDevice, otherwise the raw id. The state text depends on whether command is
 * "0".
 */
package com.dravavik.ngv.senveera.senario;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;

public class actRemoveCommand extends Activity {
    public String Name;
    public String mac;
    String name;
    int senarioad;
    int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_remove_command);
        TextView devid = findViewById(R.id.devid);
        TextView devName = findViewById(R.id.devName);
        Bundle b = getIntent().getExtras();
        // position must still match the caller's list. actAddSenario's IsSend guard keeps another
        // screen from opening in the meantime.
        position = b.getInt("position");
        senarioad = b.getInt("senarioid");
        devid.setText(String.valueOf(program._gridCommandSenario.get(position).PinID));
        // show the pin name instead of its id when the pin is known
        for (int i = 0; i < program._gridDevice.size(); i++) {
            for (int j = 0; j < program._gridDevice.get(i).Pin.length; j++) {
                // The loops do not break, so if several pins share the id the last match sets the
                // label.
                if (program._gridDevice.get(i).Pin[j].id == program._gridCommandSenario.get(position).PinID)
                    devid.setText(program._gridDevice.get(i).Pin[j].Name);
            }
        }
        if (program._gridCommandSenario.get(position).command.equals("0"))
            devName.setText("خاموش");
        else
            devName.setText("روشن");
    }

    public void btnok_click(View view) {
        // Removal shifts later entries down by one. The caller rebuilds its grid on return, so
        // positions stay in step.
        program._gridCommandSenario.remove(position);
        setResult(RESULT_OK, null);
        finish();
    }

    public void btnno_click(View view) {
        setResult(RESULT_CANCELED, null);
        finish();
    }

}
