/*
 * Activity that only shows a layout given by a raw resource id.
 */
package com.syvimex.home;

import android.app.Activity;
import android.os.Bundle;

public class point_view extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2131296338);
	}
}
