/*
 * Turns a caller-supplied Dialog into a modal, untitled progress popup with a transparent
 * background. Back and outside taps are disabled, so the cancel button, made visible 5000 ms after
 * setup, is the only way for the user to close it.
 */
package com.dravavik.ngv.senveera;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class ProgressedDialog {

    public static  void ShowDialog(Dialog dialog){
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.progressdialog);
        dialog.setCancelable(false);
        Button btncanc=dialog.findViewById(R.id.btncanc);
        btncanc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Handler binds to the calling thread's looper, so call this on the UI thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                btncanc.setVisibility(View.VISIBLE);
            }
        }, 5000);
        dialog.show();

    }
}
