package com.talvovex.smartwake;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/** The settings screen: it opens the list of apps whose notifications do not wake the screen. */
public class SettingsPick extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button exclude = new Button(this);
		exclude.setText(R.string.pref_select);
		exclude.setOnClickListener(this);
		// The single button is the whole screen.
		setContentView(exclude);
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent(this, ExcludeAppsList.class);
		// ExcludeAppsList is always started with EXCLUDE_LIST in EXTRA_TITLE, the same way the
		// tests open it.
		i.putExtra(Intent.EXTRA_TITLE, ExcludeAppsList.EXCLUDE_LIST);
		startActivity(i);
	}
}
