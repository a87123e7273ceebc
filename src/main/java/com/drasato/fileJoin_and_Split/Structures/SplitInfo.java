/*
 * Holds one file-split job: the source file, the destination folder, the split type and value, and
 * one detail entry per output piece. The job is stored as one T_SPLIT row plus one T_SPLIT_DETAIL
 * row per piece, all keyed by the same _id, with pieces ordered by No. A new job takes its
 * defaults from preferences through the no-argument constructor and is saved with insertTable.
 * Other constructors rebuild a job from the database by id or from a cursor. Job and piece status
 * are then written back through two precompiled UPDATE statements.
 */
package com.drasato.fileJoin_and_Split.Structures;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;

import com.drasato.driveapi.AbstructDriveAccess;
import com.drasato.fileJoin_and_Split.App;
import com.drasato.fileJoin_and_Split.Common;
import com.drasato.fileJoin_and_Split.DBAccess;
import com.drasato.fileJoin_and_Split.R;

public class SplitInfo extends BaseInfo{
	private static final long serialVersionUID = -9033952407696940024L;
	public AbstructDriveAccess.fileinfo infile;
	public AbstructDriveAccess.fileinfo outfolder;
	public String outfolderName;
	public int split_type = 0;
	public long split_value = 0;
	/**
	 * Taken from the application-wide database access when the object is built. It is transient,
	 * so it is left out of serialization. Field initializers run in declaration order, so it must
	 * be set before the statements below compile against it.
	 */
	private final transient SQLiteDatabase db = App.getDBAccess().db;

	/**
	 * Compiled once per instance and reused by updateStatus. Parameters are bound by position:
	 * Status, TimeFrom, TimeTo, _id.
	 */
	private final transient SQLiteStatement stm_UpdateStatus = db.compileStatement
			("UPDATE T_SPLIT SET Status=?,TimeFrom=?,TimeTo=? WHERE _id=?");

	/**
	 * Reused by updateStatusDetail, where the pair (_id, No) selects exactly one piece row.
	 */
	private final transient SQLiteStatement stm_UpdateStatus_Detail = db.compileStatement
			("UPDATE T_SPLIT_DETAIL SET Status=?,Error_Message=? WHERE _id=? AND No=?");

	/**
	 * One output piece of a split: its file name, its starting offset (start) and length (size)
	 * within the input, plus status and error text.
	 */
	public static class SplitDetail extends DetailInfo
	{
		private static final long serialVersionUID = -7022912726060671638L;
		public String name = null;

		@Override
		public String getName() {
			return name;
		}

		public SplitDetail(){}
		/**
		 * Reads the T_SPLIT_DETAIL row the cursor is already positioned on. getColumnIndexOrThrow
		 * throws if a column is missing.
		 */
		public SplitDetail(Cursor c)
		{
			name = c.getString(c.getColumnIndexOrThrow("OutFileName"));
			size = c.getLong(c.getColumnIndexOrThrow("Size_Total"));
			start = c.getLong(c.getColumnIndexOrThrow("Size_From"));
			status = c.getInt(c.getColumnIndexOrThrow("Status"));
			errMsg = c.getString(c.getColumnIndexOrThrow("Error_Message"));
		}
	}

	/**
	 * Fills the job fields from the T_SPLIT row at the cursor's current position, after the base
	 * class has read its own columns.
	 */
	protected void initFromCursor(Cursor c)
	{
		super.initFromCursor(c);
		String infileID = c.getString(
				c.getColumnIndexOrThrow("InFileID"));

		// The display name is derived from the stored id with Common.getFileName, and the fourth
		// field is left empty.
		infile = new AbstructDriveAccess.fileinfo(
				AbstructDriveAccess.fileinfo.TYPE_FILE,
				Common.getFileName(infileID),
				infileID,
				"");

		outfolderName = c.getString(
				c.getColumnIndexOrThrow("OutFolderName"));
		outfolder = new AbstructDriveAccess.fileinfo(
				AbstructDriveAccess.fileinfo.TYPE_FOLDER,
				Common.getFileName(outfolderName),
				c.getString(c.getColumnIndexOrThrow("OutFolderID")),
				"");

		split_type = c.getInt(
				c.getColumnIndexOrThrow("SplitType"));

		split_value = c.getLong(
				c.getColumnIndexOrThrow("SplitValue"));

		// The total size is kept on the input descriptor, which is what getSize returns.
		infile.size = c.getLong(
				c.getColumnIndexOrThrow("SIZE_TOTAL"));
	}

