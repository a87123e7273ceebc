/*
 * Tests network-drive access through the CIFS proxy, backed by a temporary folder on the host. A
 * drive entry is stored as the drives screen would store it. The file selector then lists that
 * share and is used to pick the output folder of a split. Jobs are driven by ServiceHost, and
 * `done` polls the job tables. The selector history returned by the split is passed into the
 * join's picker, so it opens at the same folder. Other tests cover a missing proxy service, the
 * overwrite setting on the share, and direct proxy calls.
 */
package com.drasato.fileJoin_and_Split;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.drasato.cifsproxy.CIFSProxy;
import com.drasato.driveapi.AbstructDriveAccess.fileinfo;
import com.drasato.driveapi.DriveAccess_CIFS;
import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.function.BooleanSupplier;

import standin.CIFSProxyService;
import standin.HostRunner;
import standin.ServiceHost;

@RunWith(HostRunner.class)
public class NetworkDriveTest {
	final Application app = RuntimeEnvironment.getApplication();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Checks up to 2000 times with a 5 ms pause, idling the main looper each round, then asserts
	 * the condition so a timeout fails the test.
	 */
	static void until(BooleanSupplier done) throws Exception {
		for(int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * The returned folder backs the share's top level, with a subfolder named "share" in it.
	 */
	File share() throws Exception {
		File root = tmp.newFolder();
		new File(root, "share").mkdir();
		return root;
	}

	// A network drive as the drives screen stores it: KEYTYPE 9999, key = KeyInfo as JSON.
	long drive() {
		DriveAccess_CIFS.KeyInfo k = new DriveAccess_CIFS.KeyInfo();
		k.server = "localhost";
		k.user = "bob";
		// The password holds '@', '/' and ':', characters that separate the parts of an smb URL
		// such as the one used further below.
		k.pass = "p@ss/w:rd";
		DriveItem d = new DriveItem();
		d.setName("nas");
		d.setUserName("bob");
		d.setKeytype(DriveItem.E_KEYTYPE.KEYTYPE_NETWORK);
		d.setKey(new Gson().toJson(k));
		// Inserting the entry gives it its id, which the selector takes as the drive index.
		App.getDBAccess().drivelist_Insert(d);
		return d.getID();
	}

	// Opens the file selector and waits until its current panel is listed.
	static Activity_FileSelecter browse(Intent i) throws Exception {
		Activity_FileSelecter a = Robolectric.buildActivity(Activity_FileSelecter.class, i).setup().get();
		// The selector lists the drive in the background; a set adapter means the first listing
		// has arrived.
		until(() -> ((ListView) a.findViewById(R.id.lv1)).getAdapter() != null);
		return a;
	}

	static ListView shown(Activity a) {
		ListView lv = (ListView) ((ViewFlipper) a.findViewById(R.id.vf_list)).getCurrentView();
		// Lays out the list so its row views exist and can be read or clicked.
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 2000);
		return lv;
	}

	static String names(ListView lv) {
		String s = "";
		for(int i = 0; i < lv.getChildCount(); i++) s += ((TextView) lv.getChildAt(i).findViewById(R.id.lv_name)).getText() + ";";
		return s;
	}

	static void open(Activity a, int row) throws Exception {
		ListView lv = shown(a);
		lv.performItemClick(lv.getChildAt(row), row, 0);
		// Entering a folder flips to another list panel, so a different current list means the
		// step is done.
		until(() -> shown(a) != lv);
	}

	@Test
	public void browsingListsFoldersThenFiles() throws Exception {
		File root = share();
		new File(root, "Docs").mkdir();
		Files.write(new File(root, "a.fjs").toPath(), new byte[3]);
		Files.write(new File(root, "B.txt").toPath(), new byte[3]);
		Files.write(new File(root, "share/in.txt").toPath(), new byte[3]);
		CIFSProxyService.install(app, root);
		Activity_FileSelecter a = browse(new Intent().putExtra(app.getString(R.string.IKEY_INDEX), drive()));
		// Folders come first, then files, with case ignored in the order: a.fjs sorts before
		// B.txt.
		assertEquals("Docs;share;a.fjs;B.txt;", names(shown(a)));
		open(a, 1);
		// The first row in a subfolder leads back to the parent folder.
		assertEquals("....;in.txt;", names(shown(a)));
	}

	// Splits `orig` into 3 parts in the share's folder "share", as on the split screen; gives the picker's history.
	ArrayList<fileinfo> splitToShare(long id, File orig) throws Exception {
		File local = orig.getParentFile();
		Activity_Split split = Robolectric.buildActivity(Activity_Split.class).setup().get();
		split.findViewById(R.id.bt_infile).performClick();
		fileinfo in = new fileinfo(fileinfo.TYPE_FILE, "orig.bin", orig.getPath(), local.getPath());
		in.size = orig.length();
		// The input is handed to the split screen as a selector result built here, without
		// browsing to it. The empty history stands in for the folders the picker would have
		// visited.
		shadowOf(split).receiveResult(shadowOf(split).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
				.putExtra(app.getString(R.string.IKEY_FILEINFO), in)
				.putExtra(app.getString(R.string.IKEY_FILEPATH), local.getPath())
				.putExtra(app.getString(R.string.IKEY_HISTORY), new ArrayList<fileinfo>()));
		split.findViewById(R.id.bt_outfolder).performClick();
		// The user changes the picker to the network drive and opens "share".
		Intent pick = shadowOf(split).getNextStartedActivity();
		Activity_FileSelecter sel = browse(new Intent(pick).putExtra(app.getString(R.string.IKEY_INDEX), id));
		// Row 0 is the share's "share" folder, since folders are listed first.
		open(sel, 0);
		sel.findViewById(R.id.bt_select).performClick();
		// The selector's real result, folder and history included, goes back to the split screen's
		// pending request.
		shadowOf(split).receiveResult(pick, Activity.RESULT_OK, shadowOf(sel).getResultIntent());
		split.findViewById(R.id.bt_size).performClick();
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.et_numfile)).setText("3");
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_ok).performClick();
		split.findViewById(R.id.bt_go).performClick();
		// The history the selector returned, which the join's picker is opened with later.
		return (ArrayList<fileinfo>) shadowOf(sel).getResultIntent().getSerializableExtra(app.getString(R.string.IKEY_HISTORY));
	}

	@Test
	public void splitToNetworkFolderJoinsBack() throws Exception {
		File root = share(), local = tmp.newFolder();
		byte[] data = new byte[300000];
		new Random(6).nextBytes(data);
		File orig = new File(local, "orig.bin");
		Files.write(orig.toPath(), data);
		CIFSProxyService.install(app, root);
		ServiceHost.install(app);
		long id = drive();
		ArrayList<fileinfo> history = splitToShare(id, orig);
		until(() -> done("T_SPLIT", 100));
		// Three parts of 100000 bytes and the list file are written into the share's folder.
		assertEquals("[orig.1, orig.2, orig.3, orig.fjs]", sorted(new File(root, "share").list()));

		// Join: pick the three parts on the network drive by hand, save to the local folder.
		Activity_Join join = Robolectric.buildActivity(Activity_Join.class).setup().get();
		join.findViewById(R.id.bt_infile).performClick();
		Intent parts = shadowOf(join).getNextStartedActivity();
		Activity_FileSelecter sel = browse(new Intent().putExtra(app.getString(R.string.IKEY_INDEX), id)
				.putExtra(app.getString(R.string.IKEY_MODE), Activity_FileSelecter.MODE_MULTISELECT)
				.putExtra(app.getString(R.string.IKEY_HISTORY), history));
		// Row 0 leads back up, so rows 1 to 3 are orig.1 to orig.3, with orig.fjs sorted after
		// them.
		for(int i = 1; i <= 3; i++) shown(sel).getChildAt(i).findViewById(R.id.ck_select).performClick();
		sel.findViewById(R.id.bt_select).performClick();
		shadowOf(join).receiveResult(parts, Activity.RESULT_OK, shadowOf(sel).getResultIntent());
		join.findViewById(R.id.bt_outfolder).performClick();
		ArrayList<fileinfo> out = new ArrayList<fileinfo>();
		// The output folder is given directly as a one-entry history for the local folder, plus
		// the output name.
		out.add(new fileinfo(fileinfo.TYPE_FOLDER, "local", local.getPath(), null));
		shadowOf(join).receiveResult(shadowOf(join).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
				.putExtra(app.getString(R.string.IKEY_HISTORY), out)
				.putExtra(app.getString(R.string.IKEY_OUTFILE), "joined.bin"));
		join.findViewById(R.id.bt_go).performClick();
		until(() -> done("T_JOIN", 100));
		assertArrayEquals(data, Files.readAllBytes(new File(local, "joined.bin").toPath()));
	}

	static boolean done(String table, int status) {
		// Pumps the service once, then checks that exactly one row of the table has that status.
		ServiceHost.pump();
		return DatabaseUtils.longForQuery(App.getDBAccess().db, "SELECT COUNT(*) FROM " + table + " WHERE Status=" + status, null) == 1;
	}

	@Test
	public void splitKeepsAPartOnTheShareWithOverwriteOff() throws Exception {
		File root = share(), orig = new File(tmp.newFolder(), "orig.bin"), part = new File(root, "share/orig.2");
		Files.write(orig.toPath(), new byte[3000]);
		// An existing part on the share with one byte; with overwrite off the split must leave it
		// as it is.
		Files.write(part.toPath(), new byte[]{7});
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.perfkey_split_overwrite), false).commit();
		CIFSProxyService.install(app, root);
		ServiceHost.install(app);
		splitToShare(drive(), orig);
		// The split ends with status 200 because it may not replace orig.2.
		until(() -> done("T_SPLIT", 200));
		assertArrayEquals(new byte[]{7}, Files.readAllBytes(part.toPath()));
	}

	static String sorted(String[] names) {
		// Sorts the array in place, since the order File.list gives is not fixed.
		java.util.Arrays.sort(names);
		return java.util.Arrays.toString(names);
	}

	@Test
	public void proxyNotInstalledShowsErrorAndCloses() throws Exception {
		Intent i = new Intent(app, Activity_FileSelecter.class).putExtra(app.getString(R.string.IKEY_INDEX), drive())
				.putExtra(app.getString(R.string.IKEY_MODE), Activity_FileSelecter.MODE_MULTISELECT);
		// No proxy service is installed here, so connecting to the drive fails.
		Activity_FileSelecter a = Robolectric.buildActivity(Activity_FileSelecter.class, i).setup().get();
		a.findViewById(R.id.bt_select).performClick(); // before any listing: nothing happens
		until(a::isFinishing);
		String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The error dialog's message starts with the app's connect error and ends with the proxy's
		// own text.
		assertTrue(msg, msg.startsWith(app.getString(R.string.err_connect)) && msg.endsWith("CIFS Proxy Service Not Found"));
	}

	@Test
	public void otherProxyCallsReachStandIn() throws Exception {
		File root = share(), f = new File(root, "share/a.txt");
		Files.write(f.toPath(), new byte[5]);
		CIFSProxyService.install(app, root);
		// A proxy client made directly; idling the main looper lets its connection to the service
		// finish.
		CIFSProxy p = new CIFSProxy(app, () -> {});
		shadowOf(Looper.getMainLooper()).idle();
		// The URL carries a domain, user and password before the host, and getPath must give it
		// back unchanged.
		String url = "smb://dom;bob:pw@localhost/share/a.txt";
		CIFSProxy.File cf = p.getFileObject(url);
		assertEquals(url, cf.getPath());
		assertTrue(cf.isFile());
		assertEquals(0x20, cf.getAttributes());
		cf.setAttributes(0x21);
		assertEquals(0x21, cf.getAttributes());
		cf.setLastModified(1500000000000L);
		assertEquals(1500000000000L, cf.getLastModified());
		cf.setCreateTime(1400000000000L);
		// The creation time reported is compared with the one the host file system really keeps.
		assertEquals(Files.readAttributes(f.toPath(), java.nio.file.attribute.BasicFileAttributes.class).creationTime().toMillis(), cf.getCreateTime());
		cf.delete();
		assertFalse(f.exists());
		// Once the file is deleted, reading its length throws, and the proxy error carries this
		// code.
		assertEquals(0xC0000034, assertThrows(CIFSProxy.Exception.class, cf::length).getcode());

		String local = InetAddress.getByName("localhost").getHostAddress();
		assertEquals(local, p.getNbtAddressByName("localhost").getInetAddress().getHostAddress());
		assertEquals(local, p.getNbtAddressAllByName("localhost", 0x20, null, null)[0].getInetAddress().getHostAddress());
		// Name lookups resolve localhost to its address and throw the proxy's exception for a host
		// that cannot be resolved.
		assertThrows(CIFSProxy.Exception.class, () -> p.getNbtAddressAllByName("no-such-host", 0x20, null, null));
		assertEquals(local, p.getUniAddressByName("localhost").getHostAddress());
		assertThrows(CIFSProxy.Exception.class, () -> p.getUniAddressByName("no-such-host"));
		p.disconnect();
	}
}
