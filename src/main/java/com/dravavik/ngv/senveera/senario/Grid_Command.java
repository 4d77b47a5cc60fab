/*
 * Adapts the shared scenario command list to grid cells. An entry with PinID 0 is the add
 * placeholder and gets a plus icon, while every other entry is looked up in program._gridDevice to
 * find its device name, pin name, pin mode and pin number. The lookup writes mode and pin back
 * into the list entry, and the icon choice that follows in the same call reads them, so that order
 * must be kept.
 */
package com.dravavik.ngv.senveera.senario;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavik.ngv.senveera.Model.Model_SenarioCommand;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;

import java.util.ArrayList;

public class Grid_Command extends BaseAdapter {
	private Context context;
    ArrayList<Model_SenarioCommand> _gridList;

	public Grid_Command(Context context,ArrayList<Model_SenarioCommand> items) {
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
		grid= layoutInflater.inflate(R.layout.grid_commandsenario, null);
		TextView lblLabel=grid.findViewById(R.id.lblLabel);
		TextView lblcommand=grid.findViewById(R.id.lblcommand);
		// The numeric PinID stays as the label if no device pin matches. The search does not stop
		// at a match, so if several pins share the id the last one wins; command "0" gets one
		// status suffix and any other value gets the other.
		if(_gridList.get(position).PinID!=0) {
            lblLabel.setText(String.valueOf(_gridList.get(position).PinID));
            for (int i = 0; i < program._gridDevice.size(); i++) {
                for (int j = 0; j < program._gridDevice.get(i).Pin.length; j++) {
                    if (program._gridDevice.get(i).Pin[j].id==_gridList.get(position).PinID) {
                        _gridList.get(position).mode=program._gridDevice.get(i).Pin[j].mode;
                        _gridList.get(position).pin=program._gridDevice.get(i).Pin[j].pin;
                        lblLabel.setText(program._gridDevice.get(i).Name);
                        if(_gridList.get(position).command.equals("0")){
                            lblcommand.setText(program._gridDevice.get(i).Pin[j].Name + " => خاموش");
                        }else{
                            lblcommand.setText(program._gridDevice.get(i).Pin[j].Name + " => روشن");
                        }
                    }
                }
            }
        }else{
            lblLabel.setText("افزودن");
        }
            ImageView imgicon=grid.findViewById(R.id.imgicon);
            // The default icon follows command: "0" picks light_off and anything else light_on;
            // modes 5 and 6 then override it.
            if(_gridList.get(position).PinID == 0) {
                imgicon.setImageResource(R.drawable.plus);
            }else{
                if(_gridList.get(position).command.equals("0")) {
                    imgicon.setImageResource(R.drawable.light_off);
                }else{
                    imgicon.setImageResource(R.drawable.light_on);
                }
                // Mode 5 picks the icon by pin number 0, 1 or 2; any other pin number keeps the
                // light icon set above.
                if(_gridList.get(position).mode==5){
                    if(_gridList.get(position).pin==0){
                        if(_gridList.get(position).command.equals("0")) {
                            imgicon.setImageResource(R.drawable.ab_off);
                        }else{
                            imgicon.setImageResource(R.drawable.ab_on);
                        }
                    }else if(_gridList.get(position).pin==1){
                        if(_gridList.get(position).command.equals("0")) {
                            imgicon.setImageResource(R.drawable.mottor_off);
                        }else{
                            imgicon.setImageResource(R.drawable.mottor_on);
                        }
                    }else if(_gridList.get(position).pin==2){
                        if(_gridList.get(position).command.equals("0")) {
                            imgicon.setImageResource(R.drawable.tond_off);
                        }else{
                            imgicon.setImageResource(R.drawable.tond_on);
                        }
                    }
                }else if(_gridList.get(position).mode==6){
                    if(_gridList.get(position).command.equals("0")) {
                        imgicon.setImageResource(R.drawable.curtain_close_off);
                    }else{
                        imgicon.setImageResource(R.drawable.curtain_open_off);
                    }
                }
            }
		return grid;
	}

	@Override
	public int getCount() {
		// Counts the placeholder too, so a scenario with n commands shows n + 1 cells.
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

}
