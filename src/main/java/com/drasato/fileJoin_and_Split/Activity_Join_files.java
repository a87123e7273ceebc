/*
 * Lets the user build and order the list of part files to join and returns that list to the
 * caller. Parts come either from a multi-select file picker or from a .fjs file, which is
 * downloaded, parsed on a background task and matched by name against the folder that contains it.
 * The list, the selected item, the drive id, the folder history and the output name are fields
 * shared by the handlers, and SetScreen rebuilds the list adapter after they change. A row shows
 * its delete, up and down buttons only while it is the selected item, and those buttons report to
 * this activity's onClick. The OK button writes the results into the launching intent and finishes
 * with RESULT_OK.
 */
package com.drasato.fileJoin_and_Split;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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

import com.drasato.commonlib.MyAsyncTask;
import com.drasato.driveapi.AbstructDriveAccess;
import com.drasato.driveapi.AbstructDriveAccess.fileinfo;
import com.drasato.http.GtHttp;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class Activity_Join_files extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, View.OnClickListener {

	// viewオブジェクト
	private LinearLayout bt_fileadd;
	private LinearLayout bt_ok;
	private ImageView iv_drive;
	private TextView tv_drive;
	private TextView tv_foldername;
	private ListView lv;

	// アダプタ
	private Adpter ap = null;

	/**
	 * Self reference used by the inner classes as the context and as the click listener.
	 */
	private final Activity_Join_files activity = this;
	private Intent intent;
	private ArrayList<AbstructDriveAccess.fileinfo> m_history_infiles;
	private ArrayList<AbstructDriveAccess.fileinfo> m_files;
	private long driveItemID;
	/**
	 * The row whose edit panel is open. setItem compares it by reference, and delete, up and down
	 * act on it.
	 */
	private AbstructDriveAccess.fileinfo selected = null;

	/**
	 * Request codes for the two pickers, told apart in onActivityResult.
	 */
	private final int INTENT_ID_ADDFILE = 0;
	private final int INTENT_ID_FROMFJS = 1;

	/**
	 * Cleared when parts are picked by hand, so a name from an earlier .fjs is not returned.
	 */
	private String m_outfile = null; // FileJoinSplitファイルから取得した結合ファイルのファイル名

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.activity_join_files);

		this.bt_fileadd = (LinearLayout) this.findViewById(R.id.bt_fileadd);
		this.bt_ok = (LinearLayout) this.findViewById(R.id.bt_ok);
		this.iv_drive = (ImageView) this.findViewById(R.id.img_drive);
		this.tv_drive = (TextView) this.findViewById(R.id.lv_name);
		this.tv_foldername = (TextView) this.findViewById(R.id.tv_name);

		this.bt_fileadd.setOnClickListener(this.activity);
		this.bt_ok.setOnClickListener(this.activity);

		this.lv = (ListView) this.findViewById(R.id.lv_main);
		this.lv.setOnItemClickListener(this.activity);
		this.lv.setOnItemSelectedListener(this.activity);

		this.intent = this.getIntent();

		// Leaving without pressing OK returns RESULT_CANCELED. The same intent object later
		// receives the updated extras.
		this.setResult(RESULT_CANCELED, intent);

		this.m_history_infiles = (ArrayList<AbstructDriveAccess.fileinfo>) this.intent
				.getSerializableExtra(this.getString(R.string.IKEY_HISTORY));
		this.m_files = (ArrayList<AbstructDriveAccess.fileinfo>) this.intent
				.getSerializableExtra(this.getString(R.string.IKEY_SELECT));
		this.driveItemID = this.intent.getLongExtra(this.getString(R.string.IKEY_INDEX), 0);


		// Needs driveItemID to resolve to a drive item, because SetScreen reads its icon and name.
		SetScreen();

		App.app.PurchasedCheck(new App.IPurchaseCallback(){
			@Override
			public void callback(int result) {
				if( result != 0 ){
					App.app.ShowAd(Activity_Join_files.this.activity,(ViewGroup)Activity_Join_files.this.findViewById(R.id.main));
				}
			}
		}, null);
	}

	private void SetScreen(){

		// Drive情報
		DriveItem drive = App.getItemFromID(this.driveItemID);
		this.iv_drive.setImageResource(DriveItem.get_icon(drive.getKeyType()));
		this.tv_drive.setText(drive.getName());

		// フォルダ名
		this.tv_foldername.setText(Common.FileInfoArrayToString(this.m_history_infiles));

		// The adapter's constructor attaches it to the list view, so each call shows the current
		// m_files.
		this.ap = new Adpter();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.bt_fileadd:
			new AlertDialog.Builder(this.activity).setItems(new String[]{
				this.getString(R.string.label_JoinFrom),
				this.getString(R.string.label_FromFJS),
			}
			, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					// Opens the multi-select picker with the current parts already selected. It
					// may also return a different drive and folder.
					case 0:
						Activity_Join_files.this.startActivityForResult(
							new Intent(Activity_Join_files.this.getApplicationContext(), Activity_FileSelecter.class)
								.putExtra(
									Activity_Join_files.this.activity.getString(R.string.IKEY_MODE),
									Activity_FileSelecter.MODE_MULTISELECT)
								.putExtra(
									Activity_Join_files.this.activity.getString(R.string.IKEY_INDEX)
									, Activity_Join_files.this.driveItemID)
								.putExtra(
										Activity_Join_files.this.activity.getString(R.string.IKEY_HISTORY)
										, Activity_Join_files.this.m_history_infiles)
								.putExtra(
									Activity_Join_files.this.activity.getString(R.string.IKEY_SELECT)
									, Activity_Join_files.this.m_files)
							, Activity_Join_files.this.INTENT_ID_ADDFILE);
						break;
					// The filter allows only names ending in .fjs. For example, "parts.fjs"
					// matches but "parts.fjs.bak" does not.
					case 1:
						// FromFJSファイル名選択
						Activity_Join_files.this.startActivityForResult(
							new Intent(Activity_Join_files.this.getApplicationContext(), Activity_FileSelecter.class)
							.putExtra(
								Activity_Join_files.this.activity.getString(R.string.IKEY_INDEX)
								, Activity_Join_files.this.driveItemID)
							.putExtra(
									Activity_Join_files.this.activity.getString(R.string.IKEY_HISTORY)
									, Activity_Join_files.this.m_history_infiles)
							.putExtra(
									Activity_Join_files.this.activity.getString(R.string.IKEY_TITLE)
									,Activity_Join_files.this.getString(R.string.label_FromFJS)
								)
							.putExtra(
								Activity_Join_files.this.activity.getString(R.string.IKEY_FILTER)
								,".*\\.fjs$")
							, Activity_Join_files.this.INTENT_ID_FROMFJS);
						break;
					default:
						break;
					}
				}
			}
			).show();
			break;
		// Only the selected row shows its panel, so the item in selected is the one that is
		// deleted.
		case R.id.bt_delete:
			Common.ConfirmMessage(
					this.activity
					, this.getString(R.string.confirm_filedelete, this.selected.name)
					, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Activity_Join_files.this.ap.remove(Activity_Join_files.this.selected);
							return;
						}
					});
			break;
		case R.id.bt_up:
		case R.id.bt_down:
			// The target position is computed before the removal. Example: [a,b,c,d] with c at 2
			// moved down gives pos 3, removing c gives [a,b,d] and inserting at 3 gives [a,b,d,c].
			// setItem disables up on the first row and down on the last, which keeps pos in range.
			int pos = this.ap.getPosition(this.selected) + ( v.getId() == R.id.bt_up ? -1 : 1);

			// The adapter was built over m_files, so remove and insert reorder the same list that
			// OK returns.
			this.ap.remove(this.selected);
			this.ap.insert(this.selected, pos);
			break;
		case R.id.bt_ok:
			this.intent.putExtra(
					this.getString(R.string.IKEY_HISTORY)
					, this.m_history_infiles);
			this.intent.putExtra(
					this.getString(R.string.IKEY_SELECT),
					this.m_files);
			this.intent.putExtra(
					this.getString(R.string.IKEY_INDEX),
					this.driveItemID);
			// An output name is sent only when the list came from a .fjs file.
			if(this.m_outfile != null){
				this.intent.putExtra(
						this.getString(R.string.IKEY_OUTFILE)
						, this.m_outfile);
			}
			this.setResult(RESULT_OK, this.intent);
			this.finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case INTENT_ID_ADDFILE:
				// ファイル追加
				this.m_files = (ArrayList<fileinfo>) data.getSerializableExtra(this.getString(R.string.IKEY_SELECT));
				this.m_history_infiles = (ArrayList<fileinfo>) data.getSerializableExtra(this.getString(R.string.IKEY_HISTORY));
				this.driveItemID = data.getLongExtra(this.getString(R.string.IKEY_INDEX),0);
				this.m_outfile = null;
				this.SetScreen();
				break;
			case INTENT_ID_FROMFJS:
				// ファイルから取得
				new MyAsyncTask(this){
					ByteArrayOutputStream st_fjs = new ByteArrayOutputStream();
					String ErrMsg = null;
					String TruncatedFiles = "";
					@Override
					protected Integer doInBackground(Integer... params) {

						AbstructDriveAccess drv = null;
						try{

							// The last history entry is the folder that holds the .fjs file, and
							// the parts are searched for there.
							final ArrayList<fileinfo> history = (ArrayList<fileinfo>) data.getSerializableExtra(
									Activity_Join_files.this.getString(R.string.IKEY_HISTORY));
							// Driveアクセスクラス生成
							DriveItem di = App.getItemFromID(data.getLongExtra(
									Activity_Join_files.this.getString(R.string.IKEY_INDEX),0));
							// The session is opened and authenticated before any access. The
							// finally block ends it on every path once drv is set.
							drv = di.getDrv(Activity_Join_files.this.activity);
							drv.startSession(Activity_Join_files.this.activity);
							drv.Auth(di.getKey());

							// FJSファイルダウンロード
							if( !drv.getFile(
									(fileinfo) data.getSerializableExtra(
											Activity_Join_files.this.getString(R.string.IKEY_FILEINFO))
									,new GtHttp.IGetCallback(){
										@Override
										public void onGetdata(final byte[] data,final long size,final long contentlength) throws Exception{
											// Downloaded chunks are appended in the order they
											// arrive and decoded once the whole file is read.
											st_fjs.write(data, 0, (int) size);
										}
									}
									) ){
								return 0;
							}

							// FJSファイルJSONをオブジェクト化
							FJS_File fjs = FJS_File.BuldFromJson(st_fjs.toString("UTF-8"));

							// フォルダ情報取得
							ArrayList<fileinfo> listfiles = drv.getFileList(history.get(history.size() -1),null);
							ArrayList<fileinfo> files = new ArrayList<fileinfo>();
							// 存在チェック
							for(FJS_File.FJS_Detail fjs_d:fjs.details){
								// Each name in the .fjs is matched against the first listing entry
								// with an equal name, so the parts keep the .fjs order. Example:
								// the .fjs lists a.001, a.002 and a.003 and the folder holds a.001
								// and a.003, giving files [a.001, a.003] and TruncatedFiles
								// "\na.002".
								boolean isFind = false;
								for (fileinfo file : listfiles) { // 分割ファイルがそろっているか確認
									if (file.name.equals(fjs_d.name)) {
										isFind = true;
										files.add(file);
										break;
									}
								}
								if(! isFind ){
									TruncatedFiles += "\n" + fjs_d.name;
								}
							}

							// If no part was found, the read is treated as a failure and the
							// current list is kept.
							if(files.size() == 0){
								return -1;
							}

							// 画面にセット
							Activity_Join_files.this.m_outfile = fjs.name;
							// The fields are assigned only after every check has passed, so a
							// failed read leaves the previous list, drive and folder in place.
							Activity_Join_files.this.m_files = files;
							Activity_Join_files.this.driveItemID = di.getID();
							Activity_Join_files.this.m_history_infiles = history;

						}catch(Exception e){
							// The exception message is appended to the error dialog text.
							this.ErrMsg = e.getMessage();
							return -1;
						}finally{
							if(drv != null){
								drv.endSession();
							}
						}
						return 0;
					}

					@Override
					protected void onPostExecute(Integer result) {
						super.onPostExecute(result);
						
						// -1 means a failure and shows an error. Otherwise any missing part names
						// are shown as a warning, and the screen is rebuilt from the new fields.
						if( result == -1 ){
							String msg = Activity_Join_files.this.getString(R.string.err_readfjs);
							if(this.ErrMsg != null) msg += "\n"+this.ErrMsg;
							Common.ErrorMessage(Activity_Join_files.this.activity,msg);
						}else{

							if( ! this.TruncatedFiles.equals("")){
								Common.AlertMessage(
									Activity_Join_files.this.activity,
									null,
									Activity_Join_files.this.getString(R.string.msg_FileTruncate,this.TruncatedFiles),
									null
								);
							}
						
							Activity_Join_files.this.SetScreen();
						}
					}
					
				}.execute();
				break;
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// ListViewのハンドラ
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		this.show_Panel((filelistview) v);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		this.show_Panel((filelistview) v);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		this.show_Panel(null);
	}

	/**
	 * Records the item of the clicked or selected row, or clears it for null, and redraws every
	 * row so that only that row shows its panel.
	 */
	private void show_Panel(filelistview v) {
		this.selected = (v == null) ? null : v.fi;
		this.ap.notifyDataSetChanged();
	}

	private class Adpter extends ArrayAdapter<fileinfo> {

		public Adpter() {
			// ArrayAdapter keeps m_files as its storage, so remove and insert change that list.
			// The resource id 0 is not used because getView is overridden.
			super(Activity_Join_files.this.activity, 0, Activity_Join_files.this.m_files);
			Activity_Join_files.this.lv.setAdapter(this);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// 指定された位置にあるアイテムのファイル情報を取得
			fileinfo item = this.getItem(position);
			// Recycled rows are rebound by setItem on every call, so they show the current item
			// and panel state.
			if (convertView == null) {
				convertView = Activity_Join_files.this.new filelistview();
			}
			filelistview v = (filelistview) convertView;

			v.setItem(item,position);

			return convertView;
		}

	}

	private class filelistview extends LinearLayout {
		public fileinfo fi = null;
		private TextView tx_filename;
		private LinearLayout frm_panel;
		private Button bt_delete;
		private Button bt_up;
		private Button bt_down;

		public filelistview() {
			super(Activity_Join_files.this.activity);
			this.setOrientation(VERTICAL);
			this.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));

			// With this row as the root, inflate adds the layout's children directly into the row.
			this.inflate(Activity_Join_files.this.activity, R.layout.view_join_files, this);

			this.tx_filename = (TextView) this.findViewById(R.id.tx_filename);

			this.frm_panel = (LinearLayout) this.findViewById(R.id.frm_panel);
			this.bt_delete = (Button) this.findViewById(R.id.bt_delete);
			this.bt_up = (Button) this.findViewById(R.id.bt_up);
			this.bt_down = (Button) this.findViewById(R.id.bt_down);

			// The buttons report to the activity's onClick, which acts on selected rather than on
			// this row.
			this.bt_delete.setOnClickListener(Activity_Join_files.this.activity);
			this.bt_up.setOnClickListener(Activity_Join_files.this.activity);
			this.bt_down.setOnClickListener(Activity_Join_files.this.activity);

		}

		private void setItem(fileinfo fi,int pos) {
			this.fi = fi;

			this.tx_filename.setText(fi.name);

			if (fi == Activity_Join_files.this.selected) {
				this.frm_panel.setVisibility(VISIBLE);

				// Up is enabled except on the first row, and down except on the last. For example,
				// with 3 items the row at pos 2 has down disabled.
				this.bt_up.setEnabled(pos > 0);
				this.bt_down.setEnabled(pos < Activity_Join_files.this.ap.getCount() - 1);
			} else {
				this.frm_panel.setVisibility(GONE);
			}

		}
	}
}
