/*
 * Launcher screen that sends each of its five buttons to one place: the split, join, job list or
 * drives screen, or the other-apps page. Every button shares the one onClick, which dispatches on
 * the view id; the options menu opens settings or an about dialog built in ShowAbout. On a fresh
 * create whose intent carries a job id, it at once forwards that id and type to the job detail
 * screen, so this screen stays under it on the back stack. An ad banner is added to the main
 * layout only when the purchase check reports a nonzero status.
 */
package com.drasato.fileJoin_and_Split;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.drasato.commonlib.MutableLinkMovementMethod;

/**
 * Launcher screen: leads to split, join, the job list, the drives and the maker's other apps. An
 * intent carrying IKEY_ID and IKEY_TYPE (the end-of-job notification) opens that job's detail.
 */
public class Activity_Main extends Activity implements View.OnClickListener {
	private final Activity_Main activity = this;

	// ボタンオブジェクト
	private Button bt_spllit;
	private Button bt_join;
	private Button bt_status;
	private Button bt_drive;
	private Button bt_otherapps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		bt_spllit = (Button) findViewById(R.id.bt_spllit);
		bt_join = (Button) findViewById(R.id.bt_join);
		bt_status = (Button) findViewById(R.id.bt_status);
		bt_drive = (Button) findViewById(R.id.bt_drive);
		bt_otherapps = (Button) findViewById(R.id.bt_otherapps);

		bt_spllit.setOnClickListener(this);
		bt_join.setOnClickListener(this);
		bt_status.setOnClickListener(this);
		bt_drive.setOnClickListener(this);
		bt_otherapps.setOnClickListener(this);

		// 通知から来たときはそのジョブの詳細を開く（回転などの再生成では開かない）
		Intent intent = getIntent();
		// savedInstanceState is null only on the first creation, so a rotation or restore does not
		// open the detail a second time; a missing type extra is passed on as -1.
		if (savedInstanceState == null && intent.hasExtra(getString(R.string.IKEY_ID))) {
			startActivity(new Intent(activity, Activity_ProcessDetail.class)
					.putExtra(getString(R.string.IKEY_ID),
							intent.getLongExtra(getString(R.string.IKEY_ID), 0L))
					.putExtra(getString(R.string.IKEY_TYPE),
							intent.getIntExtra(getString(R.string.IKEY_TYPE), -1)));
		}

		// 広告よびだし
		App.app.PurchasedCheck(new App.IPurchaseCallback() {
			@Override
			public void callback(int status) {
				// App reports 0 when purchased and 1 otherwise, so only unpaid users get the
				// banner appended to R.id.main.
				if (status != 0) {
					App.app.ShowAd(activity, (ViewGroup) findViewById(R.id.main));
				}
			}
		}, null);
	}

	@Override
	public void onClick(View v) {
		// Ids not listed here fall through and do nothing.
		switch (v.getId()) {
		case R.id.bt_spllit:
			startActivity(new Intent(activity, Activity_Split.class));
			break;
		case R.id.bt_join:
			startActivity(new Intent(activity, Activity_Join.class));
			break;
		case R.id.bt_status:
			startActivity(new Intent(activity, Activity_Process.class));
			break;
		case R.id.bt_drive:
			startActivity(new Intent(activity, Activity_DriveList.class));
			break;
		case R.id.bt_otherapps:
			com.drasato.commonlib.Common.GotoMyPage(activity);
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not handled here go to the superclass so the platform's default handling still
		// runs.
		switch (item.getItemId()) {
		case R.id.menu_settings:
			startActivity(new Intent(activity, Activity_Settings.class));
			return true;
		case R.id.menu_about:
			ShowAbout();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// バージョン情報ダイアログ
	private void ShowAbout() {
		View v = View.inflate(activity, R.layout.about, null);
		String version;
		try {
			// If the package lookup fails, the version line shows the label with no number rather
			// than aborting the dialog.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "";
		}
		((TextView) v.findViewById(R.id.Title)).setText(R.string.app_name);
		((TextView) v.findViewById(R.id.Version)).setText(getString(R.string.Version) + " " + version);

		// 著作権表示はブログへのリンク。タップはブラウザで開く
		TextView copyright = (TextView) v.findViewById(R.id.Copyright);
		copyright.setText(Html.fromHtml("<a href=\"" + getString(R.string.blog) + "\">"
				+ com.drasato.commonlib.Common.EscapeHtml(getString(R.string.copyright)) + "</a>"));
		// The movement method makes the link tappable; its listener hands the tapped URI to an
		// ACTION_VIEW intent.
		copyright.setMovementMethod(new MutableLinkMovementMethod(
				new MutableLinkMovementMethod.OnUrlClickListener() {
					@Override
					public void onUrlClick(TextView tv, Uri uri) {
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}
				}));

		// The OK button has no listener, so it only dismisses the dialog.
		new AlertDialog.Builder(activity)
				.setTitle(R.string.menu_about)
				.setView(v)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
