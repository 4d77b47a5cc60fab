/*
 * Turns a list of Model_Gateway records into grid cells. getView inflates a fresh grid_light
 * layout for each position and shows the gateway name in bold. It stores "id,local_ip" as the
 * label's tag and draws the gateway icon, tinting it white unless the record's id equals
 * program.defaultid. getItem and getItemId return null and 0, so a caller reads the tapped entry
 * from its own list by position.
 */
package com.dravavik.ngv.senveera.Desktop;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavik.ngv.senveera.Model.Model_Gateway;
import com.dravavik.ngv.senveera.R;
import com.dravavik.ngv.senveera.program;

import java.util.ArrayList;

public class Grid_Gateway extends BaseAdapter {



    ArrayList<Model_Gateway> _gridList = new ArrayList<>();
    private Context context;

    public Grid_Gateway(Context context, final ArrayList<Model_Gateway> titles) {
        this.context = context;
        this._gridList = titles;

    }

    @Override
    public int getCount() {
        return _gridList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View grid;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        grid = new View(context);
        grid = inflater.inflate(R.layout.grid_light, null);
        TextView textView = grid.findViewById(R.id.lblLabel);

            textView.setText(_gridList.get(position).name);
        // The tag joins id and local_ip with a comma, so id 3 gives "3," followed by the address
        // string.
        textView.setTag(_gridList.get(position).id + "," + _gridList.get(position).local_ip);

        textView.setTypeface(null, Typeface.BOLD);
        ImageView imageView = grid.findViewById(R.id.imgicon);
        // only the default gateway keeps the icon's own colour
        if(program.defaultid != _gridList.get(position).id) {
            imageView.setColorFilter(Color.rgb(255, 255, 255));
        }
        imageView.setImageResource(R.drawable.gateway);

        return grid;
    }
}
