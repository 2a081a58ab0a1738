/*
 * Sends the screenOff broadcast on the com.talvovex.smartwake action and finishes at once without
 * setting any layout.
 */
package com.talvovex.smartwake;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Off extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent("com.talvovex.smartwake");
        intent.putExtra("Action", "screenOff");
        sendBroadcast(intent);
        finish();
    }
}
