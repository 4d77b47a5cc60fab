/*
 * Builds a new scenario from a name, a run mode, an optional time and set of weekdays, a delay and
 * a list of pin commands, then posts it to the gateway. Commands live in the shared list
 * program._gridCommandSenario, whose index 0 is a placeholder add entry. Tapping the placeholder
 * opens ActAddCommand, and tapping any other entry opens actRemoveCommand. onActivityResult
 * rebuilds the grid after either screen returns. btnSave_click validates the form, serialises the
 * commands from index 1 on and calls run, which sends a form post when program.IsLocal is set and
 * a JSON RPC envelope to the cloud URL otherwise.
 */
package com.dravavik.ngv.senveera.senario;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravavik.ngv.senveera.Model.Model_Senario;
import com.dravavik.ngv.senveera.Model.Model_SenarioCommand;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class actAddSenario extends Activity {
    Spinner spnmode;
    EditText txtSenarioName;
    TextView txtTime;
    CheckBox chk0, chk1, chk2, chk3, chk4, chk5, chk6;
    EditText txtDelay;
    LinearLayout lnrTime, lnrweekday;
    GridView gridView;
    ProgressDialog dialog;
    /**
     * Content type of the JSON body used on the cloud path.
     */
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Set by btnSave_click just before run is called; run posts it when it is non-null and
     * otherwise builds a request with no body.
     */
    RequestBody formBody;
    /**
     * Blocks a second tap while a remove screen or a save is pending. It is cleared in
     * onActivityResult, on network failure and on a non-success reply.
     */
    boolean IsSend = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_add_senario);
        spnmode = findViewById(R.id.spnsenMode);
        spnmode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 shows the time and weekday rows, and the save then requires a time
                // and at least one day. Position 1 hides both rows, and the save skips both
                // checks.
                if (position == 0) {
                    lnrweekday.setVisibility(View.VISIBLE);
                    lnrTime.setVisibility(View.VISIBLE);
                } else if (position == 1) {
                    lnrweekday.setVisibility(View.GONE);
                    lnrTime.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        txtSenarioName = findViewById(R.id.txtSenarioName);
        txtDelay = findViewById(R.id.txtDelay);
        txtTime = findViewById(R.id.txtTime);
        chk0 = findViewById(R.id.chk0);
        chk1 = findViewById(R.id.chk1);
        chk2 = findViewById(R.id.chk2);
        chk3 = findViewById(R.id.chk3);
        chk4 = findViewById(R.id.chk4);
        chk5 = findViewById(R.id.chk5);
        chk6 = findViewById(R.id.chk6);

        lnrTime = findViewById(R.id.lnrTime);
        lnrweekday = findViewById(R.id.lnrweekday);

        // The index of the chosen entry is sent as the scenario's mode, so the order of these two
        // items matters.
        String[] items = new String[]{"زمان بندی", "دستی"};
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, R.layout.spinner_item, items);
        spnmode.setAdapter(adapter1);

        // the first grid item is the "add" entry
        program._gridCommandSenario.clear();
        // The placeholder keeps PinID 0 and is skipped by the save loop, which starts at index 1.
        // Clearing the static list first drops commands left over from an earlier visit.
        Model_SenarioCommand pin = new Model_SenarioCommand();
        pin.command = "افزودن";
        pin.PinID = 0;
        program._gridCommandSenario.add(pin);
        gridView = findViewById(R.id.gridCommand);
        gridView.setAdapter(new Grid_Command(this, program._gridCommandSenario));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Both screens use request code 1002, so onActivityResult refreshes the grid
                // whichever one returns.
                if (position == 0) {
                    Intent intent = new Intent(actAddSenario.this, ActAddCommand.class);
                    startActivityForResult(intent, 1002);
                } else {

                    if (IsSend)
                        return;
                    IsSend = true;
                    Intent intent = new Intent(actAddSenario.this, actRemoveCommand.class);
                    Bundle b = new Bundle();
                    b.putInt("position", position);

                    // actRemoveCommand uses the position to find the entry and remove it; the
                    // entry's PinID travels under the key senarioid.
                    b.putInt("senarioid", program._gridCommandSenario.get(position).PinID);
                    intent.putExtras(b);
                    startActivityForResult(intent, 1002);
                }
            }
        });


    }

    public void btnSave_click(View view) {
        // The checks run in the order name, time, weekdays and commands. The first one that fails
        // shows a toast and returns before any request is built.
        if (txtSenarioName.getText().toString().equals("")) {
            Toast.makeText(this, "نام سناریو وارد نشده است", Toast.LENGTH_SHORT).show();
            return;
        }
        if (spnmode.getSelectedItemPosition() == 0) {
            if (txtTime.getText().toString().equals("")) {
                Toast.makeText(this, "ساعت اجرا وارد نشده است", Toast.LENGTH_SHORT).show();
                return;
            }
        }


        // one flag per weekday: chk1 .. chk6, then chk0
        String activedays = "";
        if (chk1.isChecked())
            activedays += "1";
        else
            activedays += "0";
        if (chk2.isChecked())
            activedays += "1";
        else
            activedays += "0";
        if (chk3.isChecked())
            activedays += "1";
        else
            activedays += "0";
        if (chk4.isChecked())
            activedays += "1";
        else
            activedays += "0";
        if (chk5.isChecked())
            activedays += "1";
        else
            activedays += "0";
        if (chk6.isChecked())
            activedays += "1";
        else
            activedays += "0";
        if (chk0.isChecked())
            activedays += "1";
        else
            activedays += "0";
        if (spnmode.getSelectedItemPosition() != 1) {
            // Seven unchecked boxes give "0000000", which is rejected unless the mode is 1.
            // Example: with only chk1 and chk0 checked, the string is "1000001".
            if (activedays.equals("0000000")) {
                Toast.makeText(this, "هیچ روزی جهت اجرا انتخاب نشده است", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // A size of 1 means only the placeholder is in the list.
        if (program._gridCommandSenario.size() == 1) {
            Toast.makeText(this, "هیج دستوری ثبت نشده است", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONArray jsonArray = new JSONArray();
        // Each command becomes an object with pinid, command and commandMode. If put throws, the
        // partly filled object is still appended.
        for (int i = 1; i < program._gridCommandSenario.size(); i++) {
            JSONObject temp = new JSONObject();
            try {
                temp.put("pinid", program._gridCommandSenario.get(i).PinID);
                temp.put("command", program._gridCommandSenario.get(i).command);
                temp.put("commandMode", program._gridCommandSenario.get(i).commandMode);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            jsonArray.put(temp);
        }
        final String commandarray = jsonArray.toString();
        Log.d("command", commandarray);

        // An empty delay becomes "0", and a negative one is reset to "0". Non-numeric text makes
        // Integer.valueOf throw NumberFormatException.
        if (txtDelay.getText().toString().length() == 0)
            txtDelay.setText("0");
        else if (Integer.valueOf(txtDelay.getText().toString()) < 0)
            txtDelay.setText("0");

        // The guard comes after validation, so a rejected form leaves the button usable.
        if (IsSend)
            return;
        IsSend = true;
        dialog = ProgressDialog.show(this, "", "Saving ...", true);
        if (program.IsLocal) {
            // Time is sent without its colon, so "07:05" becomes "0705". Mode is the spinner index
            // as a string, and IsActive is always "true".
            formBody = new FormBody.Builder()
                    .add("name", String.valueOf(txtSenarioName.getText()))
                    .add("Time", txtTime.getText().toString().replace(":", ""))
                    .add("delay", String.valueOf(txtDelay.getText()))
                    .add("mode", String.valueOf(spnmode.getSelectedItemPosition()))
                    .add("DayofWeek", activedays)
                    .add("IsActive", "true")
                    .add("command", commandarray)
                    .build();
            try {
                run("http://" + program.ip + "/SaveSenario", "filelist");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // The cloud path puts the fields into a params object and wraps it with method
            // SaveSenario.
            JSONObject params = new JSONObject();
            try {
                params.put("command", "SaveSenario");
                params.put("name", String.valueOf(txtSenarioName.getText()));
                params.put("Time", txtTime.getText().toString().replace(":", ""));
                params.put("delay", String.valueOf(txtDelay.getText()));
                params.put("mode", String.valueOf(spnmode.getSelectedItemPosition()));
                params.put("DayofWeek", activedays);
                params.put("IsActive", "true");
                params.put("command", commandarray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject finalJson = new JSONObject();
            try {
                finalJson.put("method", "SaveSenario");
                finalJson.put("params", params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            formBody = RequestBody.create(finalJson.toString(), JSON);


            try {
                run(program.ClaudURL + "api/rpc/twoway/" + program.DeviceId, "filelist");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public void btnCans_click(View view) {
        setResult(RESULT_CANCELED, null);
        finish();
    }

    public void btnGetdate_click(View view) {
        new TimePickerDialog(actAddSenario.this, new TimePickerDialog.OnTimeSetListener() {

            // Pads both hour and minute to two digits, so 9 and 5 become "09:05". The dialog
            // starts at 00:00 in 12-hour display.
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                String hour = String.valueOf(hourOfDay);
                if (hour.length() == 1)
                    hour = "0" + hour;
                String mytime = hour + ":";
                if (minute < 10)
                    mytime += "0" + String.valueOf(minute);
                else
                    mytime += String.valueOf(minute);
                txtTime.setText(mytime);
            }
        }, 0, 0, false).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared on every return, a cancel included, so the next tap can open another screen.
        IsSend = false;
        if (requestCode == 1002) {
            // A new adapter makes the grid reread program._gridCommandSenario, which the child
            // screens edit in place.
            gridView.setAdapter(new Grid_Command(actAddSenario.this, program._gridCommandSenario));
        }
    }

    /**
     * Uses basic auth from program.Username and program.password for the local gateway, or a
     * bearer token from program._log.token for the cloud. The request is then enqueued, and its
     * callbacks run off the UI thread and post their view work back with runOnUiThread.
     */
    void run(String url, final String menu) throws IOException {
        OkHttpClient client = new OkHttpClient();

        String credential = Credentials.basic(program.Username, program.password);
        Request request;
        if (program.IsLocal) {
            if (formBody != null)
                request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .header("Authorization", credential)
                        .build();
            else
                request = new Request.Builder()
                        .url(url)
                        .header("Authorization", credential)
                        .build();
        } else {
            if (formBody != null)
                request = new Request.Builder()
                        .url(url)
                        .post(formBody)
                        .header("X-Authorization", "Bearer " + program._log.token)
                        .build();
            else
                request = new Request.Builder()
                        .url(url)
                        .header("X-Authorization", "Bearer " + program._log.token)
                        .build();
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(actAddSenario.this, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                        dialog.hide();
                        dialog.dismiss();
                    }
                });
                call.cancel();
                IsSend = false;
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read here on the callback thread, since the read can block and an
                // OkHttp body can be consumed only once.
                final String myResponse = response.body().string();

                runOnUiThread(new Runnable() {


                    @Override
                    public void run() {
                        dialog.hide();
                        dialog.dismiss();
                        // A non-success status re-enables saving and keeps the screen open.
                        if (!response.isSuccessful()) {
                            Toast.makeText(actAddSenario.this, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                            IsSend = false;
                            return;
                        }
                        Gson gson = new GsonBuilder().create();
                        Log.d("command", myResponse);
                        // On success the reply is parsed as an array of Model_Senario and replaces
                        // program._gridSenario before the screen closes with RESULT_OK.
                        program._gridSenario = gson.fromJson(myResponse, Model_Senario[].class);
                        Toast.makeText(actAddSenario.this, "عملیات با موفقیت انجام شد", Toast.LENGTH_SHORT).show();
                        frag_senario.IsChange = true;
                        setResult(RESULT_OK, null);
                        finish();
                    }
                });
            }
        });


    }
}
