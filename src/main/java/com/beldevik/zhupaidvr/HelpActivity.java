/*
 * Shows the help layout, titles it from R.string.help and finishes on the back button, returning
 * to the previous screen; the download folders are made first.
 */
package com.beldevik.zhupaidvr;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.beldevik.Public.Public;

/**
 * The help screen: a title bar with a back button over the help text.
 */
public class HelpActivity extends Activity {
    public ImageButton btn_back;
    public TextView lbl_title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help);

        // Runs after setContentView but before the views are looked up; it only touches the file
        // system.
        Public.initState(this);

        btn_back = (ImageButton) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
            }
        });

        lbl_title = (TextView) findViewById(R.id.lbl_title);
        lbl_title.setText(getString(R.string.help));
    }
}
