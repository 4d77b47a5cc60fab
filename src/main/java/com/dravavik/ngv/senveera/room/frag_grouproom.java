/*
 * Fragment that shows the frag_grouproom layout, inflated without attaching it to the container
 * because the fragment manager attaches the returned view.
 */
package com.dravavik.ngv.senveera.room;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravavik.ngv.senveera.R;

public class frag_grouproom extends Fragment {

    float mTouchX;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.frag_grouproom, container, false);
    }
}
