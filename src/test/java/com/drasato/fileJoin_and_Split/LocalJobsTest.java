/*
 * Drives the app's split and join screens end to end on the device's external storage, with a
 * 300000-byte random file as input. Helpers open each screen that another one started, hand the
 * chosen result back through onActivityResult, tap rows in the file selector and wait on the
 * detail screen's status text. The split and join helpers chain these steps in the order a user
 * would take them. Waiting loops keep pumping ServiceHost so the job service runs between checks.
 * The job tables in the app's database and the parts written to storage are then checked against
 * the input.
 */
package com.drasato.fileJoin_and_Split;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.drasato.driveapi.AbstructDriveAccess.fileinfo;
import com.drasato.fileJoin_and_Split.Structures.BaseInfo;
import com.drasato.fileJoin_and_Split.Structures.SplitInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import standin.HostRunner;
import standin.ServiceHost;

// Split and join on the local drive, driven through the screens as a user would.
@RunWith(HostRunner.class)
public class LocalJobsTest {
	/**
	 * Shared by every helper: `root` is the storage folder, `in` the input file written there
	 * before each test, and `data` its contents.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final File root = Environment.getExternalStorageDirectory(), in = new File(root, "in.bin");
	/**
	 * The folder selector lists the storage folder as one row named by its path without the
	 * leading slash, so `cd` taps this name.
	 */
	private final String storage = root.getAbsolutePath().substring(1);
	private final byte[] data = new byte[300000];
	/**
	 * Every controller that `open` builds, so tearDown can pause and stop the detail screens that
	 * are still open.
	 */
	private final ArrayList<ActivityController<?>> opened = new ArrayList<>();
	/**
	 * Request code each opened screen was started with; `reply` needs it to route that screen's
	 * result back to the screen that started it.
	 */
	private final HashMap<Activity, Integer> requests = new HashMap<>();
	private Activity_Join_files jfs;
	private Activity_Split sp;
	/**
	 * Size-dialog filler that asks for three parts; with 300000 bytes that gives 100000 bytes per
	 * part.
	 */
	private final Consumer<Dialog> by3 = d -> ((EditText) d.findViewById(R.id.et_numfile)).setText("3");

	/**
	 * Lets a test step throw checked exceptions, which Runnable would not allow.
	 */
	private interface Step {
		void run() throws Exception;
	}

	@Before
	public void setUp() throws Exception {
		ServiceHost.install(RuntimeEnvironment.getApplication());
		// A fixed seed gives the same bytes in every run, so a failure can be reproduced.
		new Random(1).nextBytes(data);
		Files.write(in.toPath(), data);
	}

	@After
	public void tearDown() {
		// Only the detail screens are paused and stopped here; the tests leave the other screens
		// as they are.
		for (ActivityController<?> c : opened) if (c.get() instanceof Activity_ProcessDetail) c.pause().stop();
	}

