/*
 * Builds one grid cell per pin from a list of ModelTblpackagepin entries. Each entry's mode picks
 * the layout and icon, and for some modes so do its pin or PinMode. Mode 10 and mode 12 get their
 * own layouts, with text and images filled from strStatus. Other modes use a vertical or square
 * light layout, picked by the constructor flag. After the icon is set, every descendant view
 * tagged "clickid" is retagged with the constructor's id, and the label keeps "id,Status" as its
 * tag.
 */
package com.dravavik.ngv.senveera.Desktop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravavik.ngv.senveera.Model.ModelTblpackagepin;
import com.dravavik.ngv.senveera.R;

import java.util.ArrayList;

public class Grid_Light extends BaseAdapter {

    private Context context;
    ArrayList<ModelTblpackagepin> _gridList = new ArrayList<>();
    /**
     * When true, ordinary pins use grid_light_vertical and the last row's divider is hidden.
     */
    boolean IsVertical;
    /**
     * Written into the tag of every "clickid" child in getView, so it is the same for all cells of
     * this adapter.
     */
    int ID;
    public Grid_Light(Context context, final ArrayList<ModelTblpackagepin> titles,int id, boolean IsV){
        this.context = context;
        this._gridList = titles;
        this.IsVertical = IsV;
        ID = id;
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
    public View getView(final  int position, View convertView, ViewGroup parent) {
        View grid;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        grid = new View(context);
        // Layout choice goes by priority: modes 10 and 12 win over the vertical flag, so a mode-12
        // entry in a vertical list still gets grid_waterkooler.
        if (_gridList.get(position).mode == 10)
            grid = inflater.inflate(R.layout.grid_termoostat, null);
        else if (_gridList.get(position).mode == 12)
            grid = inflater.inflate(R.layout.grid_waterkooler, null);
        else if (IsVertical) {
            grid = inflater.inflate(R.layout.grid_light_vertical, null);
            // Only the last position hides viewlinever; with 3 pins, position 2 loses its divider
            // while positions 0 and 1 keep theirs.
            if (_gridList.size() - 1 == position)
                grid.findViewById(R.id.viewlinever).setVisibility(View.INVISIBLE);
        }
        else
            grid = inflater.inflate(R.layout.grid_light, null);
        TextView textView = grid.findViewById(R.id.lblLabel);
        if (_gridList.get(position).mode == 10) {
            textView.setText(_gridList.get(position).strStatus.Temp);
            TextView txtmode = grid.findViewById(R.id.lblmode);
            // IsCool is compared with the text "true"; any other value, including "false", shows
            // the second label, and a null IsCool throws here.
            if (_gridList.get(position).strStatus.IsCool.equals("true"))
                txtmode.setText("سرمایشی");
            else
                txtmode.setText("گرمایشی");
        } else if (_gridList.get(position).mode == 12) {
            textView.setText(_gridList.get(position).strStatus.Temp);
            TextView txtsetedtemp = grid.findViewById(R.id.txttemp);
            txtsetedtemp.setText(_gridList.get(position).strStatus.settedtemp);
            TextView txttime = grid.findViewById(R.id.txttime);
            txttime.setText(_gridList.get(position).strStatus.timernum);
            // setText runs first and is then overwritten, so a null timernum shows "0" instead of
            // an empty field.
            if (_gridList.get(position).strStatus.timernum == null)
                txttime.setText("0");
            ImageView imgauto = grid.findViewById(R.id.imgauto);
            ImageView imgtond = grid.findViewById(R.id.imgtond);
            ImageView imgmottor = grid.findViewById(R.id.imgmottor);
            ImageView imgwater = grid.findViewById(R.id.imgwater);
            // A status of "0" shows auto_on; any other value shows auto_off.
            if (_gridList.get(position).strStatus.status.equals("0"))
                imgauto.setImageResource(R.drawable.auto_on);
            else
                imgauto.setImageResource(R.drawable.auto_off);

            // relests is parsed three times. A value of 0 turns the ab image off, and any non-zero
            // value turns it on. A value of 2 lights mottor and 3 lights tond, so at most one of
            // those two is on. A non-numeric relests throws NumberFormatException out of getView.
            if (Integer.valueOf(_gridList.get(position).strStatus.relests) == 0)
                imgwater.setImageResource(R.drawable.ab_off);
            else
                imgwater.setImageResource(R.drawable.ab_on);

            if (Integer.valueOf(_gridList.get(position).strStatus.relests) == 2)
                imgmottor.setImageResource(R.drawable.mottor_on);
            else
                imgmottor.setImageResource(R.drawable.mottor_off);

            if (Integer.valueOf(_gridList.get(position).strStatus.relests) == 3)
                imgtond.setImageResource(R.drawable.tond_on);
            else
                imgtond.setImageResource(R.drawable.tond_off);
        } else if(_gridList.get(position).mode == 13){
            // RGB pins keep the label from the layout
        }else
            textView.setText(_gridList.get(position).Name);
        // For example, id 7 with Status "1" gives the tag "7,1".
        textView.setTag(_gridList.get(position).id+","+_gridList.get(position).Status);
        ImageView imageView = grid.findViewById(R.id.imgicon);
        // Modes up to 4, plus 9, 11 and 15, share the light icon.
        if (_gridList.get(position).mode <= 4 || _gridList.get(position).mode == 9 || _gridList.get(position).mode == 11 || _gridList.get(position).mode == 15) {
            // Status "0" or the three-part "0;0;0" counts as off; any other string, such as
            // "0;0;1", shows the lit icon.
            if (_gridList.get(position).Status.equals("0") || _gridList.get(position).Status.equals("0;0;0")) {
                imageView.setImageResource(R.drawable.light_off);
            } else {
                imageView.setImageResource(R.drawable.light_on);
            }
        } else if(_gridList.get(position).mode == 5){
            // For mode 5 the pin number picks the image set: 0 uses ab, 1 mottor and 2 tond, and
            // any other pin leaves the layout's own icon.
            if(_gridList.get(position).pin == 0){
                if (_gridList.get(position).Status.equals("0")) {
                    imageView.setImageResource(R.drawable.ab_off);
                } else {
                    imageView.setImageResource(R.drawable.ab_on);
                }
            } else if(_gridList.get(position).pin == 1){
                if (_gridList.get(position).Status.equals("0")) {
                    imageView.setImageResource(R.drawable.mottor_off);
                } else {
                    imageView.setImageResource(R.drawable.mottor_on);
                }
            } else if(_gridList.get(position).pin == 2){
                if (_gridList.get(position).Status.equals("0")) {
                    imageView.setImageResource(R.drawable.tond_off);
                } else {
                    imageView.setImageResource(R.drawable.tond_on);
                }
            }
        } else if(_gridList.get(position).mode == 6) {
            // Mode 6 maps pins 0, 1 and 2 to the open, pause and close curtain images, each shown
            // off when Status is "0".
            if(_gridList.get(position).pin == 0){
                if (_gridList.get(position).Status.equals("0")){
                    imageView.setImageResource(R.drawable.curtain_open_off);
                }
                else{
                    imageView.setImageResource(R.drawable.curtain_open_on);
                }
            } else if(_gridList.get(position).pin == 1){
                if (_gridList.get(position).Status.equals("0")){
                    imageView.setImageResource(R.drawable.curtain_pause_off);
                }
                else{
                    imageView.setImageResource(R.drawable.curtain_pause_on);
                }
            } else if(_gridList.get(position).pin == 2){
                if (_gridList.get(position).Status.equals("0")){
                    imageView.setImageResource(R.drawable.curtain_close_off);
                }
                else{
                    imageView.setImageResource(R.drawable.curtain_close_on);
                }
            }
        } else if (_gridList.get(position).mode == 8) {
            // Mode 8 switches on PinMode, not pin: 0 uses the split images and 1 the tv images.
            // Either is lit only when strStatus.Power is the text "true", so a null Power counts
            // as off.
            if (_gridList.get(position).PinMode == 0) {
                if (_gridList.get(position).strStatus.Power != null && _gridList.get(position).strStatus.Power.equals("true")) {
                    imageView.setImageResource(R.drawable.split_on);
                } else {
                    imageView.setImageResource(R.drawable.split_off);
                }
            } else if (_gridList.get(position).PinMode == 1) {
                if (_gridList.get(position).strStatus.Power != null && _gridList.get(position).strStatus.Power.equals("true")) {
                    imageView.setImageResource(R.drawable.tv_on);
                } else {
                    imageView.setImageResource(R.drawable.tv_off);
                }
            }
        } else if(_gridList.get(position).mode == 13){
            // An RGB cell is off only when red, green and blue are all "0". A red value of the
            // text "null" then forces it off even if green or blue is non-zero.
            if (_gridList.get(position).strStatus.red.equals("0") && _gridList.get(position).strStatus.green.equals("0") && _gridList.get(position).strStatus.blue.equals("0"))
                imageView.setImageResource(R.drawable.rgb_off);
            else
                imageView.setImageResource(R.drawable.rgb_on);
            if(_gridList.get(position).strStatus.red.equals("null"))
                imageView.setImageResource(R.drawable.rgb_off);
        }
        // clickable child views get the id given by the caller (Grid_Device: the device position) as their tag
        ArrayList<View> allviews = getViewsByTag((ViewGroup) grid, "clickid");
        for(int i=0; i<allviews.size(); i++) {
            allviews.get(i).setTag(ID);
        }

        return grid;
    }
    /**
     * Walks the tree depth first and collects every descendant whose tag equals the given string.
     * A nested group's matches are added before the group itself, and root is never tested.
     */
    private ArrayList<View> getViewsByTag(ViewGroup root, String tag) {
        ArrayList<View> views = new ArrayList<View>();
        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {

                views.addAll(getViewsByTag((ViewGroup) child, tag));
            }

            final Object tagObj = child.getTag();
            if (tagObj != null && tagObj.equals(tag)) {
                views.add(child);
            }

        }
        return views;
    }
}
