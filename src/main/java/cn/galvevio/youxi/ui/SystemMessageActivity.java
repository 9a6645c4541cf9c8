/*
 * Shows one system message full-screen, filling the title, time and body text views from the
 * "title", "time" and "body" string extras that MessageCenterActivity puts on the launch intent. A
 * back button closes the screen.
 */
package cn.galvevio.youxi.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.galvevio.youxi.util.CommonUtils;

public class SystemMessageActivity extends Activity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(CommonUtils.getLayout(this, "gamehall_systemmessageactivity_layout"));

		findViewById(CommonUtils.getId(this, "gamehall_universal_activity_backbtn")).setOnClickListener(
				new SystemMessageBackListener(this));

		TextView title = (TextView) findViewById(CommonUtils.getId(this, "gamehall_systemmessage_title"));
		// The extras are read from the launch intent on each onCreate, so a recreated activity
		// shows the same message again.
		String titleStr = getIntent().getStringExtra("title");
		title.setText(titleStr);

		TextView time = (TextView) findViewById(CommonUtils.getId(this, "gamehall_systemmessage_time"));
		String timeStr = getIntent().getStringExtra("time");
		time.setText(timeStr);

		TextView body = (TextView) findViewById(CommonUtils.getId(this, "gamehall_systemmessage_body"));
		String bodyStr = getIntent().getStringExtra("body");
		body.setText(bodyStr);

	}

	/**
	 * Only finishes the activity and sets no result, unlike the message center's back handling.
	 */
	static class SystemMessageBackListener implements View.OnClickListener {
		private final SystemMessageActivity activity;

		SystemMessageBackListener(SystemMessageActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.finish();
		}
	}
}
