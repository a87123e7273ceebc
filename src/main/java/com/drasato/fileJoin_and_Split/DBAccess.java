/*
 * Stores the app's drive list and its split and join job data in a local SQLite database. The
 * constructor opens one writable handle, and every method shares it through the db field. The
 * first open triggers onCreate, which builds five tables from the name constants in the nested T_
 * classes. The drivelist_ methods read and change T_DRIVELIST. Inserts go to the end of the sort
 * order. A delete either removes a row or, when split or join rows still reference it, only flags
 * it. drivelist_DeleteUnuse later purges flagged rows once those references are gone. Reads map
 * cursor rows onto DriveItem objects.
 */
package com.drasato.fileJoin_and_Split;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DBAccess extends SQLiteOpenHelper {

	/**
	 * Schema version passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade on an
	 * existing database.
	 */
	final static int DB_VERSION = 1;
    /**
     * Opened once in the constructor and used by every query method below.
     */
    public final SQLiteDatabase db;

	public DBAccess(Context c){
		super(c,"filejoinandsplit.db", null, DB_VERSION);
		// Opening here runs onCreate on first use, so the tables exist before any drivelist_
		// method runs.
		db = getWritableDatabase();
	}

    @Override
    public void onCreate(SQLiteDatabase db) {
        // In the drive table, _id is the row key and SORTKEY gives the display order. DELETED is 0
        // for live rows and 1 for drives kept only because jobs still point at them.
        db.execSQL(		"CREATE TABLE " + T_DRIVELIST.TableName + " ("
                +	T_DRIVELIST._ID 		+	" INTEGER "
                +	"," + T_DRIVELIST.ORDER + 	" INTEGER "
                +	"," + T_DRIVELIST.NAME			+	" TEXT "
                +	"," + T_DRIVELIST.USERNAME		+	" TEXT "
                +	"," + T_DRIVELIST.KEYTYPE		+	" INTEGER "
                +	"," + T_DRIVELIST.REFRESH_KEY +	" TEXT "
                +	"," + T_DRIVELIST.DELETED	+	" INTEGER "
                +	",PRIMARY KEY (" + T_DRIVELIST._ID + ")" +")");

        // Split job table; DriveID links a job to a T_DRIVELIST row, and drivelist_Delete and
        // drivelist_DeleteUnuse check that link.
        db.execSQL(	"CREATE TABLE " + T_SPLIT.TableName + " ("
                +	T_SPLIT._ID + 			" INTEGER "
                +	"," + T_SPLIT.STATUS + 	" INTEGER "
                +	"," + T_SPLIT.DriveItemID + 	" INTEGER "
                +	"," + T_SPLIT.InFileID + 		" TEXT "
                +	"," + T_SPLIT.OutFolderID + 	" TEXT "
                +	"," + T_SPLIT.OutFolderName + 	" TEXT "
                +	"," + T_SPLIT.SplitType + 		" INTEGER "
                +	"," + T_SPLIT.SplitValue + 	" INTEGER "
                +	"," + T_SPLIT.TimeFrom + 	" INTEGER "
                +	"," + T_SPLIT.TimeTo + 	" INTEGER "
                +	"," + T_SPLIT.OverWrite + 	" INTEGER "
                +	"," + T_SPLIT.Notify + 	" INTEGER "
                +	"," + T_SPLIT.MaxTask + 	" INTEGER "
                +	"," + T_SPLIT.SIZE_TOTAL + 	" INTEGER "
                +	",PRIMARY KEY (" + T_SPLIT._ID +")" +")");

        // Per-part rows for a split; the key is (_id, No), so one _id can hold many numbered
        // parts.
        db.execSQL(	"CREATE TABLE " + T_SPLIT_DETAIL.TableName + " ("
                +	T_SPLIT_DETAIL._ID + 			" INTEGER "
                +	"," + T_SPLIT_DETAIL.No + 		" INTEGER "
                +	"," + T_SPLIT_DETAIL.STATUS + 	" INTEGER "
                +	"," + T_SPLIT_DETAIL.OutFileName + " TEXT "
                +	"," + T_SPLIT_DETAIL.SIZE_FROM + " INTEGER "
                +	"," + T_SPLIT_DETAIL.ErrMessage + " TEXT "
                +	"," + T_SPLIT_DETAIL.SIZE_TOTAL + 	" INTEGER "
                +	",PRIMARY KEY (" + T_SPLIT_DETAIL._ID+  "," + T_SPLIT_DETAIL.No + ")" +")");

        // Join job table; its size column name comes from T_BASE, the same name T_SPLIT uses.
        db.execSQL(	"CREATE TABLE " + T_JOIN.TableName + " ("
                +	T_JOIN._ID + 			" INTEGER "
                +	"," + T_JOIN.STATUS + 	" INTEGER "
                +	"," + T_JOIN.DriveItemID + 	" INTEGER "
                +	"," + T_JOIN.OutFileName + 	" TEXT "
                +	"," + T_JOIN.InFolderID + 		" TEXT "
                +	"," + T_JOIN.InFolderName + 		" TEXT "
                +	"," + T_JOIN.TimeFrom + 	" INTEGER "
                +	"," + T_JOIN.TimeTo + 	" INTEGER "
                +	"," + T_JOIN.OverWrite + 	" INTEGER "
                +	"," + T_JOIN.Notify + 	" INTEGER "
                +	"," + T_JOIN.MaxTask + 	" INTEGER "
                +	"," + T_BASE.SIZE_TOTAL + 	" INTEGER "
                +	",PRIMARY KEY (" + T_JOIN._ID +")" +")");

        // Per-input rows for a join, keyed by (_id, No) like the split detail table.
        db.execSQL(	"CREATE TABLE " + T_JOIN_DETAIL.TableName + " ("
                +	T_JOIN_DETAIL._ID + 			" INTEGER "
                +	"," + T_JOIN_DETAIL.No + 		" INTEGER "
                +	"," + T_JOIN_DETAIL.STATUS + 	" INTEGER "
                +	"," + T_JOIN_DETAIL.InFileID + 		" TEXT "
                +	"," + T_JOIN_DETAIL.InFileName + 	" TEXT "
                +	"," + T_JOIN_DETAIL.SIZE_FROM + " INTEGER "
                +	"," + T_JOIN_DETAIL.ErrMessage + " TEXT "
                +	"," + T_JOIN_DETAIL.SIZE_TOTAL + 	" INTEGER "
                +	",PRIMARY KEY (" + T_JOIN_DETAIL._ID+  "," + T_JOIN_DETAIL.No + ")" +")");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    /**
     * Projection that asks for every column.
     */
    public static final String[] S_ALL = new String[]{"*"};

    /**
     * Swaps the SORTKEY values of two drives in one UPDATE. Both ids must exist and differ,
     * because the loop reads exactly two rows from the cursor.
     */
    public void drivelist_SwapOrder(DriveItem item1, DriveItem item2){
        long[] _ids = new long[2];
        int[] orders = new int[2];

        Cursor c = db.rawQuery(		"SELECT "+T_DRIVELIST._ID+","+T_DRIVELIST.ORDER+" FROM "+T_DRIVELIST.TableName
                                +" WHERE " + "_ID IN (?,?)"
                , new String[]{Long.toString(item1.getID()), Long.toString(item2.getID())}
                );
        try{
            for(int i = 0; i < 2; i++){
                // The row order of the IN query is not fixed, so each id is read together with its
                // own order and the two stay paired by index.
                if(i == 0) c.moveToFirst(); else c.moveToNext();
                _ids[i] = c.getLong(c.getColumnIndexOrThrow(T_DRIVELIST._ID));
                orders[i] = c.getInt(c.getColumnIndexOrThrow(T_DRIVELIST.ORDER));
            }

            // These values bind in order to the five ? marks: the row matching _ids[0] gets
            // orders[1], and the other row gets orders[0]. For example, ids 10 and 20 with orders
            // 3 and 7 end as 10→7 and 20→3.
            Object[] argument = {_ids[0],orders[1], orders[0], _ids[0],_ids[1]};

            db.execSQL(
                    "UPDATE " + T_DRIVELIST.TableName
                            + " SET "
                            + T_DRIVELIST.ORDER + " = CASE WHEN _ID = ? THEN ? ELSE ? END "
                            + "WHERE _id IN(?, ?)"
                    , argument
            );

        }finally {
            c.close();
        }
    }

    /**
     * A drive that T_SPLIT or T_JOIN still refers to is only flagged DELETED=1, so those rows keep
     * a valid DriveID. A drive with no references is removed outright.
     */
    public void drivelist_Delete(DriveItem item){
        String[] itemID = new String[]{Long.toString(item.getID())};
        int processCount = 0;
        // Sums this drive's references from T_SPLIT and T_JOIN into one scalar row. For example,
        // two split jobs and one join job give 3, so the drive is only flagged.
        Cursor c = db.rawQuery("SELECT (SELECT COUNT(*) FROM "+ T_SPLIT.TableName+" WHERE "+T_SPLIT.DriveItemID+"=?)"
                + "+(SELECT COUNT(*) FROM "+ T_JOIN.TableName+" WHERE "+T_JOIN.DriveItemID+"=?)", new String[]{itemID[0], itemID[0]});
        // The query yields a single row; if none came back, processCount stays 0 and the row is
        // deleted.
        while(c.moveToNext()){
            processCount = c.getInt(0);
        }
        c.close();

        // The delete or flag runs in a transaction; endTransaction rolls it back if anything
        // throws before setTransactionSuccessful.
        db.beginTransaction();
        try{
            if(processCount == 0){
                db.delete(T_DRIVELIST.TableName, T_DRIVELIST._ID + "=?", itemID);
            }else{
                db.execSQL("UPDATE "+T_DRIVELIST.TableName+" SET "+T_DRIVELIST.DELETED+"=1 WHERE "+T_DRIVELIST._ID+"=?", itemID);
            }

            db.setTransactionSuccessful();

        }finally{
            db.endTransaction();
        }
    }

    /**
     * Removes the rows drivelist_Delete only flagged, once no T_SPLIT or T_JOIN row points at them
     * any more.
     */
    public void drivelist_DeleteUnuse(){
        db.beginTransaction();
        try{
            // Only rows with DELETED=1 are candidates, and each must be absent from the DriveID
            // columns of both job tables, so live drives are never removed here.
            db.execSQL("DELETE FROM "+ T_DRIVELIST.TableName+" WHERE "+T_DRIVELIST.DELETED+"=1 AND "
                            + T_DRIVELIST._ID + " NOT IN ( SELECT " + T_SPLIT.DriveItemID + " FROM "+ T_SPLIT.TableName + ")"
                            + " AND " + T_DRIVELIST._ID + " NOT IN ( SELECT " + T_JOIN.DriveItemID + " FROM "+ T_JOIN.TableName + ")"
                    );

            db.setTransactionSuccessful();

        }finally{
            db.endTransaction();
        }
    }

    public void drivelist_Insert(DriveItem item){
        // The id is the current time in milliseconds and is written back into the passed item, so
        // the caller can use it after the insert.
        item.setID(System.currentTimeMillis());
        Object[] argument = {item.getID()
                , item.getName()
                , item.getUserName()
                , item.getKeyType()
                , item.getKey()
        };
        // SORTKEY is computed inside the statement as one more than the highest existing value,
        // flagged rows included. An empty table gives COALESCE(NULL,0)+1 = 1, and keys 1, 2, 5
        // give 6. New rows always start with DELETED=0.
        db.execSQL(
                "INSERT INTO " + T_DRIVELIST.TableName + " ("
             +	T_DRIVELIST._ID 		+	" ,"
             +	T_DRIVELIST.ORDER + 	" ,"
             +	T_DRIVELIST.NAME			+	" ,"
             +	T_DRIVELIST.USERNAME		+	" ,"
             +	T_DRIVELIST.KEYTYPE		+	" ,"
             +	T_DRIVELIST.REFRESH_KEY +	" ,"
             +	T_DRIVELIST.DELETED	+	""
             +	") "
             + "VALUES (?, "
             + "(SELECT COALESCE(MAX("+T_DRIVELIST.ORDER+"),0)+1 FROM "+T_DRIVELIST.TableName+")"
             + ", ?, ?, ?, ?, 0)"
             , argument
        );

    }

    /**
     * Rewrites only NAME and REFRESH_KEY for the item's id. USERNAME and KEYTYPE keep their
     * inserted values, and an id with no row changes nothing.
     */
    public void drivelist_Update(DriveItem item){
        Object[] argument = {item.getName()
                , item.getKey()
                , item.getID()
        };
        db.execSQL(
                "UPDATE "+T_DRIVELIST.TableName
             +  " SET "+T_DRIVELIST.NAME+" = ?"
             +  " ,"    +T_DRIVELIST.REFRESH_KEY+" = ?"
             +  " WHERE "+T_DRIVELIST._ID+" = ?"
             , argument
        );

    }

	public ArrayList<DriveItem> drivelist_GetDriveArray() {
		ArrayList<DriveItem> drive = new ArrayList<DriveItem>();
		// Lists only live drives (DELETED=0), in SORTKEY order, so flagged drives drop out of the
		// list.
		Cursor c = db.rawQuery("SELECT * FROM " + T_DRIVELIST.TableName
				+ " WHERE " + T_DRIVELIST.DELETED + "=0"
				+ " ORDER BY " + T_DRIVELIST.ORDER, null);
		try {
			// Returns the empty list early; the finally block still closes the cursor.
			if (c.getCount() == 0) return drive;

			while (c.moveToNext()) {
				DriveItem buf = new DriveItem();
				buf.setID(c.getLong(c.getColumnIndexOrThrow(T_DRIVELIST._ID)));
				buf.setName(c.getString(c.getColumnIndexOrThrow(T_DRIVELIST.NAME)));
				buf.setUserName(c.getString(c.getColumnIndexOrThrow(T_DRIVELIST.USERNAME)));
				buf.setKeytype(c.getInt(c.getColumnIndexOrThrow(T_DRIVELIST.KEYTYPE)));
				buf.setKey(c.getString(c.getColumnIndexOrThrow(T_DRIVELIST.REFRESH_KEY)));
				drive.add(buf);
			}
			return drive;
		} finally {
			c.close();
		}
	}

	public DriveItem drivelist_GetDriveItem(long _id) {
		DriveItem buf = null;
		// There is no DELETED filter here, so a flagged drive can still be looked up by id;
		// returns null when no row matches.
		Cursor c = db.rawQuery("SELECT * FROM " + T_DRIVELIST.TableName
				+ " WHERE " + T_DRIVELIST._ID + " = " + _id, null);
		try {
			if (c.getCount() == 0) return buf;

			c.moveToFirst();
			buf = new DriveItem();
			buf.setID(c.getLong(c.getColumnIndexOrThrow(T_DRIVELIST._ID)));
			buf.setName(c.getString(c.getColumnIndexOrThrow(T_DRIVELIST.NAME)));
			buf.setUserName(c.getString(c.getColumnIndexOrThrow(T_DRIVELIST.USERNAME)));
			buf.setKeytype(c.getInt(c.getColumnIndexOrThrow(T_DRIVELIST.KEYTYPE)));
			buf.setKey(c.getString(c.getColumnIndexOrThrow(T_DRIVELIST.REFRESH_KEY)));
			return buf;
		} finally {
			c.close();
		}
	}




    public static class T_DRIVELIST {
        public final static String  TableName	= "T_DRIVELIST";
        public final static String 	_ID			= "_id";
        public final static String 	ORDER		= "SORTKEY";
        public final static String	NAME		= "NAME";
        public final static String 	USERNAME	= "USERNAME";
        public final static String	KEYTYPE		= "KEYTYPE";
        public final static String	REFRESH_KEY	= "REFRESH_KEY";
        public final static String	DELETED		= "DELETED";
    }

    /**
     * Columns shared by the split and join tables. T_SPLIT and T_JOIN inherit these static names,
     * so T_SPLIT._ID and T_JOIN._ID both read this field.
     */
    public static class T_BASE{
        public final static String 		_ID				= "_id";
        public final static String		STATUS			= "Status";
        public final static String	 	DriveItemID		= "DriveID";
        public final static String 		TimeFrom		= "TimeFrom";
        public final static String 		TimeTo			= "TimeTo";
        public final static String		OverWrite		= "Overwrite";
        public final static String		Notify			= "Notify";
        public final static String		MaxTask			= "MaxTask";
        public final static String		SIZE_TOTAL		= "SIZE_TOTAL";
    }

    public static class T_SPLIT extends T_BASE{
        public final static String  TableName	= "T_SPLIT";
        public final static String InFileID		= "InFileID";
        public final static String OutFolderID	= "OutFolderID";
        public final static String OutFolderName	= "OutFolderName";
        public final static String SplitType	= "SplitType";
        public final static String SplitValue	= "SplitValue";
    }

    /**
     * Does not extend T_BASE, so it declares its own _id and Status names.
     */
    public static class T_SPLIT_DETAIL{
        public final static String TableName	= "T_SPLIT_DETAIL";
        public final static String _ID			= "_id";
        public final static String No			= "No";
        public final static String STATUS		= "Status";
        public final static String OutFileName	= "OutFileName";
        public final static String SIZE_FROM	= "Size_From";
        public final static String ErrMessage	= "Error_Message";
        public final static String SIZE_TOTAL	= "Size_Total";
    }

    public static class T_JOIN extends T_BASE{
        public final static String TableName	= "T_JOIN";
        public final static String OutFileName	= "OutFileID";
        public final static String InFolderID	= "InFolderID";
        public final static String InFolderName	= "InFolderName";
    }

    public static class T_JOIN_DETAIL{
        public final static String TableName	= "T_JOIN_DETAIL";
        public final static String _ID			= "_id";
        public final static String No			= "No";
        public final static String STATUS		= "Status";
        public final static String InFileID		= "InFileID";
        public final static String InFileName	= "InFileName";
        public final static String SIZE_FROM	= "Size_From";
        public final static String ErrMessage	= "Error_Message";
        public final static String SIZE_TOTAL	= "Size_Total";
    }
}
