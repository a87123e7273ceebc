/*
 * Job list screen: onResume reads every row of T_SPLIT and T_JOIN into SplitInfo and JoinInfo
 * objects, sorts them by descending _id and swaps them into the adapter, so the list is current
 * whenever the screen returns, for example from a detail screen. LocalAdapter draws each item as a
 * type icon, a title and a status label colored through Common.STATUS. A tap sends the item's _id
 * and a type taken from its class to the detail screen. onCreate runs the same purchase check and
 * banner as the launcher.
 */
package com.drasato.fileJoin_and_Split;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drasato.fileJoin_and_Split.Structures.BaseInfo;
import com.drasato.fileJoin_and_Split.Structures.JoinInfo;
import com.drasato.fileJoin_and_Split.Structures.SplitInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Job list: every stored split and join, newest first, with its type and status. A tap opens the
 * job's detail; the list is read again each time the screen comes back.
 */
public class Activity_Process extends Activity {
	private final Activity_Process activity = this;

	private ListView lv_main;
	private LocalAdapter la;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_process);

		lv_main = (ListView) findViewById(R.id.lv_main);
		la = new LocalAdapter();
		lv_main.setAdapter(la);
		lv_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BaseInfo bi = la.getItem(position);
				// The type is chosen by class: a SplitInfo sends TYPE_SPLIT and any other item
				// TYPE_JOIN, so the id reaches the detail screen together with its kind.
				startActivity(new Intent(activity, Activity_ProcessDetail.class)
						.putExtra(getString(R.string.IKEY_ID), bi._id)
						.putExtra(getString(R.string.IKEY_TYPE), (bi instanceof SplitInfo) ? Service_Process.TYPE_SPLIT : Service_Process.TYPE_JOIN));
			}
		});

		// 広告よびだし
		App.app.PurchasedCheck(new App.IPurchaseCallback() {
			@Override
			public void callback(int status) {
				if (status != 0) {
					App.app.ShowAd(activity, (ViewGroup) findViewById(R.id.main));
				}
			}
		}, null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 分割と結合の全件を読み直し、新しい順（_id は作成時刻）に並べる
		ArrayList<BaseInfo> list = new ArrayList<BaseInfo>();
		SQLiteDatabase db = App.getDBAccess().db;
		// Each cursor is closed in a finally block, so an exception thrown while building an item
		// does not leak it.
		Cursor c = db.query("T_SPLIT", DBAccess.S_ALL, null, null, null, null, null);
		try {
			while (c.moveToNext()) list.add(new SplitInfo(c));
		} finally {
			c.close();
		}
		c = db.query("T_JOIN", DBAccess.S_ALL, null, null, null, null, null);
		try {
			while (c.moveToNext()) list.add(new JoinInfo(c));
		} finally {
			c.close();
		}
		// Comparing b to a reverses the order: ids 5 and 9 give 9 first. Split and join rows are
		// interleaved by this comparison alone.
		Collections.sort(list, new Comparator<BaseInfo>() {
			@Override
			public int compare(BaseInfo a, BaseInfo b) {
				return Long.compare(b._id, a._id);
			}
		});

		// ArrayAdapter notifies the ListView on these changes by default, so the list redraws with
		// no explicit notify call.
		la.clear();
		la.addAll(list);
	}

	// ////////////////////////////////////////////////////////////////////////
	//
	// リストビューのアダプタ
	//
	private class LocalAdapter extends ArrayAdapter<BaseInfo> {
		public LocalAdapter() {
			// The resource id is 0 because getView inflates its own row layout instead of letting
			// ArrayAdapter do it.
			super(activity, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; every field is set again below, so nothing from the
			// previous item stays visible.
			if (convertView == null) {
				convertView = View.inflate(activity, R.layout.view_process, null);
			}
			BaseInfo bi = getItem(position);

			((ImageView) convertView.findViewById(R.id.img_type)).setImageResource(
					(bi instanceof SplitInfo) ? R.drawable.type_split : R.drawable.type_join);
			((TextView) convertView.findViewById(R.id.tx_filename)).setText(bi.getTitle(false));
			TextView tx_status = (TextView) convertView.findViewById(R.id.tx_status);
			// A status code that Common.STATUS does not know is drawn with the color and text of
			// the waiting state.
			tx_status.setTextColor(Common.STATUS.getColor(activity, bi.status));
			tx_status.setText(Common.STATUS.getString(activity, bi.status));

			return convertView;
		}
	}
}
