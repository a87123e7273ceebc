/*
 * Describes a join job in which input files, in order, are concatenated into one output file, and
 * keeps it in the T_JOIN and T_JOIN_DETAIL tables under a shared _id. A new job takes its options
 * from preferences and gets its parts from SetDetails, which assigns each file its offset;
 * insertTable then writes the job row and one detail row per part. A stored job is rebuilt from
 * its id or from a cursor. While it runs, updateStatus and updateStatusDetail write progress
 * through statements compiled once per instance.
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

import java.util.ArrayList;

public class JoinInfo extends BaseInfo {

    private static final long serialVersionUID = -3683910322456621360L;

    /**
     * outfile carries the output id, name and total size; infolder is the input folder, whose name
     * is also kept in infolderName.
     */
    public AbstructDriveAccess.fileinfo outfile=null, infolder=null;
    public String infolderName=null;

    /**
     * The statements are compiled per instance from the shared database; they are not serialized.
     */
    private final transient SQLiteDatabase db = App.getDBAccess().db;
    private final transient SQLiteStatement stm_UpdateStatus = db.compileStatement(
            "UPDATE T_JOIN SET Status=?,TimeFrom=?,TimeTo=? WHERE _id=?");
    private final transient SQLiteStatement stm_UpdateStatus_Detail = db.compileStatement(
            "UPDATE T_JOIN_DETAIL SET Status=?,Error_Message=? WHERE _id=? AND No=?");

    /**
     * Turns the files, in list order, into parts whose start is the running sum of the earlier
     * sizes; sizes 100, 250 and 50 give starts 0, 100 and 350. A null list clears details.
     */
    public void SetDetails(ArrayList<AbstructDriveAccess.fileinfo> files) {
        if (files == null) {
            details = null;
            return;
        }
        int size = files.size();
        long start = 0;
        // The array is created as JoinDetail[] because insertTable casts it to that type.
        details = new JoinDetail[size];
        JoinDetail jd;
        for (int i=0; i < size; i++) {
            jd = new JoinDetail();
            jd.fi = files.get(i);
            jd.start = start;
            jd.size = jd.fi.size;
            start += jd.fi.size;
            details[i] = jd;
        }
    }

    /**
     * Returns an empty list when details is null; the entries are the file objects held by the
     * parts.
     */
    public ArrayList<AbstructDriveAccess.fileinfo> GetDetails() {
        ArrayList<AbstructDriveAccess.fileinfo> files =
                new ArrayList<AbstructDriveAccess.fileinfo>();
        if (details != null) {
            for (DetailInfo d : details)
                files.add(((JoinDetail)d).fi);
        }
        return files;
    }

    /**
     * Used for a new job. The task count is stored in preferences as a string, so it goes through
     * parseInt with "3" as the default.
     */
    public JoinInfo() {
        super();
        Context c = App.app.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        isOverWrite = pref.getBoolean(
                c.getString(R.string.perfkey_join_overwrite), true);
        isNotify = pref.getBoolean(
                c.getString(R.string.perfkey_join_notify), true);
        MaxTasks = Integer.parseInt(
                pref.getString(
                        c.getString(R.string.perfkey_join_multiline), "3"));
    }

    /**
     * Loads a stored job. If no row matches, the fields keep their initial values.
     */
    public JoinInfo(long id, boolean withDetail) {
        super();
        initFromID(id, withDetail);
    }

    public JoinInfo(Cursor c) {
        super();
        initFromCursor(c);
    }

    @Override
    protected void initFromCursor(Cursor c) {
        super.initFromCursor(c);

        String s;
        s = c.getString(c.getColumnIndexOrThrow("OutFileID"));
        // The output name is taken from its id through Common.getFileName, and the total size
        // comes from SIZE_TOTAL.
        outfile = new AbstructDriveAccess.fileinfo(AbstructDriveAccess.fileinfo.TYPE_FILE, Common.getFileName(s), s, "");
        outfile.size = c.getLong(c.getColumnIndexOrThrow("SIZE_TOTAL"));
        s = c.getString(c.getColumnIndexOrThrow("InFolderName"));
        infolderName = s;
        // The folder's display name is derived from InFolderName, while its id comes from
        // InFolderID.
        infolder = new AbstructDriveAccess.fileinfo(AbstructDriveAccess.fileinfo.TYPE_FOLDER, Common.getFileName(s),
                c.getString(c.getColumnIndexOrThrow("InFolderID")), "");
    }

    @Override
    protected void initFromID(long id, boolean withDetail) {
        Cursor c1 = db.query("T_JOIN", DBAccess.S_ALL, "_id=?",
                new String[] {Long.toString(id)}, null, null, null),
                c2 = null;
        try {
            if (c1.getCount() == 0) {
                return;
            }
            c1.moveToFirst();
            initFromCursor(c1);
            if (withDetail) {
                // Sorting by No makes the array index equal the part number that
                // updateStatusDetail uses.
                c2 = db.query("T_JOIN_DETAIL", DBAccess.S_ALL, "_id=?",
                        new String[]{Long.toString(id)}, null, null, "No");
                details = new JoinDetail[c2.getCount()];
                int i = 0;
                while (c2.moveToNext()) {
                    details[i++] = new JoinDetail(c2);
                }
            }
        } finally {
            // Both cursors are closed on every path, including the early return when no row
            // matches.
            c1.close();
            if (c2 != null) c2.close();
        }
    }

    @Override
    public long insertTable() {
        // The current time in milliseconds becomes the key of the job row and of all its detail
        // rows.
        _id = System.currentTimeMillis();

        // If anything in the block throws, setTransactionSuccessful is skipped and endTransaction
        // rolls back the job row and its detail rows together.
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            int No = 0;
            cv.put("_id", _id);
            cv.put("DriveID", driveItemID);
            // Status and both times are written as 0 whatever the fields hold.
            cv.put("Status", 0);
            cv.put("OutFileID", outfile.id);
            cv.put("InFolderID", infolder.id);
            cv.put("InFolderName", infolderName);
            cv.put("SIZE_TOTAL", outfile.size);
            cv.put("TimeFrom", 0);
            cv.put("TimeTo", 0);
            cv.put("Overwrite", isOverWrite ? 1 : 0);
            cv.put("Notify", !isNotify ? 0 : 1);
            cv.put("MaxTask", MaxTasks);
            db.insert("T_JOIN", null, cv);
            // details must be non-null and built by SetDetails or initFromID. No counts from 0 in
            // array order, matching detailNo in updateStatusDetail.
            for (JoinDetail d : (JoinDetail[])details) {
                cv.clear();
                cv.put("_id", _id);
                cv.put("No", No);
                cv.put("Status", 0);
                cv.put("InFileID", d.fi.id);
                cv.put("InFileName", d.fi.name);
                cv.put("Size_From", d.start);
                cv.put("Size_Total", d.size);
                db.insert("T_JOIN_DETAIL", null, cv);
                No++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return _id;
    }

    @Override
    public void updateStatus() {
        // Parameters bind in the order of the UPDATE text: status, the two times, then the key.
        stm_UpdateStatus.bindLong(1, status);
        stm_UpdateStatus.bindLong(2, timeFrom);
        stm_UpdateStatus.bindLong(3, timeTo);
        stm_UpdateStatus.bindLong(4, _id);
        stm_UpdateStatus.execute();
    }

    @Override
    public void updateStatusDetail(int detailNo) {
        // detailNo is both the array index and the No column. A null errMsg is written as SQL
        // NULL.
        stm_UpdateStatus_Detail.bindLong(1, details[detailNo].status);
        if (details[detailNo].errMsg != null)
            stm_UpdateStatus_Detail.bindString(2, details[detailNo].errMsg);
        else
            stm_UpdateStatus_Detail.bindNull(2);
        stm_UpdateStatus_Detail.bindLong(3, _id);
        stm_UpdateStatus_Detail.bindLong(4, detailNo);
        stm_UpdateStatus_Detail.execute();
    }

    @Override
    public String getTitle(boolean full) {
        // The full title is the output file's id; the short title is its name.
        return full ? outfile.id : outfile.name;
    }

    @Override
    public long getSize() { return outfile.size; }

    public static class JoinDetail extends DetailInfo {

        private static final long serialVersionUID = -3718585721589920043L;

        public AbstructDriveAccess.fileinfo fi;

        public JoinDetail() { super(); }

        /**
         * Rebuilds a part from one T_JOIN_DETAIL row. The file's size mirrors Size_Total, so
         * GetDetails returns files that carry their sizes.
         */
        public JoinDetail(Cursor c) {
            super();
            String name = c.getString(c.getColumnIndexOrThrow("InFileName"));
            String id = c.getString(c.getColumnIndexOrThrow("InFileID"));
            fi = new AbstructDriveAccess.fileinfo(AbstructDriveAccess.fileinfo.TYPE_FILE,
                    name, id, null);
            size = c.getLong(c.getColumnIndexOrThrow("Size_Total"));
            fi.size = size;
            start = c.getLong(c.getColumnIndexOrThrow("Size_From"));
            status = c.getInt(c.getColumnIndexOrThrow("Status"));
            errMsg = c.getString(c.getColumnIndexOrThrow("Error_Message"));
        }

        @Override
        public String getName() {
            return fi.name;
        }
    }
}
