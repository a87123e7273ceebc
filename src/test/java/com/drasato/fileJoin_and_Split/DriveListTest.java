/*
 * Tests for the drive list screen: adding a network drive through its form, renaming and moving a
 * drive up, and deleting drives that jobs still refer to. The helpers split the work: open builds
 * the screen, rows lays out the list and joins the visible names, stored reads each drive's name
 * and DELETED flag from T_DRIVELIST in SORTKEY order, press selects a row and then clicks a button
 * inside it, and add puts a network drive into both the cached list and the table. Each test
 * checks the screen and the table against each other.
 */
package com.drasato.fileJoin_and_Split;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.HostRunner;

@RunWith(HostRunner.class)
public class DriveListTest {

	static Activity_DriveList open() {
		return Robolectric.buildActivity(Activity_DriveList.class).setup().get();
	}

	static String rows(Activity a) {
		// Idling the main looper first runs any posted updates, so the rows reflect the latest
		// changes.
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = (ListView) a.findViewById(R.id.lv_drive);
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 800);
		String s = "";
		// Each name is followed by ";", e.g. rows a and c give "a;c;".
		for(int i = 0; i < lv.getChildCount(); i++) s += ((TextView) lv.getChildAt(i).findViewById(R.id.lv_name)).getText() + ";";
		return s;
	}

	static String stored(String where) {
		Cursor c = App.getDBAccess().db.rawQuery("SELECT NAME, DELETED FROM T_DRIVELIST WHERE " + where + " ORDER BY SORTKEY", null);
		String s = "";
		while(c.moveToNext()) s += c.getString(0) + c.getInt(1) + ";";
		c.close();
		return s;
	}

	// Selects a row and clicks one of the buttons its controller shows.
	static void press(Activity a, int row, int button) {
		// The list is laid out before the click so the row view exists, and again after it so the
		// buttons shown by the selection exist too.
		rows(a);
		ListView lv = (ListView) a.findViewById(R.id.lv_drive);
		lv.performItemClick(lv.getChildAt(row), row, 0);
		rows(a);
		lv.getChildAt(row).findViewById(button).performClick();
	}

	static void add(String name) throws Exception {
		DriveItem d = new DriveItem();
		d.setName(name);
		d.setKeytype(DriveItem.E_KEYTYPE.KEYTYPE_NETWORK);
		App.getDriveItem().add(d);
		App.getDBAccess().drivelist_Insert(d);
		Thread.sleep(2);
	}

	@Test
	public void networkDriveAddedThroughForm() {
		Activity_DriveList list = open();
		shadowOf(list).clickMenuItem(Activity_DriveList.MENU_ADD);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		Intent toForm = shadowOf(list).getNextStartedActivity();
		Activity_DriveSMB form = Robolectric.buildActivity(Activity_DriveSMB.class, toForm).setup().get();
		((TextView) form.findViewById(R.id.tx_user)).setText("bob");
		form.findViewById(R.id.bt_ok).performClick();
		// With no server entered, OK shows err_noserver and starts nothing.
		assertEquals(form.getString(R.string.err_noserver), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(form).getNextStartedActivity());

		((TextView) form.findViewById(R.id.tx_server)).setText("nas");
		form.findViewById(R.id.bt_ok).performClick();
		Intent toDrive = shadowOf(form).getNextStartedActivity();
		// The form passes the server and the user name on as JSON in the refresh-key extra.
		assertEquals("{\"server\":\"nas\",\"user\":\"bob\"}", toDrive.getStringExtra(form.getString(R.string.IKEY_Refreshkey)));
		Activity_Drive drive = Robolectric.buildActivity(Activity_Drive.class, toDrive).setup().get();
		drive.findViewById(R.id.bt_ok).performClick();
		// The drive screen's result is given to the list as the answer to its request to the form.
		shadowOf(list).receiveResult(toForm, Activity.RESULT_OK, shadowOf(drive).getResultIntent());
		assertEquals("nas;", rows(list));
		// The stored row is matched by key type, user name and a refresh key starting with "{",
		// and must not be flagged as deleted.
		assertEquals("nas0;", stored("KEYTYPE=9999 AND USERNAME='bob' AND REFRESH_KEY LIKE '{%'"));
	}

	@Test
	public void renameAndMoveUp() throws Exception {
		add("a");
		add("b");
		Activity_DriveList list = open();
		// The second row, "b", is opened for editing and renamed to "c".
		press(list, 1, R.id.bt_edit);
		Intent toDrive = shadowOf(list).getNextStartedActivity();
		Activity_Drive drive = Robolectric.buildActivity(Activity_Drive.class, toDrive).setup().get();
		((TextView) drive.findViewById(R.id.tx_name)).setText("c");
		drive.findViewById(R.id.bt_ok).performClick();
		shadowOf(list).receiveResult(toDrive, Activity.RESULT_OK, shadowOf(drive).getResultIntent());
		assertEquals("a;c;", rows(list));

		// Up on the second row swaps it with the first; the stored check uses "1" as a WHERE
		// clause that every row passes.
		press(list, 1, R.id.bt_up);
		assertEquals("c;a;", rows(list));
		assertEquals("c0;a0;", stored("1"));
	}

	@Test
	public void deleteFlagsDrivesThatJobsUse() throws Exception {
		add("used");
		add("free");
		add("joined");
		// The split job refers to the first drive and the join job to the third, leaving "free"
		// unused.
		App.getDBAccess().db.execSQL("INSERT INTO T_SPLIT (_id, DriveID) VALUES (1, ?)", new Object[]{App.getDriveItem().get(0).getID()});
		App.getDBAccess().db.execSQL("INSERT INTO T_JOIN (_id, DriveID) VALUES (2, ?)", new Object[]{App.getDriveItem().get(2).getID()});
		Activity_DriveList list = open();
		// Row 0 is pressed each time because every deletion takes the top row off the screen.
		for(int i = 0; i < 3; i++) {
			press(list, 0, R.id.bt_delete);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		assertEquals("", rows(list));
		// Drives that jobs still refer to stay in the table with DELETED set to 1, while the
		// unused one is removed outright.
		assertEquals("used1;joined1;", stored("1"));
		// Deleting the split job clears the drives that no job uses any more.
		App.getDBAccess().db.execSQL("DELETE FROM T_SPLIT");
		App.getDBAccess().drivelist_DeleteUnuse();
		assertEquals("joined1;", stored("1"));
	}
}
