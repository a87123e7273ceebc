/*
 * Collects the details of a network share and passes them on as a new drive. onClick checks that
 * server and user are filled in, then packs the trimmed fields into a DriveAccess_CIFS.KeyInfo
 * serialised with Gson. It opens Activity_Drive with the server as the name and the user as the
 * mail. The intent forwards its result and this screen finishes at once, so Activity_Drive answers
 * the screen that started this one.
 */
package com.drasato.fileJoin_and_Split;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.drasato.driveapi.DriveAccess_CIFS;
import com.google.gson.Gson;

/**
 * Form for a network share. The entries become a DriveAccess_CIFS.KeyInfo stored as JSON, and
 * Activity_Drive names the new drive; its result is forwarded to the caller of this screen.
 */
public class Activity_DriveSMB extends Activity implements View.OnClickListener {

	private EditText tx_workgroup;
	private EditText tx_server;
	private EditText tx_user;
	private EditText tx_pass;
	private Button bt_ok;
	private Button bt_cancel;

	private final Activity_DriveSMB activity = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drive_smb);

		tx_workgroup = (EditText) findViewById(R.id.tx_workgroup);
		tx_server = (EditText) findViewById(R.id.tx_server);
		tx_user = (EditText) findViewById(R.id.tx_user);
		tx_pass = (EditText) findViewById(R.id.tx_pass);
		bt_ok = (Button) findViewById(R.id.bt_ok);
		bt_cancel = (Button) findViewById(R.id.bt_cancel);

		bt_ok.setOnClickListener(this);
		bt_cancel.setOnClickListener(this);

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
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.bt_ok:
			// Server and user are required; an empty one shows an error and keeps the form open.
			DriveAccess_CIFS.KeyInfo key = new DriveAccess_CIFS.KeyInfo();
			key.server = tx_server.getText().toString().trim();
			key.user = tx_user.getText().toString().trim();
			if(key.server.equals("")) {
				Common.ErrorMessage(activity, getString(R.string.err_noserver));
				break;
			}
			if(key.user.equals("")) {
				Common.ErrorMessage(activity, getString(R.string.err_nouser));
				break;
			}
			// CIFSProxy.getURL leaves out a null domain or password, so empty entries stay null.
			String workgroup = tx_workgroup.getText().toString().trim();
			if(!workgroup.equals("")) key.domain = workgroup;
			// The password is not trimmed, so spaces in it are kept.
			String pass = tx_pass.getText().toString();
			if(!pass.equals("")) key.pass = pass;

			// FLAG_ACTIVITY_FORWARD_RESULT hands this screen's result request on to
			// Activity_Drive, which lets this screen finish right away.
			startActivity(new Intent(activity, Activity_Drive.class)
					.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
					.putExtra(getString(R.string.IKEY_EDITTYPE), Activity_Drive.EDITTYPE_NEW)
					.putExtra(getString(R.string.IKEY_TYPE), DriveItem.E_KEYTYPE.KEYTYPE_NETWORK)
					.putExtra(getString(R.string.IKEY_Refreshkey), new Gson().toJson(key))
					.putExtra(getString(R.string.IKEY_Mail), key.user)
					.putExtra(getString(R.string.IKEY_Name), key.server));
			finish();
			break;
		case R.id.bt_cancel:
			// Cancel ends without RESULT_OK, so Activity_DriveList does not redraw.
			finish();
			break;
		}
	}
}
