/*
 * End-to-end tests that run real activities under Robolectric against a local CloudServer kept in
 * a temporary folder. For each of the three cloud drive types, roundTrip signs in through the
 * sign-in dialog, saves the drive, splits a 3000-byte random file into three parts plus a .fjs
 * file on that drive, and joins the parts back into a local file to compare the bytes. The helpers
 * chain: signIn opens the sign-in dialog, split and joinFromFjs fill in the split and join screens
 * by answering their requests through receiveResult, browse walks the file selector while forcing
 * one token refresh, and waitFor pumps the main looper and the services until a condition holds.
 * Two more tests cover a cancelled sign-in and a part name that clashes while overwriting is off.
 */
package com.drasato.fileJoin_and_Split;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.drasato.driveapi.AbstructDriveAccess.fileinfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.CloudServer;
import standin.HostRunner;
import standin.ServiceHost;
import standin.SignInPage;

/**
 * SkyDrive, Google Drive and Dropbox against the stand-in servers: sign in through the sign-in view, browse,
 * split to the drive and join back through the .fjs file.
 */
@RunWith(HostRunner.class)
public class CloudDriveTest {
	// Positions in DriveSelectDialog.showTypes.
	static final int GOOGLE = 1, SKYDRIVE = 2, DROPBOX = 3;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CloudServer server;
	private App app;

	@Before
	public void setUp() throws Exception {
		// Each test gets a new server folder, and ServiceHost is installed on the application so
		// that waitFor can run the services the screens start.
		server = CloudServer.start(tmp.newFolder("cloud"));
		app = (App) RuntimeEnvironment.getApplication();
		ServiceHost.install(app);
	}

	@After
	public void tearDown() {
		// The server is stopped after each test because setUp starts a new one every time.
		server.stop();
	}

	@Test
	public void skyDrive() throws Exception {
		roundTrip(SKYDRIVE, "skydrive", "Sky User", "sky@example.com");
	}

	@Test
	public void googleDrive() throws Exception {
		roundTrip(GOOGLE, "google", "Google User", "google@example.com");
	}

	@Test
	public void dropbox() throws Exception {
		roundTrip(DROPBOX, "dropbox", "Dropbox User", "dropbox@example.com");
	}

	private void roundTrip(int type, String service, String account, String mail) throws Exception {
		// The split below writes into the service's out folder under the server's root, so the
		// folder is created first to give browse a folder row named "out" to open.
		File out = new File(tmp.getRoot(), "cloud/" + service + "/out");
		out.mkdirs();
		Activity_DriveList list = Robolectric.buildActivity(Activity_DriveList.class).setup().get();
		WebView web = signIn(list, type);
		// The stand-in sign-in page sends the browser on to the redirect URL.
		shadowOf(web).getWebViewClient().onPageStarted(web, SignInPage.redirect(shadowOf(web).getLastLoadedUrl()), null);
		// The drive list then starts Activity_Drive; pressing OK there stores the account, which
		// the query below checks.
		Activity_Drive drive = Robolectric.buildActivity(Activity_Drive.class, waitFor(() -> shadowOf(list).getNextStartedActivity())).setup().get();
		drive.findViewById(R.id.bt_ok).performClick();
		Cursor row = App.getDBAccess().db.rawQuery("SELECT NAME, USERNAME, REFRESH_KEY FROM T_DRIVELIST", null);
		assertTrue(row.moveToFirst());
		assertEquals(account, row.getString(0));
		assertEquals(mail, row.getString(1));
		// The stored refresh key is only checked for its "rt" prefix, not for its exact value.
		assertTrue(row.getString(2).startsWith("rt"));
		row.close();

		byte[] data = new byte[3000];
		// A fixed seed gives the same 3000 bytes on every run.
		new Random(1).nextBytes(data);
		File in = tmp.newFile("data.bin");
		Files.write(in.toPath(), data);
		// The drive is the second in the drive picker, after Local.
		assertEquals(100, split(in, 1, "out"));
		// A TreeSet sorts the names so the check does not depend on the order the folder is listed
		// in.
		assertEquals("[data.1, data.2, data.3, data.fjs]", new TreeSet<String>(Arrays.asList(out.list())).toString());
		assertArrayEquals(data, Files.readAllBytes(joinFromFjs(1, "out", "data.fjs").toPath()));
	}

	@Test
	public void cancelledSignInAddsNothing() throws Exception {
		Activity_DriveList list = Robolectric.buildActivity(Activity_DriveList.class).setup().get();
		signIn(list, DROPBOX);
		// Cancelling queues View_Auth's cancel marker, so getURL returns null to the sign-in code;
		// the pump, pause and second pump give that background work time to finish before the
		// checks.
		ShadowDialog.getLatestDialog().cancel();
		waitFor(() -> true);
		Thread.sleep(500);
		waitFor(() -> true);
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals(0, App.getDriveItem().size());
	}

