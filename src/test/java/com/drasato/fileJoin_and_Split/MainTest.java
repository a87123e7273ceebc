/*
 * Checks the main menu and the job list screens without running any job. A helper stores a split
 * or join job directly in the database with a given status. The tests then check which screen each
 * button or intent opens, and with which extras. They also check how stored jobs show in the list,
 * that settings become a new split's defaults, and what the about dialog shows and opens.
 */
package com.drasato.fileJoin_and_Split;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.provider.Browser;
import android.preference.ListPreference;
import android.text.Spannable;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.drasato.driveapi.AbstructDriveAccess.fileinfo;
import com.drasato.fileJoin_and_Split.Structures.BaseInfo;
import com.drasato.fileJoin_and_Split.Structures.JoinInfo;
import com.drasato.fileJoin_and_Split.Structures.SplitInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.HostRunner;

@RunWith(HostRunner.class)
public class MainTest {

	/**
	 * Builds the main screen through its whole start-up with the given intent, which may be null.
	 */
	static Activity_Main main(Intent i) {
		return Robolectric.buildActivity(Activity_Main.class, i).setup().get();
	}

	/**
	 * Fills in just the fields a stored job needs, inserts it and then stores the status. The 2 ms
	 * pause keeps jobs made back to back from sharing the same millisecond. It returns the
	 * database id given to the job.
	 */
	static long job(BaseInfo b, int status) throws Exception {
		if (b instanceof SplitInfo) {
			SplitInfo s = (SplitInfo) b;
			s.infile = new fileinfo(fileinfo.TYPE_FILE, "s.bin", "/in/s.bin", "");
			s.outfolder = new fileinfo(fileinfo.TYPE_FOLDER, "out", "/out", "");
			s.outfolderName = "/out";
			// An empty parts array, so the job is stored with no part rows.
			s.details = new SplitInfo.SplitDetail[0];
		} else {
			JoinInfo j = (JoinInfo) b;
			j.outfile = new fileinfo(fileinfo.TYPE_FILE, "j.bin", "/out/j.bin", "");
			j.infolder = new fileinfo(fileinfo.TYPE_FOLDER, "in", "/in", "");
			j.infolderName = "/in";
			j.details = new JoinInfo.JoinDetail[0];
		}
		b.insertTable();
		b.status = status;
		b.updateStatus();
		Thread.sleep(2);
		return b._id;
	}

	@Test
	public void buttonsOpenTheirScreens() {
		Activity_Main a = main(null);
		assertNotNull(a.findViewById(com.drasato.commonlib.R.id.tv_top));
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:SampleDeveloper"));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		// Robolectric resolves no activity for the store link unless one is registered, and the
		// other-apps button needs one to start it.
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(market, store);
		int[] ids = {R.id.bt_spllit, R.id.bt_join, R.id.bt_status, R.id.bt_drive, R.id.bt_otherapps};
		// Aligned with `ids`; null marks the button that opens the store link, whose URI is
		// checked instead of a class.
		Class<?>[] to = {Activity_Split.class, Activity_Join.class, Activity_Process.class, Activity_DriveList.class, null};
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			Intent next = shadowOf(a).getNextStartedActivity();
			if (to[i] != null) assertEquals(to[i].getName(), next.getComponent().getClassName());
			else assertEquals(market.getData(), next.getData());
		}
	}

	@Test
	public void notificationIntentOpensJobDetail() throws Exception {
		long id = job(new SplitInfo(), 100);
		Context c = RuntimeEnvironment.getApplication();
		// Starting the main screen with a job id and type, as a notification does, must forward
		// both to the detail screen.
		Activity_Main a = main(new Intent().putExtra(c.getString(R.string.IKEY_ID), id).putExtra(c.getString(R.string.IKEY_TYPE), Service_Process.TYPE_SPLIT));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Activity_ProcessDetail.class.getName(), next.getComponent().getClassName());
		assertEquals(id, next.getLongExtra(a.getString(R.string.IKEY_ID), 0));
		assertEquals(Service_Process.TYPE_SPLIT, next.getIntExtra(a.getString(R.string.IKEY_TYPE), -1));
	}

	@Test
	public void listShowsJobsNewestFirst() throws Exception {
		long split = job(new SplitInfo(), 100);
		// Made second, so it is the newest and is listed first; status 200 shows as the error text
		// and 100 as OK.
		job(new JoinInfo(), 200);
		Activity_Process a = Robolectric.buildActivity(Activity_Process.class).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.lv_main);
		// Measuring and laying out the list makes it create its row views, so their texts can be
		// read.
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 800);
		String s = "";
		for (int i = 0; i < lv.getChildCount(); i++)
			s += ((TextView) lv.getChildAt(i).findViewById(R.id.tx_filename)).getText() + " "
				+ ((TextView) lv.getChildAt(i).findViewById(R.id.tx_status)).getText() + ";";
		assertEquals("j.bin " + a.getString(R.string.sts_err) + ";s.bin " + a.getString(R.string.sts_ok) + ";", s);
		// Row 1 is the older split job, so its id and the split type must reach the detail screen.
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Activity_ProcessDetail.class.getName(), next.getComponent().getClassName());
		assertEquals(split, next.getLongExtra(a.getString(R.string.IKEY_ID), 0));
		assertEquals(Service_Process.TYPE_SPLIT, next.getIntExtra(a.getString(R.string.IKEY_TYPE), -1));
	}

	@Test
	public void settingsGiveNewSplitDefaults() {
		Activity_Settings p = Robolectric.buildActivity(Activity_Settings.class).setup().get();
		((ListPreference) p.findPreference(p.getString(R.string.perfkey_split_multiline))).setValue("5");
		((CheckBoxPreference) p.findPreference(p.getString(R.string.perfkey_split_notify))).setChecked(false);
		Activity_Split s = Robolectric.buildActivity(Activity_Split.class).setup().get();
		String option = ((TextView) s.findViewById(R.id.tx_option)).getText().toString();
		assertTrue(option, option.contains(s.getString(R.string.label_option_notify) + ": " + s.getString(R.string.no)));
		assertTrue(option, option.endsWith(": 5"));
	}

	@Test
	public void aboutShowsVersionAndLink() throws Exception {
		Activity_Main a = main(null);
		shadowOf(a).clickMenuItem(R.id.menu_about);
		shadowOf(Looper.getMainLooper()).idle();
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		String version = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
		assertTrue(((TextView) d.findViewById(R.id.Version)).getText().toString().endsWith(" " + version));
		TextView link = (TextView) d.findViewById(R.id.Copyright);
		// An ACTION_UP just inside the text's padding lands on the link, which the dialog text
		// begins with.
		link.getMovementMethod().onTouchEvent(link, (Spannable) link.getText(),
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, link.getTotalPaddingLeft() + 1, link.getTotalPaddingTop() + 1, 0));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Uri.parse(a.getString(R.string.blog)), next.getData());
		assertFalse(next.hasExtra(Browser.EXTRA_APPLICATION_ID)); // URLSpan's own onClick would add it
	}
}
