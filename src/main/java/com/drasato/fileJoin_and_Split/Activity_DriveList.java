/*
 * Lists the saved drives and lets the user add, edit, remove and reorder them. Tapping a row
 * selects that DriveItem, and a redraw shows the controller buttons on that row alone; every
 * button sends its click to onClick, which acts on selected. Adding a cloud drive runs its sign-in
 * on a worker thread, then opens Activity_Drive with the refresh key and account details. A
 * network share goes through Activity_DriveSMB first. A RESULT_OK coming back redraws the list
 * from App's drive items.
 */
package com.drasato.fileJoin_and_Split;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drasato.driveapi.AbstructDriveAccess;
import com.drasato.http.GtHttp;

/**
 * The stored drives. A tapped row opens its controller (edit, delete, up, down); the add action
 * offers the drive types. The adapter wraps App.getDriveItem() itself, so list changes made here
 * or by Activity_Drive are the ones App keeps.
 */
public class Activity_DriveList extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Menu id of the add action.
	 */
	public final static int MENU_ADD = Menu.FIRST;

	private ListView lv;
	private Adpter ap;
	/**
	 * Drive whose controller is shown; null when none is.
	 */
	private DriveItem selected = null;

	private final Activity_DriveList activity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drivelist);

		lv = (ListView) findViewById(R.id.lv_drive);
		lv.setOnItemClickListener(this);
		ap = new Adpter();

		// A nonzero purchase status shows an ad in the main layout.
		App.app.PurchasedCheck(new App.IPurchaseCallback() {
			@Override
			public void callback(int status) {
				if(status != 0) {
					App.app.ShowAd(activity, (ViewGroup) findViewById(R.id.main));
				}
			}
		}, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ADD, Menu.NONE, R.string.label_driveadd)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() != MENU_ADD) return super.onOptionsItemSelected(item);
		DriveSelectDialog.showTypes(activity, new DriveSelectDialog.onSelectItem<Integer>() {
			@Override
			public void onSelect(Integer type) {
				if(type == DriveItem.E_KEYTYPE.KEYTYPE_NETWORK) {
					// Activity_DriveSMB forwards Activity_Drive's result to onActivityResult.
					startActivityForResult(new Intent(activity, Activity_DriveSMB.class), 0);
				} else {
					// Every other type goes through the sign-in flow.
					addCloudDrive(type);
				}
			}
		});
		return true;
	}

	/**
	 * Signs in through View_Auth off the UI thread, then names the drive in Activity_Drive. A
	 * cancelled sign-in (NewAuth returns null) adds nothing.
	 */
	private void addCloudDrive(int type) {
		// The View_Auth is NewAuth's callback: it shows the authorize page and reports where the
		// browser lands.
		final View_Auth auth = (View_Auth) getLayoutInflater().inflate(R.layout.view_auth, null);
		final DriveItem di = new DriveItem();
		di.setKeytype(type);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Everything below makes HTTP requests, and NewAuth waits on the browser, so it
				// runs off the UI thread.
				AbstructDriveAccess drv = di.getDrv(activity);
				try {
					drv.startSession(activity);
					String key = drv.NewAuth(auth);
					// The returned key is exchanged for an access token before the account is
					// read.
					if(key == null || drv.Auth(key) == null) return;
					final AbstructDriveAccess.driveinfo info = drv.getDriveInfo();
					if(info == null) return;
					final Intent intent = new Intent(activity, Activity_Drive.class)
							.putExtra(getString(R.string.IKEY_EDITTYPE), Activity_Drive.EDITTYPE_NEW)
							.putExtra(getString(R.string.IKEY_TYPE), di.getKeyType())
							.putExtra(getString(R.string.IKEY_Refreshkey), drv.keyinfo())
							.putExtra(getString(R.string.IKEY_Name), info.name)
							.putExtra(getString(R.string.IKEY_Mail), info.mailaddress);
					// The next screen must be started on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startActivityForResult(intent, 0);
						}
					});
				} catch (GtHttp.gtException e) {
					Common.ConnectErrorMessage(activity, e.getMessage());
				} finally {
					// The session ends on every path, the early returns included.
					drv.endSession();
				}
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK) {
			// App's list may have changed, so a redraw shows the new state.
			ap.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The selection is the item itself; the redraw opens the controller on that row only.
		selected = ap.getItem(position);
		ap.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// The position is looked up from the item each time, so it matches the current order after
		// moves.
		final int pos = ap.getPosition(selected);
		switch(v.getId()) {
		case R.id.bt_edit:
			startActivityForResult(new Intent(activity, Activity_Drive.class)
					.putExtra(getString(R.string.IKEY_EDITTYPE), Activity_Drive.EDITTYPE_EDIT)
					.putExtra(getString(R.string.IKEY_INDEX), pos), 0);
			break;
		case R.id.bt_delete:
			Common.ConfirmMessage(activity
					, getString(R.string.confirm_drivedelete, selected.getName())
					, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Removes the drive from storage, then from the adapter, which also
							// drops it from App's list; clearing selected hides the controller.
							App.getDBAccess().drivelist_Delete(selected);
							ap.remove(selected);
							selected = null;
						}
					});
			break;
		case R.id.bt_up:
		case R.id.bt_down:
			// Up is disabled on the first row and down on the last, so the neighbour exists.
			int to = pos + (v.getId() == R.id.bt_up ? -1 : 1);
			// The stored order is swapped first, then the item moves in the adapter. For example,
			// with [A,B,C,D] and C selected, down gives to = 3: removing C leaves [A,B,D], and
			// inserting at 3 gives [A,B,D,C].
			App.getDBAccess().drivelist_SwapOrder(selected, ap.getItem(to));
			ap.remove(selected);
			ap.insert(selected, to);
			break;
		}
	}

	private class Adpter extends ArrayAdapter<DriveItem> {

		public Adpter() {
			super(activity, 0, App.getDriveItem());
			// The adapter attaches itself to lv as it is built.
			lv.setAdapter(this);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				// Rows are built in code; a recycled row is reused and only refilled.
				convertView = new drivelistview();
			}
			((drivelistview) convertView).setItem(getItem(position), position);
			return convertView;
		}
	}

	/**
	 * One row: the drive's icon and name, plus the controller shown only for the selected drive.
	 */
	private class drivelistview extends LinearLayout {
		private ImageView iv_drive;
		private TextView tv_name;
		private LinearLayout ll_controller;
		private Button bt_up;
		private Button bt_down;

		public drivelistview() {
			super(activity);
			setOrientation(VERTICAL);
			setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));

			inflate(activity, R.layout.view_drivelist, this);
			inflate(activity, R.layout.view_drivelist_controller, this);

			iv_drive = (ImageView) findViewById(R.id.img_drive);
			tv_name = (TextView) findViewById(R.id.lv_name);
			ll_controller = (LinearLayout) findViewById(R.id.ll_controller);
			bt_up = (Button) findViewById(R.id.bt_up);
			bt_down = (Button) findViewById(R.id.bt_down);

			findViewById(R.id.bt_edit).setOnClickListener(activity);
			findViewById(R.id.bt_delete).setOnClickListener(activity);
			bt_up.setOnClickListener(activity);
			bt_down.setOnClickListener(activity);
		}

		/**
		 * The controller shows only on the selected item; up is off on the first row and down on
		 * the last.
		 */
		private void setItem(DriveItem item, int pos) {
			iv_drive.setImageResource(DriveItem.get_icon(item.getKeyType()));
			tv_name.setText(item.getName());

			if(item == selected) {
				ll_controller.setVisibility(VISIBLE);
				bt_up.setEnabled(pos > 0);
				bt_down.setEnabled(pos < ap.getCount() - 1);
			} else {
				ll_controller.setVisibility(GONE);
			}
		}
	}
}
