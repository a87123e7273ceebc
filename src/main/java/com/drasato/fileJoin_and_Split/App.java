package com.drasato.fileJoin_and_Split;

import android.app.Activity;
import android.app.Application;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;

public class App extends Application {
	public static App app;
	private static DBAccess dba;
	private static ArrayList<DriveItem> driveItems;
	/**
	 * Stands in for the store's billing: unpaid until a test's own call sets it.
	 */
	boolean purchased = false;

	public interface IPurchaseCallback {
		void callback(int status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The static accessors below return null until this runs.
		app = this;
		dba = new DBAccess(this);
		// Cleared so the first getDriveItem loads the list from the database.
		driveItems = null;
	}

	public static DBAccess getDBAccess() {
		return dba;
	}

	// 登録済みのドライブです。SORTKEY順にメモリ上に保持します。
	public static ArrayList<DriveItem> getDriveItem() {
		// Callers get the cached list itself, not a copy. Anyone adding to it must also write
		// T_DRIVELIST, because the cache is never reread.
		if (driveItems == null) driveItems = dba.drivelist_GetDriveArray();
		return driveItems;
	}

	// ローカルを先頭にしたドライブ一覧です。
	public static ArrayList<DriveItem> getDriveItemWithLocal() {
		// A new list on each call, so adding Local never changes the cache.
		ArrayList<DriveItem> result = new ArrayList<DriveItem>();
		result.add(DriveItem.LocalBuilder());
		result.addAll(getDriveItem());
		return result;
	}

	/**
	 * 0 is the local drive; others come from T_DRIVELIST, deleted ones too, since old jobs point at them.
	 */
	public static DriveItem getItemFromID(long id) {
		return id == 0 ? DriveItem.LocalBuilder() : dba.drivelist_GetDriveItem(id);
	}

	// 購入済みなら0を返します。
	public void PurchasedCheck(IPurchaseCallback callback, Object option) {
		// The callback runs at once, on the caller's thread, and option is ignored.
		callback.callback(purchased ? 0 : 1);
	}

	// 広告バナーを追加します。
	public void ShowAd(Activity activity, ViewGroup parent) {
		LayoutInflater.from(activity).inflate(com.drasato.commonlib.R.layout.advertising, parent, true);
	}
}
