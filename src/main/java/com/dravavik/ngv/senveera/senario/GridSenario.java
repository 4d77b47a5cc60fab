/*
 * Adapts an array of Model_Senario to grid cells, each showing the scenario name, a description
 * chosen by mode and an icon; mode 1 is described as manual, and mode 0 as a time plus its raw
 * DayofWeek mask.
 */
package com.dravavik.ngv.senveera.senario;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavik.ngv.senveera.Model.Model_Senario;
import com.dravavik.ngv.senveera.R;

public class GridSenario extends BaseAdapter {
	private Context context;
    Model_Senario[] _gridList;

	public GridSenario(Context context,Model_Senario[] items) {
		super();
		this.context = context;
		this._gridList = items;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater layoutInflater = 
		   (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View grid=null;
		grid = new View(context);
		// Each call inflates a new cell for the position.
		grid= layoutInflater.inflate(R.layout.grid_senario, null);
		TextView lblLabel=grid.findViewById(R.id.lblLabel);
		TextView lblcommand=grid.findViewById(R.id.lblcommand);
		    lblLabel.setText(_gridList[position].name);
		// Modes other than 0 and 1 leave lblcommand with the layout's text; Time and DayofWeek are
		// shown as stored, for example 0730 and 1000001.
		if(_gridList[position].mode==1){
            lblcommand.setText("اجرا به صورت دستی توسط کاربر");
        }else if(_gridList[position].mode==0){
            lblcommand.setText("ساعت : "+_gridList[position].Time+ " در روزهای : "+_gridList[position].DayofWeek );
        }
            ImageView imgicon=grid.findViewById(R.id.imgicon);
            // Mode 0 gets the calendar icon; every other mode, not only 1, gets the manual icon.
            if(_gridList[position].mode==0) {
                imgicon.setImageResource(R.drawable.clender_icon);
            }else{
                imgicon.setImageResource(R.drawable.manual_icon);
            }

		return grid;
	}

	@Override
	public int getCount() {
		return _gridList.length;
	}

	@Override
	public Object getItem(int position) {
		// No item or id is exposed; the array is read only by getView.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

}
