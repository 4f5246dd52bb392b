/*
 * Notice screen whose text is the string resource passed in the "msgResId" extra, with
 * under_maintenance as the default. Like the other pre-login screens, it passes false to
 * MeetActivity.
 */
package com.talbevan.meet;

import android.os.Bundle;
import android.widget.TextView;

public class Maintenance extends MeetActivity {

    public Maintenance() {
        super(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.maintenance);
        final TextView text = (TextView) findViewById(R.id.text);
        text.setText(getString(getIntent().getIntExtra("msgResId", R.string.under_maintenance)));
    }
}
