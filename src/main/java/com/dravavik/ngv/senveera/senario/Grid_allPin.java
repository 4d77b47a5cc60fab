/*
 * Turns a list of pin models into grid cells for a picker grid. Each cell is inflated from the
 * grid_light layout and shows the pin's name and a highlight when the pin is selected. Its icon is
 * chosen from the pin's status, mode and pin number. The list passed in is held by reference, so
 * getCount reads its current size and later edits show once the grid redraws.
 */
package com.dravavik.ngv.senveera.senario;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravavik.ngv.senveera.Model.ModelTblpackagepin;
import com.dravavik.ngv.senveera.R;

import java.util.ArrayList;

public class Grid_allPin extends BaseAdapter {

    private Context context;
    /**
     * Shared with the caller, which passes program._gridAllPin, so changes made to that list
     * appear here.
     */
    ArrayList<ModelTblpackagepin> _gridList;

    public Grid_allPin(Context c, ArrayList<ModelTblpackagepin> _list) {
        context = c;
        _gridList = _list;
    }

    @Override
    public int getCount() {
        return _gridList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("ViewHolder") View theView = new View(context);
        // A fresh cell is inflated for every position and convertView is not reused, so no
        // highlight or icon carries over from an earlier cell.
        theView = Inflater.inflate(R.layout.grid_light, null);

        TextView txt = theView.findViewById(R.id.lblLabel);
        txt.setText(_gridList.get(position).Name);
        txt.setTag(_gridList.get(position).id);

        LinearLayout lnr = theView.findViewById(R.id.lnrbg);

        // Only selected pins get this background; the rest keep the layout's own, which
        // actSelectPinSenario's click handler reads to tell the state.
        if (_gridList.get(position).IsSelect) {
            lnr.setBackgroundColor(ContextCompat.getColor(context, R.color.background));
        }

        txt.setTextSize(12);

        ImageView imgicon = theView.findViewById(R.id.imgicon);

        // Status "0" means off for every icon family, and any other string picks the on image.
        // This light icon stays unless mode 5 or 6 replaces it below, so a mode 5 pin numbered 3
        // keeps it.
        if (_gridList.get(position).Status.equals("0"))
            imgicon.setImageResource(R.drawable.light_off);
        else
            imgicon.setImageResource(R.drawable.light_on);

        if (_gridList.get(position).mode == 5) {
            // Example: mode 5, pin 1 and status "1" end on mottor_on.
            if (_gridList.get(position).pin == 0) {
                if (_gridList.get(position).Status.equals("0"))
                    imgicon.setImageResource(R.drawable.ab_off);
                else
                    imgicon.setImageResource(R.drawable.ab_on);
            } else if (_gridList.get(position).pin == 1) {
                if (_gridList.get(position).Status.equals("0"))
                    imgicon.setImageResource(R.drawable.mottor_off);
                else
                    imgicon.setImageResource(R.drawable.mottor_on);
            } else if (_gridList.get(position).pin == 2) {
                if (_gridList.get(position).Status.equals("0"))
                    imgicon.setImageResource(R.drawable.tond_off);
                else
                    imgicon.setImageResource(R.drawable.tond_on);
            }
        } else if (_gridList.get(position).mode == 6) {
            // Mode 6 uses only the two curtain images, chosen by status alone, whatever the pin
            // number.
            if (_gridList.get(position).Status.equals("0"))
                imgicon.setImageResource(R.drawable.curtain_close_off);
            else
                imgicon.setImageResource(R.drawable.curtain_open_off);
        }

        return theView;

    }
}
