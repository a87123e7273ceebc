/*
 * Static helpers shared by the screens: dialog builders, text formatting for sizes, names and
 * elapsed times, a status-code lookup and a notification builder. STATUS maps job status codes
 * through three parallel arrays read at the same index. ConnectErrorMessage is the only helper
 * that moves its work onto the UI thread itself; the other dialog builders show their dialog on
 * the calling thread.
 */
package com.drasato.fileJoin_and_Split;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.drasato.driveapi.AbstructDriveAccess.fileinfo;

import java.util.ArrayList;

public class Common {
	// フォルダ履歴をパス文字列にします。末尾は"/"なので、ファイル名をそのまま付け足せます。
	public static String FileInfoArrayToString(ArrayList<fileinfo> history) {
		StringBuilder sb = new StringBuilder();
		// Each folder name gets a trailing slash, e.g. names "a" and "b" give "a/b/".
		for (fileinfo f : history) sb.append(f.name).append("/");
		return sb.toString();
	}

	public static void ErrorMessage(Context c, String msg) {
		new AlertDialog.Builder(c)
				.setTitle(R.string.msg_error)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	public static void AlertMessage(Context c, String title, String msg, DialogInterface.OnClickListener onOK) {
		new AlertDialog.Builder(c)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, onOK)
				.show();
	}

	public static void ConfirmMessage(Context c, String msg, DialogInterface.OnClickListener onOK) {
		new AlertDialog.Builder(c)
				.setTitle(R.string.msg_confirm)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, onOK)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	// 別スレッドから呼ばれるので、UIスレッドで表示します。
	public static void ConnectErrorMessage(final Activity activity, final String msg) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ErrorMessage(activity, activity.getString(R.string.err_connect) + "\n" + msg);
			}
		});
	}

	public static String getFileSizeString(long size) {
		final String[] units = {"B", "KB", "MB", "GB", "TB"};
		double s = size;
		int u = 0;
		// Divides by 1024 until the value drops below 1024 or the unit reaches TB, e.g. 1536
		// becomes 1.5 KB and prints as "1.50 KB".
		while (s >= 1024 && u < units.length - 1) {
			s /= 1024;
			u++;
		}
		// Below 1024 the exact long is printed, e.g. "500 B"; larger values keep two decimals in
		// the default locale's format, and anything past TB stays in TB, e.g. "2048.00 TB".
		return u == 0 ? size + " B" : String.format("%.2f %s", s, units[u]);
	}

	// 拡張子を除いたファイル名です。
	public static String getFileNamePreffix(String name) {
		int p = name.lastIndexOf('.');
		// Requiring p > 0 keeps a name that starts with its only dot, such as ".profile", whole;
		// "a.tar.gz" gives "a.tar".
		return p > 0 ? name.substring(0, p) : name;
	}

	// 桁数です。12なら2を返します。
	public static int getKeta(long n) {
		// The count comes from the decimal text, so a negative number also counts its minus sign:
		// -12 gives 3.
		return Long.toString(n).length();
	}

	// パスの最後の要素です。末尾の"/"は無視します。
	public static String getFileName(String path) {
		// One trailing slash is dropped first, so "dir/sub/" gives "sub"; a path with no slash is
		// returned whole.
		String s = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		return s.substring(s.lastIndexOf('/') + 1);
	}

	public static String laptime2str(int ms, String format) {
		int s = ms / 1000;
		// Integer division drops the milliseconds; format must take three integers (hours,
		// minutes, seconds), e.g. 3725000 ms gives 1, 2 and 5, and hours are not wrapped.
		return String.format(format, s / 3600, s / 60 % 60, s % 60);
	}

	// 処理状態 0:待機 1:実行中 2:実行中(エラーあり) 100:完了 200:エラー 250:停止
	public static class STATUS {
		/**
		 * The three arrays are matched by position, so a new status needs an entry at the same
		 * index in each of them.
		 */
		private static final int[] CODES = {0, 1, 2, 100, 200, 250};
		private static final int[] STRINGS = {R.string.sts_idol, R.string.sts_runnig, R.string.sts_runerr,
				R.string.sts_ok, R.string.sts_err, R.string.sts_term};
		private static final int[] COLORS = {R.color.sts_idol, R.color.sts_runnig, R.color.sts_runerr,
				R.color.sts_ok, R.color.sts_err, R.color.sts_term};

		private static int find(int status) {
			for (int i = 0; i < CODES.length; i++) if (CODES[i] == status) return i;
			// An unknown code falls back to index 0, the waiting entry, instead of throwing.
			return 0;
		}

		public static String getString(Context c, int status) {
			return c.getString(STRINGS[find(status)]);
		}

		public static int getColor(Context c, int status) {
			return c.getResources().getColor(COLORS[find(status)]);
		}
	}

	// タップでintentを開く通知です。flagsはNotification.flagsに加えます。
	public static Notification generateNotification(Context c, int id, int icon, String text, int flags, Intent intent) {
		// id is used as the PendingIntent request code; FLAG_UPDATE_CURRENT makes a later
		// notification with the same id replace the extras of the earlier one, so a tap opens the
		// newest intent.
		Notification n = new NotificationCompat.Builder(c)
				.setSmallIcon(icon)
				.setContentTitle(c.getString(R.string.app_name))
				.setContentText(text)
				.setTicker(text)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(PendingIntent.getActivity(c, id, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.build();
		// The caller's flags are OR'd in after build, keeping any flags the builder already set.
		n.flags |= flags;
		return n;
	}
}
