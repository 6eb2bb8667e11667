/*
 * Shows the text of the launching intent's "MSG" extra and cancels the notification whose id is in
 * its "NOTIFICATION_ID" extra. The public static notified flag turns true once this screen has
 * been created, for other code to read.
 */
package com.syvimex.OHA.utility;

import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.syvimex.oMassage.R;

public class NotificationActivity extends Activity {

	public static boolean notified = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		NotificationManager nm;
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		TextView tv = (TextView)findViewById(R.id.tv_message);
		Bundle b = getIntent().getExtras();
		tv.setText( b.getString("MSG"));
		nm.cancel(b.getInt("NOTIFICATION_ID"));
		notified = true;
	}
}