	/**
	 * Checks the condition up to 2000 times with a 10 ms pause, about 20 seconds in all, pumping
	 * ServiceHost each round. It then asserts the condition, so a timeout fails the test instead
	 * of returning quietly.
	 */
	private static void await(BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 2000 && !c.getAsBoolean(); i++) {
			ServiceHost.pump();
			Thread.sleep(10);
		}
		assertTrue(c.getAsBoolean());
	}

	// Opens the screen that `from` started, as Android would.
	private <T extends Activity> T open(Activity from, Class<T> cls) throws InterruptedException {
		// Starting a screen may be posted rather than immediate, so this waits for the intent to
		// be queued first.
		await(() -> shadowOf(from).peekNextStartedActivity() != null);
		ServiceHost.pump(); // a service started before this screen gets its intent first, as on Android
		// Robolectric queues a start-for-result in both its started list and its for-result list;
		// consuming both keeps the two queues in step for the next open.
		shadowOf(from).getNextStartedActivity();
		IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
		ActivityController<T> c = Robolectric.buildActivity(cls, r.intent).setup();
		opened.add(c);
		requests.put(c.get(), r.requestCode);
		return c.get();
	}

	/**
	 * Delivers the result code and intent that `to` set to `from` under the request code stored
	 * when `to` was opened.
	 */
	private void reply(Activity from, Activity to) {
		shadowOf(from).callOnActivityResult(requests.get(to), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
	}

	/**
	 * The selector flips between list panels, so the visible list is always read from the
	 * flipper's current child.
	 */
	private static ListView list(Activity fs) {
		return (ListView) ((ViewFlipper) fs.findViewById(R.id.vf_list)).getCurrentView();
	}

	/**
	 * Gives the adapter position of the entry with that name, or -1 when the adapter is not set
	 * yet or has no such entry.
	 */
	private static int indexOf(ListView lv, String name) {
		ListAdapter a = lv.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++)
			if (a.getItem(i) != null && ((fileinfo) a.getItem(i)).name.equals(name)) return i;
		return -1;
	}

	// The row of `name` in the folder shown, once it is listed.
	private static View row(Activity fs, String name) throws InterruptedException {
		await(() -> indexOf(list(fs), name) >= 0);
		ListView lv = list(fs);
		// A tall exact layout makes the list create a child view for every row, so the adapter
		// position can be used as the child index; a folder with more rows than fit would break
		// this.
		lv.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 4000);
		return lv.getChildAt(indexOf(lv, name));
	}

	/**
	 * Clicks the row at its child index, which equals its adapter position because the layout
	 * starts at row 0.
	 */
	private static void tap(Activity fs, String name) throws InterruptedException {
		View v = row(fs, name);
		list(fs).performItemClick(v, list(fs).indexOfChild(v), 0);
	}

	private static void cd(Activity fs, String name) throws InterruptedException {
		tap(fs, name);
		// The folder counts as entered once the path label ends with the name followed by "/".
		await(() -> ((TextView) fs.findViewById(R.id.tv_name)).getText().toString().endsWith(name + "/"));
	}

	/**
	 * Idling the main looper afterwards runs whatever the click posted before the test goes on.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Index 0 stops a running job and deletes a finished one, 1 resumes it and 2 opens its
	 * options, as the tests below use them.
	 */
	private static void button(Activity_ProcessDetail pd, int no) {
		((ViewGroup) pd.findViewById(R.id.frm_controller)).getChildAt(no).performClick();
	}

	/**
	 * The status label reads as the status text, a space, then a parenthesis opening on a digit;
	 * the pattern needs all three. This keeps a status text from matching when it is only the
	 * start of a longer one.
	 */
	private static void awaitStatus(Activity pd, int status) throws InterruptedException {
		String s = Pattern.quote(Common.STATUS.getString(pd, status)) + " \\(\\d.*";
		await(() -> ((TextView) pd.findViewById(R.id.tx_status)).getText().toString().matches(s));
	}

	// Makes the part in.2 a pipe: writing it waits until drain() reads it, so its job keeps running till then.
	private void pipe() throws Exception {
		// Needs the host's mkfifo command. The exit code is asserted, so the test fails here if
		// the pipe could not be made.
		assertEquals(0, new ProcessBuilder("mkfifo", new File(root, "in.2").getPath()).start().waitFor());
	}

	/**
	 * Reading the pipe to its end blocks until the job has written part 2 and closed it.
	 */
	private byte[] drain() throws Exception {
		try (BufferedInputStream f = new BufferedInputStream(new FileInputStream(new File(root, "in.2")))) {
			return f.readAllBytes();
		}
	}

	// Resume with in.2 a pipe, so the screen sees the job running again (it waits for the service to
	// hold it); draining the pipe lets the job finish. Gives what the pipe took.
	private byte[] resume(Activity_ProcessDetail pd) throws Exception {
		button(pd, 1);
		confirm();
		awaitStatus(pd, 1);
		byte[] part = drain();
		awaitStatus(pd, 100);
		return part;
	}

	// Status of part `no` of the job that the service runs for screen `pd`; -1 when it holds none.
	private int partStatus(Activity pd, int no) {
		// Looks the job up in the running service by the id in the detail screen's intent; `no`
		// indexes the details array as given.
		BaseInfo b = ServiceHost.service.getBaseInfo(pd.getIntent().getLongExtra(app.getString(R.string.IKEY_ID), 0));
		return b == null ? -1 : b.details[no].status;
	}

	/**
	 * Runs a query that returns one number on the app's own database.
	 */
	private static long q(String sql) {
		return DatabaseUtils.longForQuery(App.getDBAccess().db, sql, null);
	}

	/**
	 * Joins the named files in the order given, so a split's parts read back in order should equal
	 * the input.
	 */
	private byte[] read(String... names) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String n : names) out.write(Files.readAllBytes(new File(root, n).toPath()));
		return out.toByteArray();
	}

	// Split screen: the parts set in the size dialog.
	private void size(Consumer<Dialog> size) {
		// Opens the size dialog, lets the caller fill it in, then presses OK.
		sp.findViewById(R.id.bt_size).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		size.accept(d);
		d.findViewById(R.id.bt_ok).performClick();
	}

	// Splits in.bin into the storage folder, the parts set in the size dialog; `beforeGo` runs just before Go.
	private Activity_ProcessDetail split(Consumer<Dialog> size, Step beforeGo) throws Exception {
		// A fresh split screen each time; `sp` is kept because the size helper and some beforeGo
		// steps act on it.
		sp = Robolectric.buildActivity(Activity_Split.class).setup().get();
		sp.findViewById(R.id.bt_infile).performClick();
		Activity fs = open(sp, Activity_FileSelecter.class);
		// The input is picked in the storage folder, and the output folder is that same folder, so
		// the parts land next to in.bin as in.1, in.2 and so on.
		cd(fs, storage);
		tap(fs, "in.bin");
		reply(sp, fs);
		sp.findViewById(R.id.bt_outfolder).performClick();
		fs = open(sp, Activity_FileSelecter.class);
		cd(fs, storage);
		fs.findViewById(R.id.bt_select).performClick();
		reply(sp, fs);
		size(size);
		// Runs after the size is set and before Go, so a step here can change the input or storage
		// just before the job starts.
		if (beforeGo != null) beforeGo.run();
		sp.findViewById(R.id.bt_go).performClick();
		return open(sp, Activity_ProcessDetail.class);
	}

	/**
	 * The notification the app posted under that id, as Robolectric's notification manager keeps
	 * it, or null when there is none.
	 */
	private Notification notification(int nid) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(nid);
	}

	private int nid(Activity_ProcessDetail pd) {
		// Rebuilds the job's notification id from the job id in the detail screen's intent.
		return new SplitInfo(pd.getIntent().getLongExtra(app.getString(R.string.IKEY_ID), 0), false).intId();
	}

	// Join screen: parts added by `add` on the parts screen, output `name` (null: the proposed one) in
	// storage, its folder picked first when `outFirst`.
	private Activity_ProcessDetail join(Step add, String name, boolean outFirst) throws Exception {
		Activity_Join j = Robolectric.buildActivity(Activity_Join.class).setup().get();
		// When the output folder is picked before the parts, a list file picked afterwards can
		// still set the output name, which one test checks.
		if (outFirst) output(j, name);
		j.findViewById(R.id.bt_infile).performClick();
		jfs = open(j, Activity_Join_files.class);
		add.run();
		jfs.findViewById(R.id.bt_ok).performClick();
		reply(j, jfs);
		if (!outFirst) output(j, name);
		j.findViewById(R.id.bt_go).performClick();
		return open(j, Activity_ProcessDetail.class);
	}

	private void output(Activity_Join j, String name) throws Exception {
		j.findViewById(R.id.bt_outfolder).performClick();
		Activity fs = open(j, Activity_FileSelecter.class);
		cd(fs, storage);
		if (name != null) ((EditText) fs.findViewById(R.id.et_filename)).setText(name);
		fs.findViewById(R.id.bt_select).performClick();
		// The selector stays open only when it asks whether to overwrite an existing file, so the
		// confirm is needed just in that case.
		if (!fs.isFinishing()) confirm(); // overwrite the file of that name
		reply(j, fs);
	}

	// Parts screen: "add" menu `item`, then the selector it opens, at the storage folder.
	private Activity addFrom(int item) throws Exception {
		// Menu item 0 picks part files by hand with check boxes; item 1 picks a list file and adds
		// the parts it names.
		jfs.findViewById(R.id.bt_fileadd).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Activity fs = open(jfs, Activity_FileSelecter.class);
		cd(fs, storage);
		return fs;
	}

	private static void check(Activity fs, String name) throws InterruptedException {
		((CheckBox) row(fs, name).findViewById(R.id.ck_select)).setChecked(true);
	}

	/**
	 * Checks each named file in one selector session, then returns them all to the parts screen.
	 */
	private Step picked(String... names) {
		return () -> {
			Activity fs = addFrom(0);
			for (String n : names) check(fs, n);
			fs.findViewById(R.id.bt_select).performClick();
			reply(jfs, fs);
		};
	}

	private final Step fromFjs = () -> {
		Activity fs = addFrom(1);
		tap(fs, "in.fjs");
		reply(jfs, fs);
		// Parts from the list file are added after the selector closes, so this waits until all
		// three are listed.
		await(() -> parts(jfs) == 3);
	};

	private static long parts(Activity jfs) {
		return ((ListView) jfs.findViewById(R.id.lv_main)).getAdapter().getCount();
	}

	@Test
	public void splitByCountWritesPartsAndFjsAndNotifiesWithTheJob() throws Exception {
		Activity_ProcessDetail pd = split(by3, null);
		awaitStatus(pd, 100);
		assertArrayEquals(data, read("in.1", "in.2", "in.3"));
		assertTrue(read("in.fjs").length > 0);
		// The notification is posted after the job ends, so it is awaited instead of read at once.
		await(() -> notification(nid(pd)) != null);
		Intent i = shadowOf(notification(nid(pd)).contentIntent).getSavedIntent();
		assertEquals(pd.getIntent().getLongExtra(app.getString(R.string.IKEY_ID), 0), i.getLongExtra(app.getString(R.string.IKEY_ID), 0));
		assertEquals(Service_Process.TYPE_SPLIT, i.getIntExtra(app.getString(R.string.IKEY_TYPE), -1));
		// A nonzero id shows the service ran in the foreground with a notification of its own.
		assertNotEquals(0, shadowOf(ServiceHost.service).getLastForegroundNotificationId());
	}

	@Test
	public void splitBySizeWritesParts() throws Exception {
		awaitStatus(split(d -> {
			// The second option sizes parts by bytes, and the field is the first child of the size
			// view.
			d.findViewById(R.id.rb_select2).performClick();
			((EditText) ((ViewGroup) d.findViewById(R.id.vw_filesize)).getChildAt(0)).setText("120000");
		}, null), 100);
		// Parts of 120000 bytes out of 300000 give 120000, 120000, and a last part of 60000.
		assertEquals(60000, new File(root, "in.3").length());
		assertArrayEquals(data, read("in.1", "in.2", "in.3"));
	}

	@Test
	public void sizeInKbReadsBackWithADecimalCommaLocale() throws Exception {
		// The default locale is changed for the whole JVM, so it is put back in `finally` even
		// when the split fails.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			awaitStatus(split(d -> {
				((Spinner) ((ViewGroup) d.findViewById(R.id.vw_filesize)).getChildAt(1)).setSelection(1);
				shadowOf(Looper.getMainLooper()).idle();
				by3.accept(d);
				d.findViewById(R.id.rb_select2).performClick();
			}, null), 100);
		} finally {
			Locale.setDefault(locale);
		}
		// 100000 bytes show as 97.656 KB, read back as 99999 bytes: three parts of that and the rest.
		assertArrayEquals(data, read("in.1", "in.2", "in.3", "in.4"));
	}

	@Test
	public void partsOfAFileOver2GiBStartAtExactOffsets() throws Exception {
		// setLength grows the file to 3 GiB without writing any data to it.
		try (RandomAccessFile f = new RandomAccessFile(in, "rw")) {
			f.setLength(3L << 30);
		}
		// Deleting the input before Go makes the job fail (status 200), but only after its part
		// rows are stored with their offsets.
		awaitStatus(split(by3, in::delete), 200);
		// Three parts of 1 GiB each put the last part at offset 2 GiB, 2147483648, one past the
		// largest int, so only offsets kept as longs match exactly.
		assertEquals(2L << 30, q("SELECT MAX(Size_From) FROM T_SPLIT_DETAIL"));
	}

	@Test
	public void anotherInputNeedsItsSizeSetAgain() throws Exception {
		byte[] b = Arrays.copyOf(data, 3000);
		Files.write(new File(root, "b.bin").toPath(), b);
		// In this test the beforeGo step swaps the input for a 3000-byte file and must set the
		// size again.
		awaitStatus(split(by3, () -> {
			sp.findViewById(R.id.bt_infile).performClick();
			Activity fs = open(sp, Activity_FileSelecter.class); // opens at the last folder
			tap(fs, "b.bin");
			reply(sp, fs);
			// Go stays disabled after the input changes, until a size is set for the new file.
			assertFalse(sp.findViewById(R.id.bt_go).isEnabled());
			size(by3);
		}), 100);
		// Parts are named after the input, so b.bin splits into b.1, b.2 and b.3 of 1000 bytes
		// each.
		assertArrayEquals(b, read("b.1", "b.2", "b.3"));
	}

	@Test
	public void joinOfPartsPickedByHandGivesTheOriginal() throws Exception {
		awaitStatus(split(by3, null), 100);
		awaitStatus(join(picked("in.1", "in.2", "in.3"), "out.bin", false), 100);
		assertArrayEquals(data, read("out.bin"));
	}

	@Test
	public void goingBackToTheCachedFolderDropsTheSubfolderSelection() throws Exception {
		// Makes a subfolder with one file, so a check set there can be tested after leaving it.
		File sub = new File(root, "sub");
		sub.mkdir();
		Files.write(new File(sub, "x.1").toPath(), new byte[1]);
		join(() -> {
			Activity fs = addFrom(0);
			cd(fs, "sub");
			check(fs, "x.1");
			View x1 = row(fs, "x.1");
			// Row 0 of a subfolder is the entry leading back to the parent folder.
			list(fs).performItemClick(list(fs).getChildAt(0), 0, 0);
			// Waits until the old row view is gone and the parent's files are listed again.
			await(() -> list(fs).indexOfChild(x1) < 0 && indexOf(list(fs), "in.bin") >= 0);
			check(fs, "in.bin");
			fs.findViewById(R.id.bt_select).performClick();
			reply(jfs, fs);
			// Only in.bin is added, so the check on x.1 in the subfolder was dropped.
			assertEquals(1, parts(jfs));
		}, "out.bin", false);
	}

	@Test
	public void joinFromFjsGivesTheOriginal() throws Exception {
		awaitStatus(split(by3, null), 100);
		// A null name keeps the output name the screen proposes; the join writes in.bin over the
		// input, and the data must come out the same.
		awaitStatus(join(fromFjs, null, false), 100);
		assertArrayEquals(data, read("in.bin"));
	}

	@Test
	public void fjsPickedAfterTheOutputFolderJoinsUnderItsName() throws Exception {
		awaitStatus(split(by3, null), 100);
		// The input is deleted so the later check shows the join wrote in.bin again.
		in.delete();
		awaitStatus(join(fromFjs, "old.bin", true), 100);
		assertArrayEquals(data, read("in.bin"));
		// The name typed before the list file was picked is replaced by the name from the list
		// file, so old.bin never gets written.
		assertFalse(new File(root, "old.bin").exists());
	}

	@Test
	public void joinOntoAnExistingFileWithoutOverwriteFailsAndEnds() throws Exception {
		// With overwrite turned off, joining onto an existing file must fail even though the
		// selector's overwrite question was confirmed.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.perfkey_join_overwrite), false).commit();
		Activity_ProcessDetail pd = join(picked("in.bin"), "in.bin", false);
		awaitStatus(pd, 200);
		await(() -> partStatus(pd, 0) == -1); // the service holds the job no more
		// The existing file keeps its bytes because the failed join wrote nothing to it.
		assertArrayEquals(data, read("in.bin"));
	}

	@Test
	public void missingInputFailsItsPartsAndResumeFinishes() throws Exception {
		// The input is gone when Go is pressed, so every part fails on it.
		Activity_ProcessDetail pd = split(by3, in::delete);
		awaitStatus(pd, 200);
		// The error stored for part row 1 names the missing input file.
		assertEquals(app.getString(R.string.err_noSplitInputFile, "in.bin"), DatabaseUtils.stringForQuery(
				App.getDBAccess().db, "SELECT Error_Message FROM T_SPLIT_DETAIL WHERE No=1", null));
		await(() -> notification(nid(pd)) != null); // the failed run has ended
		// Putting the input back and making in.2 a pipe lets the resume be watched part by part.
		Files.write(in.toPath(), data);
		pipe();
		byte[] part = resume(pd);
		// Part 2 covers bytes 100000 to 200000 of the input when split in three.
		assertArrayEquals(Arrays.copyOfRange(data, 100000, 200000), part);
		assertArrayEquals(Arrays.copyOf(data, 100000), read("in.1"));
	}

	@Test
	public void stopOptionsResumeAndDeleteChangeTheStoredJob() throws Exception {
		// One part at a time, and in.2 a pipe that keeps the job running.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.perfkey_split_multiline), "1").commit();
		Activity_ProcessDetail pd = split(by3, this::pipe);
		int nid = nid(pd);
		awaitStatus(pd, 1);
		// Part 2 is running, held on the pipe, while part 3 waits its turn.
		await(() -> partStatus(pd, 2) == 1);
		button(pd, 0);
		confirm();
		await(() -> partStatus(pd, 3) == 250); // the part not yet started is stopped at once
		// The stopped job ends only after the blocked part 2 is let through.
		drain();
		awaitStatus(pd, 250);
		assertEquals(250, q("SELECT Status FROM T_SPLIT"));
		button(pd, 2);
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) options.findViewById(R.id.ck_notify)).setChecked(false);
		// Turning notify off in the options is written to the stored job.
		options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> q("SELECT Notify FROM T_SPLIT") == 0);
		// Resuming writes part 2 to the pipe again, and its bytes must match the same range.
		assertArrayEquals(Arrays.copyOfRange(data, 100000, 200000), resume(pd));
		assertEquals(100, q("SELECT Status FROM T_SPLIT"));
		button(pd, 0);
		confirm();
		// Deleting a finished job closes its detail screen.
		await(pd::isFinishing);
		// Both the job row and its part rows are removed.
		assertEquals(0, q("SELECT COUNT(*) FROM T_SPLIT") + q("SELECT COUNT(*) FROM T_SPLIT_DETAIL"));
		// Notify off was kept when the service read the job again.
		assertNull(notification(nid));
	}

	@Test
	public void detailLeftBeforeTheServiceConnects() {
		// The service can never be bound, so the detail screen is created and left before any
		// connection is made.
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(app, Service_Process.class));
		Robolectric.buildActivity(Activity_ProcessDetail.class).setup().pause().stop();
	}

	@Test
	public void emptyOutputNameIsRefused() throws Exception {
		// Picking a folder with no file name typed must be refused with an error dialog.
		Activity_Join j = Robolectric.buildActivity(Activity_Join.class).setup().get();
		j.findViewById(R.id.bt_outfolder).performClick();
		open(j, Activity_FileSelecter.class).findViewById(R.id.bt_select).performClick();
		assertEquals(app.getString(R.string.err_nofilename), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
