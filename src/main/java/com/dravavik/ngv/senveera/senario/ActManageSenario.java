/*
 * Edits one stored scenario. onCreate copies the entry at the passed position of
 * program._gridSenario into the form and into the shared program._gridCommandSenario list, which
 * the command grid shows and the add and remove screens are opened against. Save checks the form
 * and packs every field and command, while Delete packs only the id; both store the body in
 * formBody and then call run. run posts it either to the device over local HTTP with Basic auth or
 * to the cloud RPC endpoint with a bearer token. On success it replaces program._gridSenario with
 * the returned array and closes with RESULT_OK, and the IsSend flag keeps a second request or
 * remove screen from starting while one is pending.
 */
package com.dravavik.ngv.senveera.senario;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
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

public class ActManageSenario extends Activity {
    /**
     * Senarioid is the id sent with edit and delete requests; position indexes
     * program._gridSenario for the entry being shown.
     */
    int Senarioid,position;
    ProgressDialog dialog;
    /**
     * Request body set by btndel_click or btnSave_click just before run is called; run posts it
     * when non-null and sends a GET otherwise.
     */
    RequestBody formBody;
    /**
     * Busy flag, set when a request or the remove screen starts and cleared in onActivityResult,
     * on network failure and on a non-success response, so taps in between are ignored.
     */
    boolean IsSend=false;
    TextView txtTime;
    CheckBox chk0,chk1,chk2,chk3,chk4,chk5,chk6;
    GridView gridView;
    LinearLayout lnrTime,lnrweekday;
    Spinner spnmode;
    EditText txtSenarioName,txtDelay;
    /**
     * Content type for the cloud JSON-RPC bodies; local requests use form encoding instead.
     */
    public static final MediaType JSON= MediaType.get("application/json; charset=utf-8");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_manage_senario);
        spnmode=findViewById(R.id.spnsenMode);
        // Index 0 shows the time and weekday rows and index 1 hides them, matching the stored mode
        // where 0 is scheduled and 1 is manual.
        spnmode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int itemPosition, long id) {
                if(itemPosition==0){
                    lnrweekday.setVisibility(View.VISIBLE);
                    lnrTime.setVisibility(View.VISIBLE);
                }else if(itemPosition==1){
                    lnrweekday.setVisibility(View.GONE);
                    lnrTime.setVisibility(View.GONE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        lnrTime=findViewById(R.id.lnrTime);
        lnrweekday=findViewById(R.id.lnrweekday);
        txtSenarioName=findViewById(R.id.txtSenarioName);
        txtDelay=findViewById(R.id.txtDelay);
        txtTime=findViewById(R.id.txtTime);
        chk0=findViewById(R.id.chk0);
        chk1=findViewById(R.id.chk1);
        chk2=findViewById(R.id.chk2);
        chk3=findViewById(R.id.chk3);
        chk4=findViewById(R.id.chk4);
        chk5=findViewById(R.id.chk5);
        chk6=findViewById(R.id.chk6);
        String array_spinner[]=new String[]{"زمان بندی","دستی"};
        ArrayAdapter adapter = new ArrayAdapter<String>(this,R.layout.spinner_item, array_spinner);
        spnmode.setAdapter(adapter);
        // The shared command list is rebuilt on each open so entries from a previously edited
        // scenario do not carry over.
        program._gridCommandSenario.clear();
        // first grid cell is the "add" entry
        Model_SenarioCommand item = new Model_SenarioCommand();
        item.command="افزودن";
        item.PinID=0;
        // Right after the clear the list is empty, so the placeholder always sits at index 0; the
        // class relies on that, skipping index 0 when saving and treating size 1 as no commands.
        if (program._gridCommandSenario.size()==0){
            program._gridCommandSenario.add(item);
        }
        Bundle bundle= getIntent().getExtras();
        // Both extras must be supplied by the launching screen; without any extras getExtras
        // returns null and this line throws.
        Senarioid=bundle.getInt("senid");
        position=bundle.getInt("position");
        if(program._gridSenario[position].command!=null){
            // Each stored command is copied field by field into a new object, so edits to the grid
            // list do not touch the stored scenario until a server reply replaces it.
            for(int i=0;i<program._gridSenario[position].command.length;i++){
                Model_SenarioCommand item1 = new Model_SenarioCommand();
                item1.PinID=program._gridSenario[position].command[i].PinID;
                item1.commandMode=program._gridSenario[position].command[i].commandMode;
                item1.command=program._gridSenario[position].command[i].command;
                program._gridCommandSenario.add(item1);
            }
        }
        txtSenarioName.setText(program._gridSenario[position].name);
        txtDelay.setText(String.valueOf(program._gridSenario[position].delay));
        // Time is stored as four digits HHMM; for example "0730" is shown as "07:30".
        txtTime.setText(program._gridSenario[position].Time.substring(0,2) + ":" + program._gridSenario[position].Time.substring(2));
        // The stored mode is used directly as the spinner index, so it must be 0 or 1.
        spnmode.setSelection(program._gridSenario[position].mode);
        // DayofWeek must hold at least seven 0/1 characters: characters 0 to 5 map to chk1 to chk6
        // and character 6 maps to chk0, the same order btnSave_click writes them back in.
        if (program._gridSenario[position].DayofWeek.substring(0, 1).equals("1")) {
            chk1.setChecked(true);
        }
        if (program._gridSenario[position].DayofWeek.substring(1, 2).equals("1")) {
            chk2.setChecked(true);
        }
        if (program._gridSenario[position].DayofWeek.substring(2, 3).equals("1")) {
            chk3.setChecked(true);
        }
        if (program._gridSenario[position].DayofWeek.substring(3, 4).equals("1")) {
            chk4.setChecked(true);
        }
        if (program._gridSenario[position].DayofWeek.substring(4, 5).equals("1")) {
            chk5.setChecked(true);
        }
        if (program._gridSenario[position].DayofWeek.substring(5, 6).equals("1")) {
            chk6.setChecked(true);
        }
        if (program._gridSenario[position].DayofWeek.substring(6, 7).equals("1")) {
            chk0.setChecked(true);
        }
        gridView=findViewById(R.id.gridCommand);
        gridView.setAdapter(new Grid_Command(this, program._gridCommandSenario));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
                // Cell 0 is the add placeholder and opens the add screen; any other cell opens the
                // remove screen with its list index. Both use request code 1002 so
                // onActivityResult refreshes the grid.
                if(itemPosition==0){
                    Intent intent=new Intent(ActManageSenario.this,ActAddCommand.class);
                    startActivityForResult(intent,1002);
                }else{
                    // Only the remove path sets IsSend; onActivityResult clears it when that
                    // screen returns.
                    if(IsSend){
                        return;
                    }
                    IsSend=true;
                    Intent intent=new Intent(ActManageSenario.this,actRemoveCommand.class);
                    Bundle bundle=new Bundle();
                    bundle.putInt("position", itemPosition);
                    intent.putExtras(bundle);
                    startActivityForResult(intent,1002);
                }
            }
        });
    }

    /**
     * Opens a 12-hour-style time picker seeded from the stored Time rather than the text currently
     * shown, and writes the choice back as zero-padded HH:MM.
     */
    public void btnGetdate_click(View view){
        TimePickerDialog timePickerDialog=new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                // Hours and minutes are padded to two digits, so 9 and 5 give "09:05", the shape
                // the save handler's substring(0,2) and substring(3) expect.
                String hr= String.valueOf(hourOfDay);
                if(hr.length()==1)
                    hr="0"+hr;
                hr=hr+":";
                if(String.valueOf(minute).length()==1)
                    hr=hr+"0"+String.valueOf(minute);
                else
                    hr=hr+ String.valueOf(minute);
                txtTime.setText(hr);
            }
        }, Integer.valueOf(program._gridSenario[position].Time.substring(0,2)), Integer.valueOf(program._gridSenario[position].Time.substring(2)), false);
        timePickerDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared for every returning screen, whatever its request or result code, so the remove
        // screen can be opened again.
        IsSend=false;
        if(requestCode==1002){
            // A new adapter rereads program._gridCommandSenario, so any change the add or remove
            // screen made to that shared list shows up.
            gridView.setAdapter(new Grid_Command(this, program._gridCommandSenario));
        }
    }

    /**
     * Sends a delete for Senarioid; the reply handling in run is shared with save, so the dialog,
     * result and list refresh are the same.
     */
    public void btndel_click(View view){
        if(IsSend)
            return;
        IsSend=true;

        // Dismissed only in run's failure or response callback.
        dialog = ProgressDialog.show(this, "",
                "Removing ...", true);
        if(program.IsLocal){
            // Local device: form-encoded POST of the id to the device's own delSenario path.
            formBody = new FormBody.Builder()
                    .add("id",String.valueOf(Senarioid))
                    .build();
            try {
                run("http://" + program.ip + "/delSenario", "filelist");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            // Cloud: the command and id are wrapped as {"method":"delSenario","params":{...}} and
            // posted as JSON to the RPC endpoint for program.DeviceId.
            JSONObject params=new JSONObject();
            try {
                params.put("command","delSenario");
                params.put("id",String.valueOf(Senarioid));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject jsonParam = new JSONObject();
            try {
                jsonParam.put("method","delSenario");
                jsonParam.put("params",params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            formBody = RequestBody.create(jsonParam.toString(), JSON);
            try {
                run(program.ClaudURL + "api/rpc/twoway/"+program.DeviceId, "filelist");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Checks the form, serialises the commands and posts an edit with every field; each failed
     * check shows a toast and returns before IsSend is touched.
     */
    public void btnSave_click(View view) throws JSONException {
        if(txtSenarioName.getText().toString().equals("")){
            Toast.makeText(this,"نام سناریو وارد نشده است",Toast.LENGTH_SHORT).show();
            return;
        }
        // A run time is required only in scheduled mode (index 0).
        if(spnmode.getSelectedItemPosition()==0){
            if(txtTime.getText().toString().equals("")){
                Toast.makeText(this,"ساعت اجرا وارد نشده است",Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Builds the seven-character day mask in the same order onCreate reads it: chk1 to chk6,
        // then chk0. With only chk1 and chk0 ticked the mask is "1000001".
        String weekdaypos="";
        if(chk1.isChecked()){
            weekdaypos=weekdaypos+"1";
        }else{
            weekdaypos=weekdaypos+"0";
        }
        if(chk2.isChecked()){
            weekdaypos=weekdaypos+"1";
        }else{
            weekdaypos=weekdaypos+"0";
        }
        if(chk3.isChecked()){
            weekdaypos=weekdaypos+"1";
        }else{
            weekdaypos=weekdaypos+"0";
        }
        if(chk4.isChecked()){
            weekdaypos=weekdaypos+"1";
        }else{
            weekdaypos=weekdaypos+"0";
        }
        if(chk5.isChecked()){
            weekdaypos=weekdaypos+"1";
        }else{
            weekdaypos=weekdaypos+"0";
        }
        if(chk6.isChecked()){
            weekdaypos=weekdaypos+"1";
        }else{
            weekdaypos=weekdaypos+"0";
        }
        if(chk0.isChecked()){
            weekdaypos=weekdaypos+"1";
        }else{
            weekdaypos=weekdaypos+"0";
        }
        // Manual mode may have no days; any other mode needs at least one.
        if(spnmode.getSelectedItemPosition()!=1){
            if(weekdaypos.equals("0000000")){
                Toast.makeText(this,"هیچ روزی جهت اجرا انتخاب نشده است",Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Size 1 means only the add placeholder is present.
        if(program._gridCommandSenario.size()==1){
            Toast.makeText(this,"هیج دستوری ثبت نشده است",Toast.LENGTH_SHORT).show();
            return;
        }
        JSONArray jsonArray=new JSONArray();
        // Starts at 1 to skip the placeholder; each command becomes an object with pinid, command
        // and commandMode, and the whole array is sent as one JSON string.
        for(int i=1;i<program._gridCommandSenario.size();i++){
            JSONObject item =new JSONObject();
            try {
                item.put("pinid",program._gridCommandSenario.get(i).PinID);
                item.put("command",program._gridCommandSenario.get(i).command);
                item.put("commandMode",program._gridCommandSenario.get(i).commandMode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(item);
        }
        String command= jsonArray.toString();
        // Empty or negative delays are written back as "0" before the field is read for the
        // request; text that is not an integer makes Integer.valueOf throw.
        if(txtDelay.getText().toString().length()==0){
            txtDelay.setText("0");
        }else if(Integer.valueOf(txtDelay.getText().toString())<0){
            txtDelay.setText("0");
        }
        // Checked after the form checks, so a pending request blocks only the send and not the
        // toasts above.
        if(IsSend)
            return;
        IsSend=true;
        dialog = ProgressDialog.show(this, "",
                "Updating ...", true);
        // Both branches send the same fields; Time drops the colon, so "07:30" is sent as "0730",
        // and IsActive is always "true".
        if(program.IsLocal){
            formBody = new FormBody.Builder()
                    .add("id",String.valueOf(Senarioid))
                    .add("name", String.valueOf(txtSenarioName.getText()))
                    .add("Time", String.valueOf(txtTime.getText()).substring(0, 2)+String.valueOf(txtTime.getText()).substring(3))
                    .add("delay", String.valueOf(txtDelay.getText()))
                    .add("mode", String.valueOf(spnmode.getSelectedItemPosition()))
                    .add("DayofWeek", weekdaypos)
                    .add("IsActive","true")
                    .add("command",command)
                    .build();
            try {
                run("http://" + program.ip + "/editSenario", "filelist");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            // The cloud form nests the fields under params with method editSenario, in the same
            // shape as the delete request.
            JSONObject params=new JSONObject();
            try {
                params.put("command","editSenario");
                params.put("id",String.valueOf(Senarioid));
                params.put("name", String.valueOf(txtSenarioName.getText()));
                params.put("Time", String.valueOf(txtTime.getText()).substring(0, 2)+String.valueOf(txtTime.getText()).substring(3));
                params.put("delay", String.valueOf(txtDelay.getText()));
                params.put("mode", String.valueOf(spnmode.getSelectedItemPosition()));
                params.put("DayofWeek", weekdaypos);
                params.put("IsActive","true");
                params.put("command",command);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject jsonParam = new JSONObject();
            try {
                jsonParam.put("method","editSenario");
                jsonParam.put("params",params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            formBody = RequestBody.create(jsonParam.toString(), JSON);
            try {
                run(program.ClaudURL + "api/rpc/twoway/"+program.DeviceId, "filelist");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Leaves without a request, so program._gridSenario is left as it was.
     */
    public void btnCans_click(View view){
        setResult(RESULT_CANCELED,null);
        finish();
    }

    /**
     * Sends formBody to url and handles the reply asynchronously. The local branch authenticates
     * with HTTP Basic from program.Username and program.password; the cloud branch sends
     * program._log.token as a bearer in X-Authorization.
     */
    void run(String url,String command) throws IOException {
        final OkHttpClient client = new OkHttpClient();
        String authorization = Credentials.basic(program.Username, program.password);

        Request request= null;
        if(program.IsLocal) {
            if (formBody != null) {
                request = new Request.Builder().url(url).post(formBody)
                        .header("Authorization", authorization).build();
            } else {
                request = new Request.Builder().url(url).header("Authorization", authorization).build();
            }
        }else{
            if (formBody != null) {
                request = new Request.Builder().url(url).post(formBody)
                        .header("X-Authorization", "Bearer "+program._log.token).build();
            } else {
                request = new Request.Builder().url(url).header("X-Authorization", "Bearer "+program._log.token).build();
            }
        }
        Call call = client.newCall(request);
        // enqueue runs the callbacks on an OkHttp worker thread, so every toast and dialog change
        // is posted to the UI thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ActManageSenario.this, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                        dialog.hide();
                        dialog.dismiss();
                    }
                });
                // IsSend is cleared so the user can try again.
                call.cancel();
                IsSend=false;
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read here on the worker thread, since string() performs network I/O
                // that must stay off the UI thread.
                final String myResponse = response.body().string();
                ActManageSenario.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.hide();
                        dialog.dismiss();
                        // On a non-2xx status the busy flag is cleared and the screen stays open.
                        if(!response.isSuccessful()){
                            Toast.makeText(ActManageSenario.this, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                            IsSend=false;
                            return;
                        }
                        Gson gson = new GsonBuilder().create();
                        // A successful reply is parsed as the full scenario array and replaces
                        // program._gridSenario; frag_senario.IsChange is then set before finishing
                        // with RESULT_OK.
                        program._gridSenario = gson.fromJson(myResponse, Model_Senario[].class);
                        Toast.makeText(ActManageSenario.this, "عملیات با موفقیت انجام شد", Toast.LENGTH_SHORT).show();
                        frag_senario.IsChange=true;
                        setResult(RESULT_OK,null);
                        finish();
                    }
                });
            }
        });
    }
}
