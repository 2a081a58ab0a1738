package com.talvovex.smartwake;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/** A row of the exclude list that the ListView checks; its background shows the checked state. */
public class CheckableLayout extends LinearLayout implements Checkable {
	private boolean mChecked;

	public CheckableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		// The flag and the background always change together, so isChecked matches what the row
		// shows.
		mChecked = checked;
		setBackgroundColor(checked ? 0x6633B5E5 : 0);
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}
}
