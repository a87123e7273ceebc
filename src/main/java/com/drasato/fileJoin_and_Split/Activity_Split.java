/*
 * Gathers a split job (input file, output drive and folder, part count or part size, and options)
 * into one SplitInfo, then saves it and hands its row id to Service_Process. The input and folder
 * buttons launch Activity_FileSelecter, and onActivityResult copies the returned file info, path
 * and browsing history back. The size button opens a View_Size dialog whose OK handler writes
 * split_type and split_value and builds the part list with SetSplitPlan. The go button gets its
 * listener only once both isSetSize and isSetOutFolder are true, whichever is set last, and
 * picking a new input file clears isSetSize. SplitInfoBox renders a two-row summary of part counts
 * and sizes, both on the main screen and inside the dialog.
 */
package com.drasato.fileJoin_and_Split;

import static com.drasato.fileJoin_and_Split.Common.getFileNamePreffix;
import static com.drasato.fileJoin_and_Split.Common.getFileSizeString;
import static com.drasato.fileJoin_and_Split.Common.getKeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.drasato.commonlib.MyAsyncTask;
import com.drasato.driveapi.AbstructDriveAccess.fileinfo;
import com.drasato.fileJoin_and_Split.Structures.BaseInfo;
import com.drasato.fileJoin_and_Split.Structures.SplitInfo;

import java.util.ArrayList;

public class Activity_Split extends Activity
{
	//-----------------------------------
	//メンバ定数の定義
    private final int INTENT_ID_INFILE = 0;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to tell the
     * input-file pick from the folder pick.
     */
    private final int INTENT_ID_OUTFOLDER = 1;
    private final Activity_Split activity = this;
	
	//-----------------------------------
	//メンバ変数の定義
    private LinearLayout bt_infile;
    private TextView tx_infile;
    private TextView tx_filesize;
    private LinearLayout bt_outfolder;
    private ImageView iv_outdrive;
    private TextView tx_outdrive;
    private TextView tx_outfolder;
    private LinearLayout bt_size;
    private LinearLayout bt_option;
    private TextView tx_option;
    private LinearLayout bt_go;
    private SplitInfo spinfo;
    /**
     * Both flags must be true before bt_go gets onClick_go; each handler that sets one of them
     * checks the other.
     */
    private boolean isSetSize = false;
    private boolean isSetOutFolder = false;
    private SplitInfoBox sb_info;
    /**
     * Browsing histories for the file picker and the folder picker, kept apart; each is passed to
     * the next pick and replaced by the list the picker returns.
     */
    private ArrayList<fileinfo> m_history_infile = new ArrayList<fileinfo>();
    private ArrayList<fileinfo> m_history_outfolder = new ArrayList<fileinfo>();
    
	
	//-----------------------------------
	//イベントリスナーの定義
    private View.OnClickListener onClick_go = new View.OnClickListener()
    {
		public void onClick(final View v)
		{
			new MyAsyncTask(activity)
			{
				long id;
				
				@Override
				protected Integer doInBackground(Integer... params)
				{
					// Every detail, including the .fjs entry at index 0, gets the same status as
					// the job before the row is inserted off the UI thread.
					spinfo.status = 200;
					for(BaseInfo.DetailInfo d:spinfo.details) d.status = 200;
					// insertTable returns the row id, which both the service and the detail screen
					// receive to find this job.
					id = spinfo.insertTable();
					
					Intent intent = new Intent(activity, Service_Process.class);
			    	intent.putExtra(getString(R.string.IKEY_ID), id);
			    	intent.putExtra(getString(R.string.IKEY_TYPE), Service_Process.TYPE_SPLIT);
					startService(intent);
					
					return 0;
				}
				
				@Override
				protected void onPostExecute(Integer result)
				{
					// Runs on the UI thread after the insert and the service start, opening the
					// detail screen for the same id.
					Intent intent = new Intent(activity, Activity_ProcessDetail.class);
					intent.putExtra(getString(R.string.IKEY_TYPE), Service_Process.TYPE_SPLIT);
					intent.putExtra(getString(R.string.IKEY_ID), id);
			    	activity.startActivity(intent);
			    	activity.finish();
			    	
					super.onPostExecute(0);
				}
			}.execute();
	    }};
    