	/**
	 * If no row has this id, it returns early and leaves every field at its default, with no error
	 * raised.
	 */
	protected void initFromID(long id, boolean isGetDetail)
	{
		Cursor t_split
			= db.query("T_SPLIT",
					DBAccess.S_ALL,
					"_id=?",
					new String[]{ Long.toString(id)},
					null, null, null);
		Cursor t_split_detail = null; 

		try{
			if(t_split.getCount() == 0) return;
			t_split.moveToFirst();
			initFromCursor(t_split);

			if(isGetDetail)
			{
				// Piece rows share the job's _id and are sorted by No, so details[i] is piece
				// number i, which updateStatusDetail relies on.
				t_split_detail 
					= db.query("T_SPLIT_DETAIL",
						DBAccess.S_ALL,
						"_id=?",
						new String[]{ Long.toString(id)},
						null, null, "No");
				// The array is sized from the row count first. moveToNext, starting from before
				// the first row, then visits every row once.
				details = new SplitDetail[t_split_detail.getCount()];
				int i = 0;
				while(t_split_detail.moveToNext()) details[i++] = new SplitDetail(t_split_detail);
			}
		}finally{
			// Both cursors are closed even if reading throws; the detail cursor only when it was
			// opened.
			t_split.close();
			if(t_split_detail != null) t_split_detail.close();
		}
	}

	/**
	 * Overwrite and notify default to true. The task limit parses a stored string, defaulting to
	 * "3"; a non-numeric value throws NumberFormatException.
	 */
	public SplitInfo(){
		Context c =  App.app.getApplicationContext();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
		isOverWrite = pref.getBoolean(c.getString(R.string.perfkey_split_overwrite), true);
		isNotify = pref.getBoolean(c.getString(R.string.perfkey_split_notify), true);
		MaxTasks = Integer.parseInt(pref.getString(c.getString(R.string.perfkey_split_multiline), "3"));
	}

	public SplitInfo(long id, boolean isGetDetail){
		initFromID(id, isGetDetail);
	}

	public SplitInfo(Cursor t_split){
		initFromCursor(t_split);
	}

	public long insertTable()
	{
		// The current time in milliseconds becomes the job id and also the key of every piece row.
		_id = System.currentTimeMillis();

		// The job row and all piece rows go in one transaction. If anything throws before
		// setTransactionSuccessful, endTransaction rolls back all of them.
		db.beginTransaction();
		try{
			ContentValues cv = new ContentValues();
			cv.put("_id", _id);
			cv.put("DriveID", driveItemID);
			cv.put("Status", 0);
			cv.put("InFileID", infile.id);
			cv.put("OutFolderID", outfolder.id);
			cv.put("OutFolderName", outfolderName);
			cv.put("SplitType", split_type);
			cv.put("SplitValue", split_value);
			cv.put("SIZE_TOTAL", infile.size);
			cv.put("TimeFrom", 0);
			cv.put("TimeTo", 0);
			cv.put("Overwrite", isOverWrite ? 1 : 0);
			cv.put("Notify", isNotify ? 1 : 0);
			cv.put("MaxTask", MaxTasks);
			db.insert("T_SPLIT", null, cv);

			int No = 0;
			// details is cast to SplitDetail[] here. Pieces are numbered 0, 1, 2… in array order,
			// matching the No sort used when loading.
			for(SplitDetail d : (SplitDetail[])details)
			{
				cv.clear();
				cv.put("_id", _id);
				cv.put("No", No);
				cv.put("Status", 0);
				cv.put("OutFileName", d.name);
				cv.put("Size_From", d.start);
				cv.put("Size_Total", d.size);
				db.insert("T_SPLIT_DETAIL", null, cv);
				No++;
			}
			db.setTransactionSuccessful();
		}finally{
			db.endTransaction();
		}
		return _id;
	}

	public void updateStatus()
	{
		stm_UpdateStatus.bindLong(1, status);
		stm_UpdateStatus.bindLong(2, timeFrom);
		stm_UpdateStatus.bindLong(3, timeTo);
		stm_UpdateStatus.bindLong(4, _id);
		stm_UpdateStatus.execute();
	}

	/**
	 * No serves as both the array index and the piece number. A null error message is stored as
	 * SQL NULL.
	 */
	public void updateStatusDetail(int No)
	{
		stm_UpdateStatus_Detail.bindLong(1, details[No].status);
		if(details[No].errMsg != null)
			stm_UpdateStatus_Detail.bindString(2, details[No].errMsg);
		else
			stm_UpdateStatus_Detail.bindNull(2);
		stm_UpdateStatus_Detail.bindLong(3, _id);
		stm_UpdateStatus_Detail.bindLong(4, No);
		stm_UpdateStatus_Detail.execute();
	}

	/**
	 * The full title is the input file's id; the short title is its name.
	 */
	public String getTitle(boolean isFull) {
		return isFull ? infile.id : infile.name;
	}
	public long getSize() {
		return infile.size;
	}
}
