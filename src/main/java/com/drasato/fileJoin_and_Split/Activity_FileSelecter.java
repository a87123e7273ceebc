/*
 * Lets the user browse a drive's folders and pick a file, a folder, several files or a save name,
 * then returns the choice through the launching intent. Two list panels inside a view flipper take
 * turns. Opening a folder lists it into the other panel on a background task and then slides to
 * it, while the back row lists the parent folder from the history. m_history holds the path from
 * the drive root to the shown folder, and m_drv and m_item are replaced only after a connection
 * and listing succeed. Mode bits from the intent decide which controls show and which entries are
 * listed.
 */
package com.drasato.fileJoin_and_Split;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.drasato.commonlib.MyAsyncTask;
import com.drasato.driveapi.AbstructDriveAccess;
import com.drasato.driveapi.AbstructDriveAccess.fileinfo;
import com.drasato.http.GtHttp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class Activity_FileSelecter extends Activity implements View.OnClickListener{
	/**
	 * Bit flags that are combined with OR and tested one by one by isMode; for example a mode of 6
	 * makes both isMode(MODE_FOLDERSELECT) and isMode(MODE_MULTISELECT) true.
	 */
	public static final int MODE_NOCHANGEDRIVE = 1;
	public static final int MODE_FOLDERSELECT	= 2;
	public static final int MODE_MULTISELECT	= 4;
	public static final int MODE_SAVEFILE		= 8;
	private int mode;
	private Button bt_change,bt_go;
	private TextView tv_drive;
	private TextView tv_foldername;
	private EditText et_filename;
	private ImageView iv_drive;
	private Intent intent;
	private ViewFlipper vf_list;
	
	
	/**
	 * Per-list state: base is the folder the panel currently lists, and null means the panel must
	 * be listed again before it is shown.
	 */
	private class Panelinfo{
		ListView lv=null;
		Adpter adapter=null;
		AbstructDriveAccess.fileinfo base=null;
	}
	/**
	 * Two panels, so the next panel and the previous panel are always the same other panel.
	 */
	private Panelinfo pis[]={new Panelinfo(),new Panelinfo()};
	/**
	 * Stays null outside multi-select mode; setFiles creates it on the first listing, and each
	 * row's checkbox adds or removes entries.
	 */
	private ArrayList<fileinfo> m_select=null;
	protected DriveItem m_item;
	private AbstructDriveAccess		m_drv;
	/**
	 * Path from the root to the shown folder, where the last entry is the current folder; it is
	 * returned in the result so a later launch can reopen the same folder.
	 */
	private ArrayList<fileinfo>	m_history;
	private final Activity_FileSelecter activity=this;
	private String filter=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fileselector);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		iv_drive	= (ImageView)findViewById(R.id.img_drive);
		tv_drive	= (TextView)findViewById(R.id.lv_name);
		tv_foldername=(TextView)findViewById(R.id.tv_name);
		et_filename	= (EditText)findViewById(R.id.et_filename);
		vf_list		= (ViewFlipper)findViewById(R.id.vf_list);
		bt_change	= (Button)findViewById(R.id.bt_change);
		bt_go		= (Button)findViewById(R.id.bt_select);
		bt_change.setOnClickListener(this);
		bt_go.setOnClickListener(this);
		pis[0].lv	= (ListView)findViewById(R.id.lv1);
		pis[1].lv	= (ListView)findViewById(R.id.lv2);
		pis[0].lv.setOnItemClickListener(onItemClick);
		pis[1].lv.setOnItemClickListener(onItemClick);
		intent=getIntent();
		mode	= intent.getIntExtra(getString(R.string.IKEY_MODE), 0);
		filter	= intent.getStringExtra(getString(R.string.IKEY_FILTER));
		String title=intent.getStringExtra(getString(R.string.IKEY_TITLE));
		// Every exit counts as cancelled unless a selection path replaces this with RESULT_OK.
		setResult(RESULT_CANCELED);
		m_history	= (ArrayList<fileinfo>)intent.getSerializableExtra(getString(R.string.IKEY_HISTORY));
		if( m_history==null ){
			m_history	= new ArrayList<fileinfo>();
		}
		boolean is_bt_go=false;
		boolean is_et_file=false;
		// The drive change button is removed from the layout, not just hidden.
		if( isMode(MODE_NOCHANGEDRIVE) ){
			((ViewGroup)bt_change.getParent()).removeView(bt_change);
		}
		if( isMode(MODE_FOLDERSELECT) ){
			is_bt_go=true;
			if( title==null ){
				title=getString(R.string.label_folderselect);
			}
		}
		if( isMode(MODE_MULTISELECT) ){
			is_bt_go=true;
			bt_go.setText(R.string.label_selectthisfiles);
		}
		if( isMode(MODE_SAVEFILE) ){
			is_bt_go=true;is_et_file=true;
			bt_go.setText(R.string.label_savethisfile);
			String filename=intent.getStringExtra(getString(R.string.IKEY_OUTFILE));
			if( filename!=null ){
				et_filename.setText(filename);
			}
		}
		bt_go.setVisibility(is_bt_go?View.VISIBLE:View.GONE);
		et_filename.setVisibility(is_et_file?View.VISIBLE:View.GONE);
		setTitle(title);
		// Connects to the drive whose id came in the intent, keeping the passed history so the
		// last folder reopens; when it fails the task cancels, and the onCancelled override closes
		// the activity.
		new ThreadIF(App.getItemFromID(intent.getLongExtra(getString(R.string.IKEY_INDEX), 0))){
			@Override
			protected Integer doInBackground(Integer... params) {
				if( !connectDrive(false) ){
					cancel(true);
				}
				return 0;
			}
			@Override
			protected void onCancelled() {
				finish();
			}
		}.execute();
		App.app.PurchasedCheck(new App.IPurchaseCallback() {
			@Override
			public void callback(int status) {
				// An ad is shown for any nonzero purchase status.
				if( status!=0 ){
					App.app.ShowAd(activity, (ViewGroup)findViewById(R.id.main));
				}
			}
		},null);
	}
	@Override
	protected void onDestroy() {
		// m_drv is set only by a connectDrive call that succeeded, so it may still be null here.
		if( m_drv!=null ){
			m_drv.endSession();
		}
		super.onDestroy();
	}
	private boolean isMode(int m){ return (mode&m)!=0; }

	/**
	 * Returns -1 when the flipper's current view is neither list, and callers index pis with the
	 * result without checking.
	 */
	private int getCurrentPanelNo(){
		ListView curlv=(ListView)vf_list.getCurrentView();
		for( int i=0;i<pis.length;i++ ){
			if( pis[i].lv==curlv ){
				return i;
			}
		}
		return -1;
	}
	/**
	 * From panel 0 this returns pis[1], and from panel 1 it wraps to pis[0].
	 */
	private Panelinfo getNextPanel(){
		int i=getCurrentPanelNo();
		return i==(pis.length-1)?pis[0]:pis[i+1];
	}
	private Panelinfo getPrevPanel(){
		int i=getCurrentPanelNo();
		return i==0?pis[pis.length-1]:pis[i-1];
	}
	private void setFolderName(){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				tv_foldername.setText(Common.FileInfoArrayToString(m_history));
			}
		});
	}
	@Override
	public void onClick(View v) {
		if( v==bt_change ){
			DriveSelectDialog.showItems(activity, new DriveSelectDialog.onSelectItem<DriveItem>() {
				@Override
				public void onSelect(DriveItem item) {
					// Switching drives clears the history and lists the new drive's root.
					new ThreadIF(item){
						@Override
						protected Integer doInBackground(Integer... params) {
							connectDrive(true);
							return 0;
						}
					}.execute();
				}
			});
		}
		else if( v==bt_go && m_item!=null ){
			if( isMode(MODE_SAVEFILE) ){
				final String filename=et_filename.getText().toString().trim();
				if( filename.length()==0 ){
					Common.ErrorMessage(activity, getString(R.string.err_nofilename));
				}
				else{
					DialogInterface.OnClickListener onOK=new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
										// The result file is built from the trimmed name and the
										// id of the shown folder's base, while IKEY_OUTFILE
										// carries the untrimmed text.
										fileinfo fi=new fileinfo(fileinfo.TYPE_FILE,filename,null,
												pis[getCurrentPanelNo()].base.id);
										intent.putExtra(getString(R.string.IKEY_INDEX), m_item.getID());
										intent.putExtra(getString(R.string.IKEY_FILEINFO), fi);
										intent.putExtra(getString(R.string.IKEY_OUTFILE), et_filename.getText().toString());
										intent.putExtra(getString(R.string.IKEY_HISTORY),m_history );
										setResult(RESULT_OK,intent);
										finish();
						}
					};
					// Ask for confirmation when a file with the same name already exists
					for( fileinfo fi:pis[getCurrentPanelNo()].adapter.items ){
						// A case-sensitive name match against the shown listing; the null back row
						// is skipped.
						if( fi!=null && fi.name.equals(filename) ){
							Common.ConfirmMessage(activity, getString(R.string.confirm_save),onOK);
							return;
						}
					}
					// No matching name, so it saves at once without a dialog.
					onOK.onClick(null, 0);
				}
			}
			else{
				if( isMode(MODE_MULTISELECT) ){
					// m_select is only created by setFiles in multi-select mode; m_item is set
					// after it, so the button does nothing until the first listing has loaded.
					if( m_select.isEmpty() ){
						Common.ErrorMessage(activity, getString(R.string.err_filenotselect));
						return;
					}
					intent.putExtra(getString(R.string.IKEY_SELECT), m_select);
				}
				intent.putExtra(getString(R.string.IKEY_INDEX), m_item.getID());
				// In these modes the result is the shown folder itself, not any clicked entry.
				intent.putExtra(getString(R.string.IKEY_FILEINFO), pis[getCurrentPanelNo()].base);
				intent.putExtra(getString(R.string.IKEY_FILEPATH), tv_foldername.getText());
				intent.putExtra(getString(R.string.IKEY_HISTORY),m_history );
				setResult(RESULT_OK,intent);
				finish();
			}
		}
	}
	private AdapterView.OnItemClickListener onItemClick=new AdapterView.OnItemClickListener() {
		// In save mode a file click only copies its name; in the other modes, multi-select
		// included, it returns that single file at once.
		private void onClickFile(filelistview v){
			if( isMode(MODE_SAVEFILE) ){
				et_filename.setText(v.item.name);
			}else{
				intent.putExtra(getString(R.string.IKEY_INDEX), m_item.getID());
				intent.putExtra(getString(R.string.IKEY_FILEINFO), v.item);
				intent.putExtra(getString(R.string.IKEY_FILEPATH), tv_foldername.getText());
				intent.putExtra(getString(R.string.IKEY_HISTORY),m_history );
				setResult(RESULT_OK,intent);
				finish();
			}
		}
		private void onClickFolder(final filelistview v){
			// Ignores clicks coming from a list that is not the one currently shown in the
			// flipper.
			if( pis[getCurrentPanelNo()].lv!=v.getParent() ){
				return;
			}
			final fileinfo fi;
			final Panelinfo pi;
			if( v.item!=null ){
				fi=v.item;
				pi=getNextPanel();
			}
			else{
				// The back row targets the second-to-last history entry, so with history [root, A,
				// B] it lists A into the previous panel.
				fi=m_history.get(m_history.size()-2);
				pi=getPrevPanel();
			}
			// When the target panel already lists this folder, it slides without fetching again.
			if( pi.base==null || !pi.base.id.equals(fi.id) ){
				new ThreadIF(m_item){
					@Override
					protected Integer doInBackground(Integer... params) {
						try {
							if( setFiles(pi,fi,m_drv) ){
								return 0;
							}
						} catch (GtHttp.gtException e) {
							Common.ConnectErrorMessage(activity, e.getMessage());
						}
						return -1;
					}
					@Override
					protected void onPostExecute(Integer result) {
						if( result==0 ){
							if( v.item!=null ){
								SlideFowerd();
							}
							else{
								// Going back drops the current folder and its parent, and the
								// parent is then added again below: [root, A, B] becomes [root],
								// then [root, A].
								m_history.remove(m_history.size()-1);
								m_history.remove(m_history.size()-1);
								SlideBack();
							}
							// Going forward appends the opened folder, so [root, A] becomes [root,
							// A, B].
							m_history.add(fi);
							setFolderName();
						}
						super.onPostExecute(result);
					}
				}.execute();
			}
			else{
				// The cached panel is not listed again, so the selection is cleared here as a
				// listing would, and the panel's checkmarks are redrawn.
				if( m_select!=null ){
					m_select.clear();
					pi.adapter.notifyDataSetChanged();
				}
				if( v.item!=null ){
					SlideFowerd();
				}
				else{
					m_history.remove(m_history.size()-1);
					m_history.remove(m_history.size()-1);
					SlideBack();
				}
				m_history.add(fi);
				setFolderName();
			}
		}
		private void SlideFowerd(){
			vf_list.setInAnimation(AnimationUtils.loadAnimation(activity,R.anim.slide_in_right));
			vf_list.setOutAnimation(AnimationUtils.loadAnimation(activity,R.anim.slide_out_left));
			vf_list.showNext();
		}
		private void SlideBack(){
			vf_list.setInAnimation(AnimationUtils.loadAnimation(activity,
					android.R.anim.slide_in_left));
			vf_list.setOutAnimation(AnimationUtils.loadAnimation(activity,
					android.R.anim.slide_out_right));
			vf_list.showPrevious();
		}
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			filelistview v=(filelistview)view;
			// A folder and the null item, the back row, both navigate; anything else counts as a
			// file.
			if( v.item!=null && v.item.type!=fileinfo.TYPE_FOLDER ){
				onClickFile(v);
			}
			else{
				onClickFolder(v);
			}
		}
	};
	/**
	 * Keeps the list it was built from in items so the save check can scan names; the list can
	 * start with the null back row.
	 */
	private class Adpter extends ArrayAdapter<fileinfo>{
		public List<fileinfo> items;
		public Adpter(List<fileinfo> objects) {
			super(activity, 0, objects);
			items=objects;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			fileinfo item=getItem(position);
			// Rows are reused by the list, and setItem rebinds a reused row to the new position's
			// entry.
			if( convertView==null ){
				convertView=new filelistview();
			}
			filelistview v=(filelistview)convertView;
			v.setItem(item);
			return convertView;
		}
	}
	private abstract class ThreadIF extends MyAsyncTask{
		private DriveItem item;
		ThreadIF(DriveItem item){
			super(activity);
			this.item=item;
		}
		// 前提：フォルダが選択されている。
		protected boolean setFiles(final Panelinfo pi,AbstructDriveAccess.fileinfo f,AbstructDriveAccess drv) throws GtHttp.gtException{
			// Runs on the background task: it fetches the listing through the filter callback,
			// sorts it, rebuilds the selection, prepends the back row, then stores base and
			// adapter and attaches the adapter on the UI thread; it returns false when the listing
			// is null.
			ArrayList<fileinfo> files=drv.getFileList(f,new AbstructDriveAccess.IFileListCallback() {
				@Override
				public boolean checkFile(fileinfo f) {
					// Folder-select mode lists only non-file entries, and the filter is a regular
					// expression searched anywhere in the name of files only, so folders always
					// pass.
					if( isMode(MODE_FOLDERSELECT) && f.type==fileinfo.TYPE_FILE ){
						return false;
					}
					if( filter!=null && f.type==fileinfo.TYPE_FILE ){
						if( !Pattern.compile(filter).matcher(f.name).find() ){
							return false;
						}
					}
					return true;
				}
			});
			if( files!=null ){
				Collections.sort(files, new Comparator<fileinfo>() {
					@Override
					public int compare(fileinfo lhs, fileinfo rhs) {
						// Entries with the larger type value come first, and entries with equal
						// types are ordered by name ignoring case.
						return lhs.type>rhs.type ? -1 :
												   lhs.type<rhs.type  ? 1 : lhs.name.compareToIgnoreCase(rhs.name);
					}
				});
				// In multi-select mode each new listing clears the selection; the first one
				// instead seeds it from the intent's IKEY_SELECT by matching ids and adding the
				// listed objects, so ids that are not in this folder are dropped.
				if( isMode(MODE_MULTISELECT) ){
					if( m_select!=null ){
						m_select.clear();
					}
					else
					{
						m_select=new ArrayList<fileinfo>();
						ArrayList<fileinfo> get_select=(ArrayList<fileinfo>)intent.getSerializableExtra(getString(R.string.IKEY_SELECT));
						if( get_select!=null ){
							for( fileinfo fi1:get_select ){
								for( fileinfo fi2:files ){
									if( fi1.id.equals(fi2.id) ){
										m_select.add(fi2);
										break;
									}
								}
							}
						}
					}
				}
				// A null entry at the top becomes the "...." back row, added only when the folder
				// has a parent.
				if( f.parent!=null ){
					files.add(0, null);
				}
				pi.base=f;
				pi.adapter=new Adpter(files);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pi.lv.setAdapter(pi.adapter);
					}
				});
				return true;
			}
			return false;
		}
		/**
		 * Authenticates, starts a session, reads drive info and lists the last history folder or
		 * the root into the current panel. Each failure ends the new session and returns false,
		 * and only success ends the old session and replaces m_drv and m_item, so a failed switch
		 * leaves the previous drive in place.
		 */
		protected boolean connectDrive(boolean isClearHistory){
			AbstructDriveAccess drv=null;
			try {
				drv=item.getDrv(activity);
				if( drv.Auth(item.getKey())==null ){
					return false;
				}
				drv.startSession(activity);
				AbstructDriveAccess.driveinfo drvinfo=drv.getDriveInfo();
				if( drvinfo==null ){
					drv.endSession();
					return false;
				}
				Panelinfo currentPanel=pis[getCurrentPanelNo()];
				int size=m_history.size();
				// For example, with isClearHistory false and history [root, A] it lists A; with an
				// empty history, or when clearing, it lists the root.
				fileinfo fi=(!isClearHistory && size!=0)?m_history.get(size-1):drvinfo.rootfolder;
				if( !setFiles(currentPanel,fi,drv) ){
					drv.endSession();
					return false;
				}
				// The other panel's listing is cleared so it is fetched again before use.
				for( Panelinfo pi:pis ){
					if( pi!=currentPanel ){
						pi.base=null;
					}
				}
				if( isClearHistory ){
					m_history.clear();
				}
				// The root goes into the history only when it was cleared or empty; otherwise the
				// passed history is kept as it is.
				if( isClearHistory || size==0 ){
					m_history.add(drvinfo.rootfolder);
				}
				setFolderName();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tv_drive.setText(item.getName());
						iv_drive.setImageResource(DriveItem.get_icon(item.getKeyType()));
					}
				});
			} catch (GtHttp.gtException e) {
				drv.endSession();
				Common.ConnectErrorMessage(activity, e.getMessage());
				return false;
			}
			if( m_drv!=null ){
				m_drv.endSession();
			}
			m_drv=drv;
			m_item=item;
			return true;
		}
	}
	/**
	 * One list row showing an icon, a name and a checkbox; the checkbox appears only for
	 * non-folder entries in multi-select mode and edits m_select directly.
	 */
	private class filelistview extends LinearLayout implements CompoundButton.OnCheckedChangeListener{
		private fileinfo	item;
		private ImageView iv_file;
		private TextView tx_name;
		private CheckBox ck_select;
		public filelistview(){
			super(activity);
			setOrientation(VERTICAL);
			setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			inflate(activity,R.layout.view_folderselector,this);
			tx_name	= (TextView)findViewById(R.id.lv_name);
			iv_file	= (ImageView)findViewById(R.id.iv_file);
			ck_select=(CheckBox)findViewById(R.id.ck_select);
		}
		private void  setItem(fileinfo f){
			item		= f;
			if( f==null ){
				tx_name.setText("....");
				iv_file.setImageResource(R.drawable.back);
			}
			else{
				// Types other than file and folder keep -1 as their icon resource.
				int icn=-1;
				switch( f.type ){
				case fileinfo.TYPE_FILE:		icn=R.drawable.file;	break;
				case fileinfo.TYPE_FOLDER:	icn=R.drawable.folder;	break;
				}
				tx_name.setText(f.name);
				iv_file.setImageResource(icn);
			}
			if( f==null || !isMode(MODE_MULTISELECT) || f.type==fileinfo.TYPE_FOLDER ){
				ck_select.setVisibility(View.GONE);
			}else{
				ck_select.setVisibility(View.VISIBLE);
				// The listener is attached before setChecked, and item already points at the new
				// entry, so the callback this fires only adds an entry already present or removes
				// one that is absent, leaving the selection unchanged.
				ck_select.setOnCheckedChangeListener(this);
				ck_select.setChecked(m_select.indexOf(f)!=-1);
			}
		}
		@Override
		public void onCheckedChanged(CompoundButton v, boolean isChecked) {
			if( v==ck_select ){
				if( isChecked ){
					// The indexOf guard stops duplicates when rebinding a row checks its box
					// again.
					if( m_select.indexOf(item)==-1 ){
						m_select.add(item);
					}
				}
				else{
					m_select.remove(item);
				}
			}
		}
	}

}
