/*
 * Holds the options and progress state of a file job stored as a database row, and lets the user
 * edit those options in a dialog. Subclasses load a row through initFromCursor, which reads the
 * columns every job shares, and they supply persistence, status updates, title and size. A job
 * keeps an array of DetailInfo parts, each with its own offset, size, status and error text.
 * ShowOption writes the edited options back into the same object, and only when OK is pressed.
 */
package com.drasato.fileJoin_and_Split.Structures;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.drasato.fileJoin_and_Split.R;

import java.io.Serializable;

public abstract class BaseInfo implements Serializable {

    private static final long serialVersionUID = -5175531215952184316L;

    /**
     * The options default to overwrite on, notify on and three tasks until a subclass constructor
     * or a cursor replaces them.
     */
    public boolean isOverWrite = true;
    public boolean isNotify = true;
    public int MaxTasks = 3;
    /**
     * _id is the row key of the job; timeFrom and timeTo are written together with status by the
     * subclass's status update.
     */
    public long _id, driveItemID, timeFrom, timeTo;
    public int status = 0;
    public DetailInfo[] details;
    public abstract void updateStatus();
    public abstract void updateStatusDetail(int detailNo);

    public abstract long getSize();

    protected abstract void initFromID(long _id, boolean withDetail);

    /**
     * Throws if any named column is missing from the cursor.
     */
    protected void initFromCursor(Cursor c) {
        this._id = c.getLong(c.getColumnIndexOrThrow("_id"));
        driveItemID = c.getLong(c.getColumnIndexOrThrow("DriveID"));
        status = c.getInt(c.getColumnIndexOrThrow("Status"));
        // Flags are stored as integers, so any non-zero value reads as true.
        isOverWrite = (c.getInt(c.getColumnIndexOrThrow("Overwrite")) != 0);
        isNotify = (c.getInt(c.getColumnIndexOrThrow("Notify")) != 0);
        MaxTasks = c.getInt(c.getColumnIndexOrThrow("MaxTask"));
        timeFrom = c.getLong(c.getColumnIndexOrThrow("TimeFrom"));
        timeTo = c.getLong(c.getColumnIndexOrThrow("TimeTo"));
    }

    public abstract String getTitle(boolean full);

    public abstract long insertTable();

    public int intId() {
        // The long remainder by Integer.MIN_VALUE keeps the magnitude below 2^31, so a
        // non-negative _id always fits an int. For example, _id 20,000,000,000 gives
        // 4,000,000,000, and 4,000,000,000 minus 2,147,483,648 leaves 1,852,516,352.
        return (int)((_id / 5) % Integer.MIN_VALUE);
    }

    /**
     * Builds three "label: value" lines for overwrite, notify and the task count, so MaxTasks 3
     * ends the text with ": 3".
     */
    public String GetOptionText(Context c) {
        return new StringBuilder()
                .append(c.getString(R.string.label_option_ovr)).append(": ")
                .append(c.getString(isOverWrite ? R.string.yes : R.string.no))
                .append("\n")
                .append(c.getString(R.string.label_option_notify)).append(": ")
                .append(c.getString(!isNotify ? R.string.no : R.string.yes))
                .append("\n")
                .append(c.getString(R.string.label_option_multiline)).append(": ")
                .append(MaxTasks)
                .toString();
    }

    public static void ShowOption(final Context context, final BaseInfo bi, final Runnable onOK) {
        // A local holder lets the anonymous OK listener reach the widgets through one final
        // reference.
        class DAT {
            public CheckBox ch_overwrite, ch_notify;
            public Spinner sp_multirun;
        }
        final DAT d = new DAT();

        LinearLayout v = new LinearLayout(context);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View.inflate(context, R.layout.view_processoption, v);
        d.ch_overwrite = (CheckBox)v.findViewById(R.id.ck_overwrite);
        d.ch_overwrite.setChecked(bi.isOverWrite);
        d.ch_notify = (CheckBox)v.findViewById(R.id.ck_notify);
        d.ch_notify.setChecked(bi.isNotify);
        d.sp_multirun = (Spinner)v.findViewById(R.id.sp_multirun);
        // Spinner positions start at zero, so MaxTasks 3 selects position 2, and the OK handler
        // adds the 1 back.
        d.sp_multirun.setSelection(bi.MaxTasks - 1);

        // Cancel has no listener, so bi keeps its values. Only OK copies the widget states into bi
        // and then runs onOK if one was given.
        new AlertDialog.Builder(context)
                .setTitle(R.string.label_config)
                .setView(v)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    bi.isOverWrite = d.ch_overwrite.isChecked();
                    bi.isNotify = d.ch_notify.isChecked();
                    bi.MaxTasks = d.sp_multirun.getSelectedItemPosition() + 1;
                    if (onOK != null) onOK.run();
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    /**
     * One part of a job. In a join, start is the part's byte offset within the output and size is
     * its length; status and errMsg track the part apart from the job.
     */
    public static abstract class DetailInfo implements Serializable {
        private static final long serialVersionUID = 75029376326374271L;

        public long start = 0, size = 0;
        public int status = 0;
        public String errMsg = null;

        public abstract String getName();

    }

}
