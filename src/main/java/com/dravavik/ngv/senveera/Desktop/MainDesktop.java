/*
 * Shows the device dashboard as a four-column RecyclerView that Grid_Device builds from the shared
 * program._gridDevice list. onCreateView sets up the views, static fields and span sizes, then
 * either fetches the list or shows the cached one. fillgrid picks a local or cloud URL, and run()
 * sends an authenticated GET whose answer goes to program.TransDevice1 and is redrawn on the UI
 * thread. UpdateGrid redraws through the static fields, so it needs onCreateView to have run
 * first.
 */
package com.dravavik.ngv.senveera.Desktop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dravavik.ngv.senveera.Grid_Device;
import com.dravavik.ngv.senveera.MainActivity;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.ir.actIRSplit;
import com.dravavik.ngv.senveera.program;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MainDesktop extends Fragment  {
    /**
     * Static so that the static UpdateGrid can reach the context, grid and refresh bar of the last
     * created view.
     */
    public static Context context;
    public static RecyclerView gridView;
    public static LinearLayout lnrrefresh;
    private LinearLayout.LayoutParams layoutParams1;
    /**
     * Created in onCreateView; UpdateGrid posts to it, so a call before then hits a null handler.
     */
    static Handler handler;
    static RequestBody formBody;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_desktop, container, false);
        context = getContext();

        lnrrefresh = view.findViewById(R.id.lnrrefresh);
        gridView = view.findViewById(R.id.gridDesktopDevice);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 4);
        gridView.setLayoutManager(gridLayoutManager);
        // Each row has 4 spans. Modes 8, 10 and 12, or more than 3 pins, take the full row;
        // otherwise a device spans its pin count, so two 2-pin devices share one row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int pins = program._gridDevice.get(position).Pin.length;
                if (program._gridDevice.get(position).Mode == 8 || program._gridDevice.get(position).Mode == 10 || program._gridDevice.get(position).Mode == 12 || pins > 3)
                    return 4;
                return pins;

            }

        });
        // Locally, an empty list triggers a fetch and leaves the refresh bar showing until a reply
        // comes. Otherwise, and always when remote, the cached list is shown and the bar hidden.
        if (program.IsLocal) {
            if (program._gridDevice.size() == 0)
                fillgrid();
            else {
                gridView.setAdapter(new Grid_Device(context, program._gridDevice, 0));
                lnrrefresh.setVisibility(View.INVISIBLE);
            }
        } else {
            gridView.setAdapter(new Grid_Device(context, program._gridDevice, 0));
            lnrrefresh.setVisibility(View.INVISIBLE);
        }


        RelativeLayout btnsetting = view.findViewById(R.id.btnsetting);
        btnsetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (program._gridDevice.size() == 0)
                    Toast.makeText(getContext(), "امکان دسترسی به پنل وجود ندارد", Toast.LENGTH_SHORT).show();
                else {
                    // Settings opens the first device only. Its pins are copied into
                    // program._gridLight with the device's Mode stamped on each, the activity is
                    // chosen by that Mode, and position 0 is passed as deviceposition.
                    program._gridLight.clear();
                    for (int i = 0; i < program._gridDevice.get(0).Pin.length; i++) {
                        program._gridDevice.get(0).Pin[i].mode = program._gridDevice.get(0).Mode;
                        program._gridLight.add(program._gridDevice.get(0).Pin[i]);
                    }
                    Intent intent;
                    if (program._gridDevice.get(0).Mode == 10)
                        intent = new Intent(getContext(), actTermoostat.class);
                    else if(program._gridDevice.get(0).Mode == 8)
                        intent = new Intent(getContext(), actIRSplit.class);
                    else
                        intent = new Intent(getContext(), actLight.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("deviceposition", 0);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);

                }


            }
        });

        handler = new Handler();
        // run() builds its Basic auth header from these two fields, so defaults are filled in when
        // no user has been set.
        if (program.Username == null) {
            program.Username = "admin";
            program.password = "YOUR_PASSWORD";
        }
        lnrrefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fillgrid();
            }
        });
        return view;
    }

    /**
     * Posts to the main thread and saves the layout manager's scroll state. It then swaps in a new
     * Grid_Device adapter and restores that state, so the list keeps its position.
     */
    public static void UpdateGrid(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "update", Toast.LENGTH_SHORT).show();
                Parcelable recyclerViewState;
                recyclerViewState = gridView.getLayoutManager().onSaveInstanceState();
                gridView.setAdapter(new Grid_Device(MainActivity.context, program._gridDevice, 0));
                gridView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
            }
        });
    }
    void run(String url) throws IOException {
        OkHttpClient client = new OkHttpClient();
        String credential = Credentials.basic(program.Username,program.password);
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization",credential)
                .build();
        // The call is asynchronous and both callbacks arrive off the UI thread, so every view
        // change goes through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // If the fragment is detached, getActivity() is null and the resulting exception
                // is swallowed here, so a late failure shows no toast.
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                        }
                    });



                    call.cancel();
                }catch (Exception e1){

                }

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read on the callback thread before the activity check, so if the
                // fragment is gone the result is dropped.
                final String myResponse = response.body().string();
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {



                        lnrrefresh.setVisibility(View.INVISIBLE);
                        try {
                            Log.d("response",myResponse);
                            // A non-2xx reply becomes an exception and takes the same path as a
                            // parse failure: the refresh bar reappears and a toast is shown.
                            if (!response.isSuccessful())
                                throw new IOException(response.message());
                            program.TransDevice1(myResponse);
                            gridView.setAdapter(new Grid_Device(context, program._gridDevice, 0));

                        }catch (Exception e){
                            lnrrefresh.setVisibility(View.VISIBLE);
                            Toast.makeText(context, "دسترسی امکان پذیر نیست", Toast.LENGTH_SHORT).show();
                             }

                    }
                });


            }
        });
    }
    public void fillgrid() {
        // Locally, the panel at program.ip is asked for DeviceList1; otherwise the cloud RPC path
        // ending in program.MqttAddress is used.
        if(program.IsLocal) {
            try {
                run("http://" + program.ip + "/DeviceList1");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else{
            try {
                run(program.ClaudURL +  "api/rpc/twoway/"+ program.MqttAddress);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
