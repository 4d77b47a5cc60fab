/*
 * Adapter that shows each brand string as a 12-unit text label in a grid cell.
 */
package com.dravavik.ngv.senveera.ir;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravavik.ngv.senveera.R;

import java.util.ArrayList;

public class Grid_Brands extends BaseAdapter {

    private Context context;
    ArrayList<String> _gridList;

    public Grid_Brands(Context activity,ArrayList<String> sites ) {

        context = activity;
        this._gridList = sites;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View gridView = new View(context);
        // convertView is not reused, so every call inflates a fresh cell from grid_brands.
        gridView = mInflater.inflate(R.layout.grid_brands, null);

        TextView txtLabel = gridView.findViewById(R.id.lblLabel);
        txtLabel.setText(_gridList.get(position));
        // A bare size is in scaled pixels (sp), so the label follows the user's font scale.
        txtLabel.setTextSize(12);
        return gridView;
    }


    @Override
    public int getCount() {
        return _gridList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null here and 0 from getItemId, so click handlers must take the value from the
        // list given to the constructor by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

}
