/*
 * Collects the inputs for a join job (the part files, the output folder and file name, and the
 * options) and then hands the job to a background service. The part list and the output folder are
 * chosen in separate activities started with startActivityForResult. Their results come back in
 * onActivityResult, which updates the shared JoinInfo and the two folder histories and then
 * re-checks whether the start button may be used. Starting the job sets status 200 on the JoinInfo
 * and on each of its details, stores it with insertTable, starts Service_Process with the returned
 * id, opens the progress screen with the same id and closes this screen.
 */
package com.drasato.fileJoin_and_Split;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drasato.commonlib.MyAsyncTask;
import com.drasato.driveapi.AbstructDriveAccess;
import com.drasato.driveapi.AbstructDriveAccess.fileinfo;
import com.drasato.fileJoin_and_Split.Structures.BaseInfo;
import com.drasato.fileJoin_and_Split.Structures.JoinInfo;

import java.util.ArrayList;

public class Activity_Join extends Activity implements View.OnClickListener {

	// インテントキー
	private static final int Intent_Key_Infile = 0;
	/**
	 * Request codes that tell onActivityResult which picker is returning.
	 */
	private static final int Intent_Key_Outfolder = 1;

	private Activity activity = this;

	// ボタンオブジェクト
	private LinearLayout bt_infile;
	private LinearLayout bt_outfolder;
	private LinearLayout bt_option;
	private LinearLayout bt_go;

	// ラベルオブジェクト
	private TextView tx_infile;
	private TextView tx_outfolder;
	private TextView tx_drive;
	private TextView tx_option;
	private ImageView iv_drive;

	/**
	 * Folder paths returned by the pickers, with the current folder as the last entry. They are
	 * passed back to the picker on its next launch.
	 */
	private ArrayList<AbstructDriveAccess.fileinfo> m_history_infiles = new ArrayList<AbstructDriveAccess.fileinfo>();
	private ArrayList<AbstructDriveAccess.fileinfo> m_history_outfolder = new ArrayList<AbstructDriveAccess.fileinfo>();