    private View.OnClickListener onClick_bt_infile = new View.OnClickListener()
    {
		public void onClick(View v)
		{
			// The input is picked with MODE_NOCHANGEDRIVE, and the result comes back to
			// onActivityResult under INTENT_ID_INFILE.
			activity.startActivityForResult(
					new Intent(getApplicationContext(), Activity_FileSelecter.class)
		    			.putExtra(getString(R.string.IKEY_MODE), Activity_FileSelecter.MODE_NOCHANGEDRIVE)
						.putExtra(getString(R.string.IKEY_HISTORY), m_history_infile)
		    			.putExtra(getString(R.string.IKEY_TITLE), getString(R.string.label_splitName)),
		    			INTENT_ID_INFILE);
	    }};
    
    private View.OnClickListener onClick_bt_outfolder = new View.OnClickListener()
    {
		public void onClick(View v)
		{
	    	// Sends the current driveItemID, which stays 0 as set in onCreate until a folder has
	    	// been picked.
	    	startActivityForResult(
	    			new Intent(getApplicationContext(), Activity_FileSelecter.class)
						.putExtra(getString(R.string.IKEY_MODE), Activity_FileSelecter.MODE_FOLDERSELECT)
		    			.putExtra(getString(R.string.IKEY_INDEX), spinfo.driveItemID)
		    			.putExtra(getString(R.string.IKEY_HISTORY), m_history_outfolder),
	    			INTENT_ID_OUTFOLDER);
	    }};
	    
