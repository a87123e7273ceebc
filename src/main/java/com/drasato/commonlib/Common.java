/*
 * Static helpers: density-based dip and px conversion, opening a store search, angle-bracket
 * escaping, and finding storage mount points. getStoragePaths starts from the primary external
 * storage directory, adds each further dev_mount or fuse_mount path from the vold fstab that
 * IsMounted finds in /proc/mounts, and wraps the list in Strage entries.
 */
package com.drasato.commonlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class Common {
	// dipからpxに変換します。
	public static int dip2px(Context c, int dip) {
		float scale = c.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive results to nearest: 11 dip at density 1.5
		// is 16.5, plus 0.5 gives 17.
		return (int) (dip * scale + 0.5f);
	}
	// pxからdipに変換します。
	public static int px2dip(Context c, int px) {
		float scale = c.getResources().getDisplayMetrics().density;
		// Same rounding in reverse: 17 px at density 1.5 is 11.33, plus 0.5 casts to 11.
		return (int) (px / scale + 0.5f);
	}
	// 私のマーケットにジャンプします。
	public static void GotoMyPage(Context c) {
			Intent intent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("market://search?q=pub:SampleDeveloper"));
			// The activity query makes the call do nothing when no installed app handles the
			// market scheme, instead of letting startActivity throw.
			if (c.getPackageManager().queryIntentActivities(intent, 0).size() > 0)
				c.startActivity(intent);
	}
	// HTMLを無効化します。
	public static String EscapeHtml(String in)
	{
		// 精密な仕様は考慮していない簡便なものです。
		in = in.replace("<", "&lt;");
		in = in.replace(">", "&gt;");
		return in;
	}
	


	public static class Strage{
		public String path; // ストレージのパスです。
		public boolean isInternal; // 内部ストレージならtrueです。
		public Strage(String path, boolean isInternal)
		{
			this.path = path;
			this.isInternal = isInternal;
		}
	}

	// ストレージを返します。
	@SuppressWarnings("resource")
	@SuppressLint("NewApi")
	public static Strage[] getStoragePaths(Context c)
	{	
		List<String> mountList = new ArrayList<String>();
		// The primary directory is always element 0, and the isInternal test below depends on that
		// position.
		mountList.add(Environment.getExternalStorageDirectory().getPath());
		
		Scanner scanner = null;

		// システムファイルを一行ずつ解析して内部・外部SDカードを見つけ出します。
		try {
			scanner = new Scanner(new FileInputStream(new File("/system/etc/vold.fstab")));
			while (scanner.hasNextLine()) {
		    	String line = scanner.nextLine();
				if (line.startsWith("dev_mount") || line.startsWith("fuse_mount")) {
					// The mount path is the third field; fields are separated by runs of tabs or
					// spaces. A line with fewer than three fields throws
					// ArrayIndexOutOfBoundsException.
					String path = line.split("[ \t]+")[2];
					if (!mountList.contains(path) && IsMounted(path))
						mountList.add(path);
				}
		    }
		} catch (FileNotFoundException e) {
		} finally {
			// If the fstab is missing, only the primary entry remains, and the scanner is closed
			// only if it was actually opened.
			if(scanner != null) {
				scanner.close();
		    }
	   }
		// ストレージ配列を作成します。
		Strage[] result = new Strage[mountList.size()];
		// Only index 0 can be marked internal, and only on API 9 or later when the primary storage
		// reports itself as not removable; every path taken from the fstab gets false.
		for (int i=0;i<mountList.size();i++)
			result[i] = new Strage(
					mountList.get(i),
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
					&& i == 0
					&& !Environment.isExternalStorageRemovable());
		return result;
	}
	// 指定したパスがマウントを検索して、マウント済みであればtrueを返します。
	public static boolean IsMounted(String path)
	{
		// A missing /proc/mounts is rethrown unchecked, and getStoragePaths does not catch it.
		File f = new File("/proc/mounts");
		Scanner s = null;
		try {
			s = new Scanner(new FileInputStream(f));
			while (s.hasNextLine()) {
		    	String line = s.nextLine();
				// The mount point is the second field, so it is matched as a whole field: "/mnt/sd"
				// does not match a line for "/mnt/sdcard".
				if (line.contains(" " + path + " ")) {
					return true;
				}
		    }
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} finally {
			if(s != null) {
				s.close();
		    }
	   }
		return false;
	}
}
