/*
 * Screen for naming a drive entry, either new or existing, chosen by the edit-type extra in the
 * starting intent. For EDITTYPE_NEW, onCreate builds a new DriveItem from the intent's extras; for
 * EDITTYPE_EDIT, it takes the item at the given index from App's shared list. It then fills the
 * views from the item. The OK handler saves the name, adds or updates the item in the shared list
 * and the database, and returns the edit type and index to the caller; Cancel or back leaves the
 * preset RESULT_CANCELED.
 */
package com.drasato.fileJoin_and_Split;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class Activity_Drive extends Activity {
    /**
     * Values of the edit-type extra; they select both how onCreate obtains item and how OK saves
     * it.
     */
    public final static int EDITTYPE_NEW  = 0;
    public final static int EDITTYPE_EDIT = 1;

    private DriveItem item;
    /**
     * Position of item in App.getDriveItem(); for a new item this is the list size, which is where
     * add() puts it.
     */
    private int       listindex;

    private ImageView ivIcon;
    private EditText  etName;
    private TextView  tvMail;
    private TextView  tvTitle;
    private Button    bt_Ok;
    private Button    bt_Cancel;

    private int       edittype;

    /**
     * Outer-instance reference for use inside the anonymous listener and the purchase callback.
     */
    private final Activity_Drive activity = this;

    private View.OnClickListener onClick_Button = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {

            case R.id.bt_ok:
                String name = etName.getText().toString().trim();
                // A blank or whitespace-only name shows an error dialog and keeps the screen open.
                if(name.equals("")) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.msg_error)
                            .setMessage(R.string.msg_notitle)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    break;
                }

                // Stores the text as typed, untrimmed; trimming is only used for the empty check.
                item.setName(etName.getText().toString());
                DBAccess db = App.getDBAccess();
                switch(edittype) {
                case EDITTYPE_NEW:
                    // New items go into the in-memory list as well as the insert, so listindex
                    // (the old size) points at them.
                    App.getDriveItem().add(item);
                    db.drivelist_Insert(item);
                    break;
                case EDITTYPE_EDIT:
                    db.drivelist_Update(item);
                    break;
                }

                Intent intent = new Intent();
                intent.putExtra(getString(R.string.IKEY_EDITTYPE), edittype);
                intent.putExtra(getString(R.string.IKEY_INDEX), listindex);
                // Hands the edit type and index back so the caller can tell which list entry was
                // added or changed.
                setResult(RESULT_OK, intent);
                finish();

                break;
            case R.id.bt_cancel:
                finish();
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Intent intent = getIntent();
        edittype = intent.getIntExtra(getString(R.string.IKEY_EDITTYPE), -1);
        switch(edittype) {
        case EDITTYPE_NEW:
            listindex = App.getDriveItem().size();
            item = new DriveItem();
            // The current time in milliseconds serves as the new item's ID.
            item.setID(System.currentTimeMillis());
            item.setKeytype(intent.getIntExtra(getString(R.string.IKEY_TYPE), -1));
            item.setUserName(intent.getStringExtra(getString(R.string.IKEY_Mail)));
            item.setName(intent.getStringExtra(getString(R.string.IKEY_Name)));
            // Stores the refresh key passed by the caller as the item's key.
            item.setKey(intent.getStringExtra(getString(R.string.IKEY_Refreshkey)));
            break;
        case EDITTYPE_EDIT:
            listindex = intent.getIntExtra(getString(R.string.IKEY_INDEX), -1);
            // Edits the shared list's own instance, so the new name shows in the list as soon as
            // OK sets it.
            item = App.getDriveItem().get(listindex);
            break;
        }

        etName    = (EditText)findViewById(R.id.tx_name);
        ivIcon    = (ImageView)findViewById(R.id.img_drive);
        tvMail    = (TextView)findViewById(R.id.tv_mail);
        tvTitle   = (TextView)findViewById(R.id.tv_type);
        bt_Ok     = (Button)findViewById(R.id.bt_ok);
        bt_Cancel = (Button)findViewById(R.id.bt_cancel);

        etName.setText(item.getName());
        tvMail.setText(item.getUserName());
        tvTitle.setText(getString(R.string.label_edit_title, DriveItem.get_string(activity, item.getKeyType())));
        ivIcon.setImageResource(DriveItem.get_icon(item.getKeyType()));

        bt_Ok.setOnClickListener(onClick_Button);
        bt_Cancel.setOnClickListener(onClick_Button);

        // Default result, so leaving by Cancel or back reports RESULT_CANCELED; only OK replaces
        // it.
        setResult(RESULT_CANCELED);


        App.app.PurchasedCheck(new App.IPurchaseCallback() {
            @Override
            public void callback(int status) {
                // A non-zero status shows an ad in the main layout; zero shows none.
                if(status != 0) {
                    App.app.ShowAd(activity, (ViewGroup) findViewById(R.id.main));
                }
            }
        }, null);

    }
}