	@Test
	public void nameClashWithOverwriteOffFailsThatPart() throws Exception {
		// The drive is added to both the cached list and the table without signing in, so it sits
		// at index 1 in the drive picker, after Local.
		DriveItem d = new DriveItem();
		d.setName("g");
		d.setUserName("");
		d.setKey("any refresh token");
		d.setKeytype(DriveItem.E_KEYTYPE.KEYTYPE_GOOGLE);
		App.getDriveItem().add(d);
		App.getDBAccess().drivelist_Insert(d);
		// An existing dup.2 in the output folder has the same name as the second of the three
		// parts.
		File clash = new File(tmp.getRoot(), "cloud/google/out/dup.2");
		clash.getParentFile().mkdirs();
		Files.write(clash.toPath(), "old".getBytes());
		// commit writes the preference at once, so the split started next already reads
		// overwriting as off.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.perfkey_split_overwrite), false).commit();
		File in = tmp.newFile("dup.bin");
		Files.write(in.toPath(), new byte[30]);

		// Only that one part fails, so the whole job ends with 200, and the old file's content is
		// left as it was.
		assertEquals(200, split(in, 1, "out"));
		// Status <> 100 keeps only the parts that did not finish cleanly; exactly one row, part No
		// 2, is expected.
		Cursor c = App.getDBAccess().db.rawQuery("SELECT No, Status, Error_Message FROM T_SPLIT_DETAIL WHERE Status <> 100", null);
		c.moveToFirst();
		assertEquals(1, c.getCount());
		assertEquals(2, c.getInt(0));
		assertEquals(app.getString(R.string.err_split_duplicate, "dup.2"), c.getString(2));
		c.close();
		assertEquals("old", new String(Files.readAllBytes(clash.toPath())));
	}

