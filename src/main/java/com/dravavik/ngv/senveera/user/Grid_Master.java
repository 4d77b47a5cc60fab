/*
 * Adapts an array of Model_MasterList entries to a grid. Each cell is inflated from grid_master
 * and shows the entry's label, or its name when the label is null or empty.
 */
package com.dravavik.ngv.senveera.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravavik.ngv.senveera.Model.Model_MasterList;
import com.dravavik.ngv.senveera.R;

public class Grid_Master extends BaseAdapter {
    private Context context;
    Model_MasterList[] _gridList;
    boolean IsVertical;
    int ID;

    public Grid_Master(Context context, Model_MasterList[] _gridList,int id, boolean isVertical) {
        this.context = context;
        this._gridList = _gridList;
        this.IsVertical=isVertical;
        this.ID=id;
    }

    @Override
    public int getCount() {
        return _gridList.length;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new cell is inflated on every call. The recycled view argument is never reused, so
        // each position gets a fresh view.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View grid = new View(context);
        grid = layoutInflater.inflate(R.layout.grid_master, null);
        TextView lblLabelView = grid.findViewById(R.id.lblLabel);
        // For example, label "Kitchen" shows Kitchen, while a null or "" label shows the entry's
        // name instead.
        if (_gridList[i].label!=null&&!_gridList[i].label.equals("")) {
            lblLabelView.setText(_gridList[i].label);
        } else {
            lblLabelView.setText(_gridList[i].name);
        }
        return grid;

    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

}
