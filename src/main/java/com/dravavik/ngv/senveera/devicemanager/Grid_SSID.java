/*
 * Adapter that shows one grid cell per scanned network from a list of Model_SSID entries. Each
 * cell shows the SSID. When the SSID starts with a known device prefix, the cell also shows a
 * label naming the device type.
 */
package com.dravavik.ngv.senveera.devicemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravavik.ngv.senveera.Model.Model_SSID;
import com.dravavik.ngv.senveera.R;

import java.util.ArrayList;

public class Grid_SSID extends BaseAdapter {
    private Context context;
    int ID;
    /**
     * After construction this points at the caller's list, so changes the caller makes to that
     * list show up on the next getView.
     */
    ArrayList<Model_SSID> _gridList=new ArrayList<Model_SSID>();

    public Grid_SSID(Context ctxt, ArrayList<Model_SSID> gridList,int ID) {
        context=ctxt;
        this._gridList=gridList;
        this.ID=ID;
    }

    public int getCount() {
        return _gridList.size();
    }

    public Object getItem(int arg0) {
        return null;
    }

    public long getItemId(int arg0) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View gridView;
        gridView=new View(context);

        // A new cell is inflated on every call, and convertView is not reused.
        gridView = layoutInflater.inflate(R.layout.grid_ssid,null);

        TextView lblLabel=gridView.findViewById(R.id.lblLabel);
        lblLabel.setText(_gridList.get(position).SSID);
        // The SSID is also stored as the label's tag so it can be read back from the view.
        lblLabel.setTag(_gridList.get(position).SSID);
        TextView lblinfo=gridView.findViewById(R.id.lblinfo);
        // The SSID prefix tells the device type
        if(_gridList.get(position).SSID.indexOf("TKNGVG1")==0)
        {
            // Prefixes only match at position 0. For example, "TKNGVG2_1A" gets the two-gang
            // label. An SSID that matches no prefix keeps whatever text the layout gives lblinfo.
            lblinfo.setText(R.string.touch1gang);
        }else if(_gridList.get(position).SSID.indexOf("TKNGVG2")==0)
        {
            lblinfo.setText(R.string.touch2gang);
        }else if(_gridList.get(position).SSID.indexOf("TKNGVG3")==0)
        {
            lblinfo.setText(R.string.touch3gang);
        }else if(_gridList.get(position).SSID.indexOf("TKNGVG4")==0)
        {
            lblinfo.setText(R.string.touch4gang);
        }else if(_gridList.get(position).SSID.indexOf("TKNGVSS")==0)
        {
            lblinfo.setText(R.string.smartpriz);
        }else if(_gridList.get(position).SSID.indexOf("TKNGVTE")==0)
        {
            lblinfo.setText(R.string.smarttermoostat);
        }else if(_gridList.get(position).SSID.indexOf("TKNGVIR")==0)
        {
            lblinfo.setText(R.string.smartir);
        }else if(_gridList.get(position).SSID.indexOf("TKNGVPA")==0)
        {
            // These two labels are literal strings, not resources, so they do not follow the
            // locale that the activities set.
            lblinfo.setText("کلید پرده برقی");
        }else if(_gridList.get(position).SSID.indexOf("TKNGVKO")==0)
        {
            lblinfo.setText("کلید کولر آبی");
        }

        return gridView;
    }
}