	/**
	 * Holds the whole job: the selected parts, the source folder, the output file, the drive id
	 * and the options.
	 */
	private JoinInfo ji = new JoinInfo();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.activity_join);

		bt_infile = (LinearLayout) findViewById(R.id.bt_infile);
		bt_outfolder = (LinearLayout) findViewById(R.id.bt_outfolder);
		tx_infile = (TextView) findViewById(R.id.tx_infile);
		tx_outfolder = (TextView) findViewById(R.id.tx_outfolder);

		bt_option = (LinearLayout) findViewById(R.id.bt_option);
		bt_go = (LinearLayout) findViewById(R.id.bt_go);

		tx_drive = (TextView) findViewById(R.id.tx_drivename);
		iv_drive = (ImageView) findViewById(R.id.img_drive);

		tx_option = (TextView) findViewById(R.id.tx_option);

		bt_infile.setOnClickListener(this);
		bt_outfolder.setOnClickListener(this);
		bt_option.setOnClickListener(this);

		this.tx_option.setText(this.ji.GetOptionText(this.activity));
		// This runs before outfile is created on the next line, so the null check in
		// SetEnable_bt_go leaves the start button disabled.
		this.SetEnable_bt_go();

		// The output id stays null until a folder is chosen, and SetEnable_bt_go keeps the start
		// button disabled while it is null.
		this.ji.outfile = new fileinfo(fileinfo.TYPE_FILE, null, null, null);

		// The ad is added to the main layout only when the callback reports a non-zero result.
		App.app.PurchasedCheck(new App.IPurchaseCallback(){
			@Override
			public void callback(int result) {
				if( result != 0 ){
					App.app.ShowAd(Activity_Join.this.activity,(ViewGroup)Activity_Join.this.findViewById(R.id.main));
				}
			}
		}, null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_infile: // 結合元選択
			// Sends the current drive id, folder history and selected parts, so the part list
			// opens with the earlier choices.
			startActivityForResult(
					new Intent(this.activity, Activity_Join_files.class)
							.putExtra (
									this.getString(R.string.IKEY_INDEX)
									, this.ji.driveItemID
								)
							.putExtra (
									this.getString(R.string.IKEY_HISTORY)
									, this.m_history_infiles
								)
							.putExtra (
									this.getString(R.string.IKEY_SELECT)
									, this.ji.GetDetails()
								)
					,Intent_Key_Infile
					);
			break;
		case R.id.bt_outfolder: // 出力フォルダ選択
			// The mode flags are combined with a bitwise OR, and the current output name is sent
			// as the default file name.
			startActivityForResult(
					new Intent(this.activity, Activity_FileSelecter.class)
							.putExtra(
									this.getString(R.string.IKEY_MODE)
									, Activity_FileSelecter.MODE_NOCHANGEDRIVE | Activity_FileSelecter.MODE_SAVEFILE)
							.putExtra(
									this.getString(R.string.IKEY_HISTORY)
									, this.m_history_outfolder
								)
							.putExtra (
									this.getString(R.string.IKEY_OUTFILE)
									, this.ji.outfile.name
								)
							.putExtra(
									this.getString(R.string.IKEY_TITLE)
									, this.getString(R.string.label_fileselect)
								)
					,Intent_Key_Outfolder
					);
			break;
		case R.id.bt_option: // オプション設定
			// The option dialog edits ji directly, and the Runnable then refreshes the option
			// label from it.
			BaseInfo.ShowOption(
				this.activity
				,this.ji
				,new Runnable(){
					public void run(){
						Activity_Join.this.tx_option.setText(Activity_Join.this.ji.GetOptionText(Activity_Join.this.activity));
					}
				}
			);
			break;
		case R.id.bt_go: // 結合処理開始
			{
				// The database insert and the service start run off the UI thread. The id is kept
				// in a field so that onPostExecute can pass the same id to the detail screen.
				new MyAsyncTask(this.activity) {
					private long id = 0;

					@Override
					protected Integer doInBackground(Integer... params) {

						Activity_Join.this.ji.status = 200;
						for(BaseInfo.DetailInfo d:Activity_Join.this.ji.details){
							d.status = 200;
						}
						// The row id returned here is the key that both Service_Process and
						// Activity_ProcessDetail receive.
						id = Activity_Join.this.ji.insertTable();

				    	Intent intent = new Intent(activity,Service_Process.class);
				    	intent.putExtra(getString(R.string.IKEY_ID), id);
				    	intent.putExtra(getString(R.string.IKEY_TYPE), Service_Process.TYPE_JOIN);
				    	startService(intent);

						return 0;
					}
					protected void onPostExecute(Integer result) {
						Intent intent = new Intent(activity,Activity_ProcessDetail.class);
				    	intent.putExtra(getString(R.string.IKEY_ID), id);
				    	intent.putExtra(getString(R.string.IKEY_TYPE), Service_Process.TYPE_JOIN);
						startActivity(intent);

						Activity_Join.this.finish();

						super.onPostExecute(0);
					}
				}.execute(0);
			}
			break;
		}
	}

	/**
	 * Enables the start button only when an output path is set and at least one part is selected.
	 * The click listener is attached or removed along with it, and every child is enabled or
	 * disabled too so the whole button looks the same.
	 */
	private void SetEnable_bt_go(){
		boolean _btn = false;

		if( this.ji.outfile != null && this.ji.outfile.id != null && this.ji.details != null && this.ji.details.length > 0){
			_btn = true;
			this.bt_go.setOnClickListener(this);
		}else{
			this.bt_go.setOnClickListener(null);
		}
		this.bt_go.setEnabled(_btn);
		for(int i = 0;i < this.bt_go.getChildCount();i ++){
			this.bt_go.getChildAt(i).setEnabled(_btn);
		}
	}

	private void SetOutfilePath(){
		// Requires at least one folder in the history. Example: a last folder id "root/docs" with
		// the name "a.bin" gives the id "root/docs/a.bin".
		this.ji.outfile.id = m_history_outfolder.get(m_history_outfolder.size() - 1).id+"/"+this.ji.outfile.name;
		this.tx_outfolder.setText(Common.FileInfoArrayToString(m_history_outfolder) + this.ji.outfile.name);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled results change nothing, and super.onActivityResult is reached only for
		// RESULT_OK.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case Intent_Key_Infile:
				m_history_infiles = (ArrayList<fileinfo>) intent.getSerializableExtra(getString(R.string.IKEY_HISTORY));
				this.ji.SetDetails((ArrayList<fileinfo>) intent.getSerializableExtra(getString(R.string.IKEY_SELECT)));
				this.ji.driveItemID =  intent.getLongExtra(getString(R.string.IKEY_INDEX),0);

				// The source folder is updated only when the picker returned a non-empty path.
				if(m_history_infiles.size() > 0){
					this.ji.infolder = m_history_infiles.get(m_history_infiles.size() - 1);
					this.ji.infolderName = Common.FileInfoArrayToString(m_history_infiles);
				}

				if(this.ji.details.length > 0){

					// The output size is the sum of the part sizes. For example, three 100-byte
					// parts give 300, which is shown in the input label.
					this.ji.outfile.size = 0;
					for(JoinInfo.JoinDetail jd:(JoinInfo.JoinDetail[])this.ji.details){
						this.ji.outfile.size += jd.fi.size;
					}

					DriveItem driveitem = App.getItemFromID(this.ji.driveItemID);
					this.iv_drive.setVisibility(View.VISIBLE);
					this.iv_drive.setImageResource(DriveItem.get_icon(driveitem.getKeyType()));
					this.tx_drive.setText(driveitem.getName());
					this.tx_infile.setText(
							this.ji.infolderName + "\n" +
							this.ji.details.length + " files" + "\n" +
							Common.getFileSizeString(this.ji.outfile.size) );
					String outfile = intent.getStringExtra(getString(R.string.IKEY_OUTFILE));
					// An output name is returned only when the parts came from an .fjs file. The
					// output path and label are refreshed only if a folder was already chosen,
					// because they need m_history_outfolder.
					if(outfile != null){
						this.ji.outfile.name = outfile;
						if(this.ji.outfile.id != null){
							this.SetOutfilePath();
						}
					}
				}else{
					// With no parts selected, the drive icon is hidden and the labels are reset.
					this.iv_drive.setVisibility(View.GONE);
					this.tx_drive.setText(R.string.label_Noset);
					this.tx_infile.setText("");
				}
				this.SetEnable_bt_go();

				break;
			case Intent_Key_Outfolder:
				m_history_outfolder = (ArrayList<fileinfo>) intent.getSerializableExtra(getString(R.string.IKEY_HISTORY));
				// The picker may return a new name, so the output id is rebuilt from it.
				this.ji.outfile.name = intent.getStringExtra(getString(R.string.IKEY_OUTFILE));
				this.SetOutfilePath();

				this.SetEnable_bt_go();
				break;
			}

			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
}