	private View.OnClickListener onClick_bt_size = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The dialog's whole content is a View_Size, which keeps the dialog so its OK and
			// Cancel buttons can close it.
			Dialog dlg = new Dialog(activity);
			dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dlg.setContentView(new View_Size(dlg));
			dlg.show();
	    }};
    
	private View.OnClickListener onClick_bt_option = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The Runnable is handed to ShowOption to refresh the option summary from spinfo.
			BaseInfo.ShowOption(activity, spinfo, new Runnable()
			{
				public void run()
				{
					tx_option.setText(spinfo.GetOptionText(activity));
				}
			});
	    }};
	
	//-----------------------------------
	//メンバメソッドの定義
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_split);
    	
    	bt_infile = (LinearLayout)findViewById(R.id.bt_infile);
    	bt_infile.setOnClickListener(onClick_bt_infile);
    	tx_infile = (TextView)findViewById(R.id.tx_filename);
    	tx_filesize = (TextView)findViewById(R.id.tx_filesize);
    	
        bt_outfolder = (LinearLayout)findViewById(R.id.bt_outfolder);
        bt_outfolder.setOnClickListener(onClick_bt_outfolder);
    	iv_outdrive = (ImageView)findViewById(R.id.img_drive);
    	tx_outdrive = (TextView)findViewById(R.id.tx_drivename);
    	tx_outfolder = (TextView)findViewById(R.id.tx_foldername);
    	
        bt_size = (LinearLayout)findViewById(R.id.bt_size);
        bt_option = (LinearLayout)findViewById(R.id.bt_option);
        bt_option.setOnClickListener(onClick_bt_option);
        bt_go = (LinearLayout)findViewById(R.id.bt_go);
        
    	tx_option = (TextView)findViewById(R.id.tx_option);
    	
    	// bt_size stays disabled and without a listener until an input file is picked; bt_go stays
    	// so until both the size and the folder are set.
    	bt_size.setEnabled(false);
    	bt_go.setEnabled(false);

    	sb_info = new SplitInfoBox(
 		   (TextView)findViewById(R.id.tv_info_count1),
 		   (TextView)findViewById(R.id.tv_info_count2),
 		   (TextView)findViewById(R.id.tv_info_size1),
 		   (TextView)findViewById(R.id.tv_info_size2));
    	
    	spinfo = new SplitInfo();
    	// 0 is the drive id sent to the folder picker before any folder is chosen.
    	spinfo.driveItemID = 0;
    	tx_option.setText(spinfo.GetOptionText(activity));
    	
        App.app.PurchasedCheck(new App.IPurchaseCallback()
        {
			public void callback(int status)
			{
	        	// A nonzero status from PurchasedCheck shows an ad inside the main layout.
	        	if(status != 0)
	        		App.app.ShowAd(activity, (ViewGroup)findViewById(R.id.main));
			}
        }, null);
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Canceled picks leave spinfo and the screen unchanged.
    	if (resultCode == RESULT_OK)
    	{
    		switch(requestCode)
    		{
    		case INTENT_ID_INFILE:
    			// The returned path is stored in outfolderName and joined with the file name for
    			// display; a later folder pick overwrites that field.
    			spinfo.infile = (fileinfo)data.getSerializableExtra(getString(R.string.IKEY_FILEINFO));
    			spinfo.outfolderName = data.getStringExtra(getString(R.string.IKEY_FILEPATH));
    	    	m_history_infile = (ArrayList<fileinfo>)data.getSerializableExtra(getString(R.string.IKEY_HISTORY));
    	    	
    			tx_infile.setText(spinfo.outfolderName + "/" + spinfo.infile.name);
    			tx_filesize.setText(getFileSizeString(spinfo.infile.size));
    			
    			SetEnable_bt(bt_size, true);
    			bt_size.setOnClickListener(onClick_bt_size);
    			// The parts were planned for the previous file, so the size must be set again.
    			isSetSize = false;
    			SetEnable_bt(bt_go, false);
    			bt_go.setOnClickListener(null);
    	    	break;
    			
    		case INTENT_ID_OUTFOLDER:
    			spinfo.driveItemID = data.getLongExtra(getString(R.string.IKEY_INDEX), -1);
    			spinfo.outfolder = (fileinfo)data.getSerializableExtra(getString(R.string.IKEY_FILEINFO));
    			spinfo.outfolderName = data.getStringExtra(getString(R.string.IKEY_FILEPATH));
    	    	m_history_outfolder = (ArrayList<fileinfo>)data.getSerializableExtra(getString(R.string.IKEY_HISTORY));
    			
    	    	// The drive's icon and name come from the DriveItem found under the returned id.
    	    	DriveItem driveitem = App.getItemFromID(spinfo.driveItemID);
    	    	iv_outdrive.setImageResource(DriveItem.get_icon(driveitem.getKeyType()));
    	    	tx_outdrive.setText(driveitem.getName());
    	    	tx_outfolder.setText(spinfo.outfolderName);
    	    	
    	    	isSetOutFolder = true;
    	    	// If the size dialog was confirmed first, this pick is the second condition and
    	    	// arms the go button now.
    	    	if(isSetSize)
    	    	{
    	    		SetEnable_bt(bt_go, true);
    	    		bt_go.setOnClickListener(onClick_go);
    	    	}
    	    	
    	    	break;
    		}
    		super.onActivityResult(requestCode, resultCode, data);
    	}
	}
    
    private void SetEnable_bt(LinearLayout bt, boolean enabled)
    {
    	bt.setEnabled(enabled);
    	// Only direct children are toggled; views nested deeper keep their own state.
    	for(int i=0;i<bt.getChildCount();i++) bt.getChildAt(i).setEnabled(enabled);
    }
    
	//-----------------------------------
	//内部クラスの定義
    private class View_Size extends LinearLayout
    {
    	private Dialog dlg;
        private Button bt_ok;
        private Button bt_cancel;
        private RadioGroup rb_select;
        private RadioButton rb_select1;
        private RadioButton rb_select2;
        private Button bt_up;
        private Button bt_down;
        private EditText et_numsplit;
        /**
         * Shadows the activity's sb_info: this box lives in the dialog, while onClick_ok updates
         * the main screen's box through activity.sb_info.
         */
        private SplitInfoBox sb_info;
        private Spinner sp_auto;
        private View_filesize vw_filesize;
        
        private AdapterView.OnItemSelectedListener onItemSelected_auto = new AdapterView.OnItemSelectedListener()
        {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Position 0 is the no-preset entry, which the text watchers select after a manual
				// edit, so selecting it must not change the size.
				if(position != 0)
				{
					int[] sizes = getResources().getIntArray(R.array.defined_splitsize);
					// isCancel is raised before setSize so the size watcher skips the text change
					// this causes; the count and the info box are then updated directly.
					onTextChange_et_numsize.isCancel = true;
					vw_filesize.setSize(sizes[position]);
					onTextChange_et_numsize.setCountFromSize();
					onTextChange_et_numsize.setInfoSize();
				}
			}
			public void onNothingSelected(AdapterView<?> arg0){}
        	
        };
        
    	/**
    	 * Keeps the part size in step with a typed part count; before writing into the other
    	 * field, each watcher raises the other's isCancel so one edit does not bounce back and
    	 * forth.
    	 */
    	private class cls_onTextChange_et_numsplit implements TextWatcher
		{
			public boolean isCancel = false;
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void afterTextChanged(Editable s)
			{
				// One change is skipped per raised flag, and that change clears the flag.
				if(isCancel) isCancel = false;
				else
				{
					SetSizeFromCount();
					setInfoSize();
					// A manual edit drops any preset size choice back to position 0.
					sp_auto.setSelection(0);
				}
			}
			public void SetSizeFromCount()
			{
				try
				{
					int icount =  Integer.parseInt(et_numsplit.getText().toString());
					if(icount >= 2)
					{
						onTextChange_et_numsize.isCancel = true;
						// Rounding up keeps count times size at least the file size; 1000 bytes in
						// 3 parts gives 334.
						vw_filesize.setSize((long)Math.ceil((double)spinfo.infile.size / (double)icount));
					}
				}
				catch(NumberFormatException e){}
			}
			public void setInfoSize()
			{
				// Empty or non-numeric text counts as 0, which showByCount shows as the
				// err_splitcount message.
				int count = 0;
				try{count =  Integer.parseInt(et_numsplit.getText().toString());}
				catch(NumberFormatException e){;}
				sb_info.showByCount(count, R.string.err_splitcount);
			}
		}
        private cls_onTextChange_et_numsplit onTextChange_et_numsplit = new cls_onTextChange_et_numsplit();

		private class cls_onTextChange_et_numsize implements TextWatcher
		{
			public boolean isCancel = false;
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void onTextChanged(CharSequence s, int start, int before, int count){}
			public void afterTextChanged(Editable s)
			{
				if(isCancel) isCancel = false;
				else
				{
					setCountFromSize();
					setInfoSize();
					sp_auto.setSelection(0);
				}
			}
			public void setCountFromSize()
			{
				long size = vw_filesize.getSize();
				if(size != 0)
				{
					// Example: 1000 bytes at 300 per part gives ceil(3.33) = 4; counts outside
					// 2..9999 leave the count field as it is.
					int count = (int)Math.ceil((double)spinfo.infile.size / (double)size);
					if(count >= 2 && count <= 9999)
					{
						onTextChange_et_numsplit.isCancel = true;
						et_numsplit.setText(Integer.toString(count));
					}
				}
			}
			public void setInfoSize()
			{
				sb_info.showBySize(vw_filesize.getSize(), R.string.err_splitsize);
			}
		}
        private cls_onTextChange_et_numsize onTextChange_et_numsize = new cls_onTextChange_et_numsize();
        
        public View_Size(Dialog dlg)
        {
        	super(activity);
        	this.dlg = dlg;
        	
            setOrientation(LinearLayout.VERTICAL);
	    	setLayoutParams(new AbsListView.LayoutParams(
    			AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        	// The layout is inflated into this LinearLayout itself, so the findViewById calls
        	// below search its children.
        	inflate(activity, R.layout.view_splitsize, this);
        	
        	bt_ok = (Button)findViewById(R.id.bt_ok);
        	bt_cancel = (Button)findViewById(R.id.bt_cancel);
        	bt_ok.setOnClickListener(onClick_ok);
        	bt_cancel.setOnClickListener(onClick_cancel);
        	
        	rb_select = (RadioGroup)findViewById(R.id.rb_select);
        	rb_select.setOnCheckedChangeListener(onChackedChange_select);
        	rb_select1 = (RadioButton)findViewById(R.id.rb_select1);
        	rb_select2 = (RadioButton)findViewById(R.id.rb_select2);
        	
        	bt_up = (Button)findViewById(R.id.bt_up);
        	bt_down = (Button)findViewById(R.id.bt_down);
        	bt_up.setOnClickListener(onClick_UpDown);
        	bt_down.setOnClickListener(onClick_UpDown);
        	
        	et_numsplit = (EditText)findViewById(R.id.et_numfile);
        	
        	sb_info = new SplitInfoBox((TextView)findViewById(R.id.tv_info_count1),
        			(TextView)findViewById(R.id.tv_info_count2),
        			(TextView)findViewById(R.id.tv_info_size1),
        			(TextView)findViewById(R.id.tv_info_size2));
        	
        	vw_filesize = (View_filesize)findViewById(R.id.vw_filesize);
        	
        	sp_auto = (Spinner)findViewById(R.id.sp_auto);
        	sp_auto.setOnItemSelectedListener(onItemSelected_auto);
        	
        	// Watchers are attached before the saved values are written below, so restoring a
        	// count runs the count watcher and fills the size field and info box as well.
        	et_numsplit.addTextChangedListener(onTextChange_et_numsplit);
        	vw_filesize.setTextChangedListener(onTextChange_et_numsize);
        	        	
        	RadioButton rb_init = null;
        	// split_type 0 means split_value holds a part count and 1 means a part size in bytes,
        	// the same encoding onClick_ok writes.
        	if(spinfo.split_type == 0)
        	{
        		rb_init = rb_select1;
        		rb_init.setChecked(true);
        		et_numsplit.setText(Integer.toString((int)spinfo.split_value));
        	}
        	else
        	{
        		rb_init = rb_select2;
        		rb_init.setChecked(true);
        		vw_filesize.setSize(spinfo.split_value);
        	}
        	rb_init.setChecked(true);
        }
    	
    	private View.OnClickListener onClick_ok = new View.OnClickListener()
    	{
			public void onClick(View v)
			{
				int select;
				if(rb_select1.isChecked()) select = R.id.rb_select1;
				else select = R.id.rb_select2;
				
		    	int count = 0;
		    	// The count is parsed even in size mode; a bad entry stays 0 and is rejected only
		    	// when count mode is selected.
		    	try{count =  Integer.parseInt(et_numsplit.getText().toString());}
		    	catch(NumberFormatException e){};
		    	
				switch(select)
				{
				case R.id.rb_select1:
					// A count equal to or above the file size is refused as well, so a 5-byte file
					// allows at most 4 parts.
					if(count < 2 || count > 9999 || count >= spinfo.infile.size)
					{
						new AlertDialog.Builder(activity)
							.setTitle(R.string.msg_error)
							.setMessage(R.string.err_splitcount)
							.setPositiveButton(android.R.string.ok, null) 
							.show();
						return;
					}
					// The main screen's box is redrawn with label_Noset as its fallback text; the
					// check above has already validated the count.
					activity.sb_info.showByCount(count, R.string.label_Noset);
					break;
					
				case R.id.rb_select2:
					int numcount = 0;
					long size = vw_filesize.getSize();
					// A size of 0 leaves numcount at 0, which the range check refuses.
					if(size != 0) numcount = (int)Math.ceil((double)spinfo.infile.size / (double)size);
					if(numcount < 2 || numcount > 9999)
					{
						new AlertDialog.Builder(activity)
							.setTitle(R.string.msg_error)
							.setMessage(R.string.err_splitsize)
							.setPositiveButton(android.R.string.ok, null) 
							.show();
						return;
					}
					activity.sb_info.showBySize(size, R.string.label_Noset);
					break;
				}
				
				// split_type and split_value are stored only after validation, and SetSplitPlan
				// then rebuilds details from them.
				if(select == R.id.rb_select1)
				{
					spinfo.split_type = 0;
					spinfo.split_value = count;
				}
				else
				{
					spinfo.split_type = 1;
					spinfo.split_value = vw_filesize.getSize();
				}
				
				SetSplitPlan();
				
				// bt_go here is the activity's button; it is armed only if a folder was already
				// picked, and otherwise the later folder pick arms it.
				activity.isSetSize = true;
				if(activity.isSetOutFolder)
				{
					activity.SetEnable_bt(bt_go, true);
					bt_go.setOnClickListener(activity.onClick_go);
				}
				dlg.dismiss();
				
			}};
			
		private View.OnClickListener onClick_cancel = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dlg.cancel();
    	}};
    	
    	private RadioGroup.OnCheckedChangeListener onChackedChange_select = new RadioGroup.OnCheckedChangeListener()
    	{
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// Only the controls of the chosen mode stay enabled, and the info box is redrawn
				// from that mode's field.
				if(checkedId == R.id.rb_select1)
				{
					Enable_1(true);
					Enable_2(false);
					et_numsplit.requestFocus();
					onTextChange_et_numsplit.setInfoSize();
				}
				else
				{
					Enable_1(false);
					Enable_2(true);
					vw_filesize.requestFocus_edit();
					onTextChange_et_numsize.setInfoSize();
				}
			}
			
			private void Enable_1(boolean enabled)
			{
	        	et_numsplit.setEnabled(enabled);
	        	bt_up.setEnabled(enabled);
	        	bt_down.setEnabled(enabled);
			}
			
			private void Enable_2(boolean enabled)
			{
	        	vw_filesize.setEnabled(enabled);
	        	sp_auto.setEnabled(enabled);
			}
    	};
    	
    	private View.OnClickListener onClick_UpDown = new View.OnClickListener()
    	{
			public void onClick(View v)
			{
				int splitCount = 2;
				String st_splitcount = et_numsplit.getText().toString().trim();
				// An empty field counts as 2, the lowest allowed count.
				if(!st_splitcount.equals("")) splitCount = Integer.parseInt(st_splitcount);
				
				if(v == bt_up)
				{
					// Values below 1 jump to 2; up stops at 9999 and down at 2, the range
					// onClick_ok accepts.
					if(splitCount < 1) splitCount = 2;
					else if(splitCount >= 9999) return;
					else splitCount++;
				}
				else if(v == bt_down)
				{
					if(splitCount <= 2) return;
					else splitCount--;
				}
				else return;
				et_numsplit.setText(Integer.toString(splitCount));
			}
    		
    	};
    	
        /**
         * Fills spinfo.details with an entry at index 0 that is named with .fjs and given only a
         * name, and with the data parts at 1 to n, each given a start offset, a length and a
         * numbered name.
         */
        private void SetSplitPlan()
        {
        	String filename = getFileNamePreffix(spinfo.infile.name);
        	SplitInfo.SplitDetail d;
        	
        	if(spinfo.split_type == 0)
        	{
        		spinfo.details = new SplitInfo.SplitDetail[(int)spinfo.split_value + 1];
        		
				// start is a long like the part sizes, so offsets stay exact past 2 GiB.
				long start = 0;
				// Example: 1000 bytes in 3 parts gives length 333 and mod 1, so the sizes are 334,
				// 333 and 333, starting at 0, 334 and 667.
				long length = spinfo.infile.size / spinfo.split_value;
				// the first (size % count) parts get one extra byte
				long mod = spinfo.infile.size % spinfo.split_value;
				for(int i=1;i<spinfo.split_value + 1;i++)
				{
					d = new SplitInfo.SplitDetail();
					spinfo.details[i] = d;
					
					d.start = start;
					d.size = length;
					if(i - 1 < mod) d.size++;
					
					// Part numbers are zero-padded to the digit width getKeta gives for the part
					// count, so with 12 parts names run .01 to .12 and sort in order.
					d.name = filename + String.format(".%0" + getKeta(spinfo.split_value) + "d", i);
					start += d.size;
				}
        	}
        	else
        	{
        		long start = 0;
        		
        		// Example: 1000 bytes at 300 per part gives 3 full parts; mod 100 raises count to
        		// 4, and the last part holds the 100 leftover bytes.
        		int count = (int)(spinfo.infile.size / spinfo.split_value);
        		long mod = spinfo.infile.size % spinfo.split_value;
        		if(mod != 0) count++;
        		spinfo.details = new SplitInfo.SplitDetail[count + 1];
				for(int i=1;i<count + 1;i++)
				{
					d = new SplitInfo.SplitDetail();
					spinfo.details[i] = d;
					
					d.start = start;
					if(i == count && mod != 0) d.size = mod;
					else d.size = spinfo.split_value;
					
					d.name = filename + String.format(".%0" + getKeta(count) + "d", i);
					start += d.size;
				}
        	}
        	
        	// Entry 0 is written last, but its slot was reserved when the array was sized one
        	// above the part count.
        	d = new SplitInfo.SplitDetail();
        	spinfo.details[0] = d;
        	d.name = filename + ".fjs";
        }
    }
    
	/**
	 * Shows two rows of count and size text; on bad input the first count view gets the given
	 * error text and the other three are cleared.
	 */
	private class SplitInfoBox
	{
		private TextView tv_info_count1;
		private TextView tv_info_count2;
		private TextView tv_info_size1;
		private TextView tv_info_size2;
		
		SplitInfoBox(TextView tv_info_count1, TextView tv_info_count2, TextView tv_info_size1, TextView tv_info_size2)
		{
			this.tv_info_count1 = tv_info_count1;
			this.tv_info_count2 = tv_info_count2;
			this.tv_info_size1 = tv_info_size1;
			this.tv_info_size2 = tv_info_size2;
		}
	    
		public void showByCount(int count, int errID)
		{
			String out_count1 = activity.getString(errID);
			String out_count2 = null;
			String out_size1 = null;
			String out_size2 = null;
			if(count >= 2)
			{
				try
				{
					// Counts not below the file size keep the error text, as onClick_ok also
					// refuses them.
					if(count < spinfo.infile.size)
					{
						long size = spinfo.infile.size / count;
						// Example: 1000 bytes in 3 parts gives size 333 and amari 1, so one file
						// of 334 bytes and two files of 333, the same split SetSplitPlan makes.
						int amari = (int)(spinfo.infile.size % count);
						if(amari == 0)
						{
							out_count1 = Integer.toString(count) + " files";
							out_size1 = getFileSizeString(size);
						}
						else
						{
							out_count1 = Integer.toString(amari) + " files";
							out_size1 = getFileSizeString(1 + size);
							out_count2 = Integer.toString(count - amari) + " files";
							out_size2 = getFileSizeString(size);
						}
					}
				}
				catch(NumberFormatException e){;}
			}
			tv_info_count1.setText(out_count1);
			tv_info_count2.setText(out_count2);
			tv_info_size1.setText(out_size1);
			tv_info_size2.setText(out_size2);
		}
		
		public void showBySize(long size, int errID)
		{
			String out_count1 = activity.getString(errID);
			String out_count2 = null;
			String out_size1 = null;
			String out_size2 = null;
			if(size != 0)
			{
    			int count = (int)Math.ceil((double)spinfo.infile.size / (double)size);
    			// count*size minus the file size is how much the last part falls short; for 1000
    			// bytes at 300, count is 4 and last = 300 - 200 = 100.
    			long last = size - (count * size - spinfo.infile.size);
    			if(count >= 2 && count <= 9999)
    			{
    				// last equals size when the size divides the file exactly, so all parts fit in
    				// one row.
    				if(last == size)
    				{
   	    				out_count1 = Integer.toString(count) + " files";
    					out_size1 = getFileSizeString(size);
    				}
    				else
    				{
        				out_count1 = Integer.toString(count - 1) + " files";
    					out_size1 = getFileSizeString(size);
       	    			out_count2 = "last file";
       					out_size2 = getFileSizeString(last);
    				}
    			}
			}
			tv_info_count1.setText(out_count1);
			tv_info_count2.setText(out_count2);
			tv_info_size1.setText(out_size1);
			tv_info_size2.setText(out_size2);
		}

	}
}