	// Picks the drive type in the drives screen and waits for the sign-in view; returns its WebView.
	private static WebView signIn(Activity_DriveList list, int type) throws Exception {
		shadowOf(list).clickMenuItem(Activity_DriveList.MENU_ADD);
		// The clicked position picks the drive type from the type list.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, type, 0);
		// The latest dialog counts as the sign-in dialog once it contains R.id.webView.
		Dialog dlg = waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.webView) != null ? ShadowDialog.getLatestDialog() : null);
		// The WebView that loads the pages is the first child of View_Auth.
		return (WebView) ((View_Auth) dlg.findViewById(R.id.webView)).getChildAt(0);
	}

	// Splits `in` into 3 parts on Activity_Split, with the output folder picked on drive `drive`; the job's status.
	private int split(File in, int drive, String folder) throws Exception {
		Activity_Split a = Robolectric.buildActivity(Activity_Split.class).setup().get();
		// The input picker's request is answered directly with a fileinfo result, so no file
		// selector runs for the input.
		a.findViewById(R.id.bt_infile).performClick();
		fileinfo fi = new fileinfo(fileinfo.TYPE_FILE, in.getName(), in.getPath(), in.getParent());
		fi.size = in.length();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
				.putExtra(a.getString(R.string.IKEY_FILEINFO), fi)
				.putExtra(a.getString(R.string.IKEY_FILEPATH), in.getParent())
				.putExtra(a.getString(R.string.IKEY_HISTORY), new ArrayList<fileinfo>()));
		a.findViewById(R.id.bt_size).performClick();
		Dialog size = ShadowDialog.getLatestDialog();
		((EditText) size.findViewById(R.id.et_numfile)).setText("3");
		size.findViewById(R.id.bt_ok).performClick();
		a.findViewById(R.id.bt_outfolder).performClick();
		Intent req = shadowOf(a).getNextStartedActivity();
		shadowOf(a).receiveResult(req, Activity.RESULT_OK, browse(req, drive, folder, null));
		a.findViewById(R.id.bt_go).performClick();
		// Polls until the newest T_SPLIT row has an ended status.
		int result = waitFor(() -> status("T_SPLIT"));
		while (shadowOf(a).getNextStartedActivity() != null) ; // the detail screen
		return result;
	}

	// Joins the parts listed by the .fjs file into a local file, on Activity_Join and Activity_Join_files.
	private File joinFromFjs(int drive, String folder, String fjs) throws Exception {
		Activity_Join j = Robolectric.buildActivity(Activity_Join.class).setup().get();
		j.findViewById(R.id.bt_infile).performClick();
		// The join screen's input button starts Activity_Join_files, which is built from that same
		// intent.
		Intent toFiles = shadowOf(j).getNextStartedActivity();
		Activity_Join_files files = Robolectric.buildActivity(Activity_Join_files.class, toFiles).setup().get();
		files.findViewById(R.id.bt_fileadd).performClick();
		// The second choice in the add dialog starts the file selector that is answered below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent req = shadowOf(files).getNextStartedActivity();
		shadowOf(files).receiveResult(req, Activity.RESULT_OK, browse(req, drive, folder, fjs));
		// Picking the .fjs file fills the list with the parts it names; the wait is for all three
		// rows.
		waitFor(() -> ((ListView) files.findViewById(R.id.lv_main)).getCount() == 3);
		files.findViewById(R.id.bt_ok).performClick();
		// The files screen's result is returned to the join screen as the answer to its original
		// request.
		shadowOf(j).receiveResult(toFiles, Activity.RESULT_OK, shadowOf(files).getResultIntent());

		j.findViewById(R.id.bt_outfolder).performClick();
		ArrayList<fileinfo> history = new ArrayList<fileinfo>();
		// The local output folder is given as a one-entry history holding the temporary root, with
		// joined.bin as the output name.
		history.add(new fileinfo(fileinfo.TYPE_FOLDER, "", tmp.getRoot().getPath(), null));
		shadowOf(j).receiveResult(shadowOf(j).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
				.putExtra(j.getString(R.string.IKEY_HISTORY), history)
				.putExtra(j.getString(R.string.IKEY_OUTFILE), "joined.bin"));
		j.findViewById(R.id.bt_go).performClick();
		assertEquals(100, (int) waitFor(() -> status("T_JOIN")));
		return new File(tmp.getRoot(), "joined.bin");
	}

	// Activity_FileSelecter for `req`: changes to the drive, opens the folder with an expired access token
	// (renewed once), then picks the folder or the named file; the result intent.
	private Intent browse(Intent req, int drive, String folder, String file) throws Exception {
		Activity_FileSelecter sel = Robolectric.buildActivity(Activity_FileSelecter.class, req).setup().get();
		// Any row at all shows that the first listing has loaded before the drive is changed.
		waitFor(() -> row(sel, null));
		sel.findViewById(R.id.bt_change).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, drive, 0);
		View f = waitFor(() -> row(sel, folder));
		// Tokens are expired once the folder row is visible, so opening the folder must go through
		// exactly one refresh, which the count below checks.
		server.expireTokens();
		int renewed = server.refreshes.get();
		ListView lv = (ListView) f.getParent();
		lv.performItemClick(f, lv.indexOfChild(f), 0);
		// The row named "...." is taken as the sign that the folder's contents are showing.
		View back = waitFor(() -> row(sel, "...."));
		assertEquals(renewed + 1, server.refreshes.get());
		// With no file name the folder itself is returned through bt_select; otherwise the named
		// file's row is tapped.
		if (file == null) {
			sel.findViewById(R.id.bt_select).performClick();
		} else {
			lv = (ListView) back.getParent();
			View v = row(sel, file);
			lv.performItemClick(v, lv.indexOfChild(v), 0);
		}
		return shadowOf(sel).getResultIntent();
	}

	// The shown row named `name` (any row when null), or null.
	private static View row(Activity_FileSelecter sel, String name) {
		// Without a measure and layout pass the ListView makes no child rows, and getChildCount
		// would stay 0.
		ListView lv = (ListView) ((ViewFlipper) sel.findViewById(R.id.vf_list)).getCurrentView();
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 800);
		for (int i = 0; i < lv.getChildCount(); i++) {
			View v = lv.getChildAt(i);
			if (name == null || name.equals(((TextView) v.findViewById(R.id.lv_name)).getText().toString())) return v;
		}
		return null;
	}

	// The last job's status once it has ended, else null.
	private static Integer status(String table) {
		Cursor c = App.getDBAccess().db.rawQuery("SELECT Status FROM " + table + " ORDER BY _id DESC LIMIT 1", null);
		// Codes of 100 and above mean the job has ended; the running codes 0 to 2 give null, so
		// waitFor keeps polling.
		Integer result = c.moveToFirst() && c.getInt(0) >= 100 ? c.getInt(0) : null;
		c.close();
		return result;
	}

	// Runs the main looper and the started services until `s` gives a value other than null or false.
	private static <T> T waitFor(Supplier<T> s) throws InterruptedException {
		// 1500 rounds with a 20 ms pause allow about 30 seconds plus pump time before failing.
		for (int i = 0; i < 1500; i++) {
			ServiceHost.pump();
			T t = s.get();
			// Boolean.FALSE is treated like null, so boolean suppliers can be waited on too.
			if (t != null && !Boolean.FALSE.equals(t)) return t;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}
}
