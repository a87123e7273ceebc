/*
 * A compound input of a number field and a unit spinner that holds a size in bytes. Spinner
 * position 0 means bytes, 1 means units of 1024 and 2 means units of 1024 squared. Typing reparses
 * the text into bytes through the watcher, and choosing a unit redraws the text from the stored
 * size with the watcher detached. Text events are forwarded to an optional outside listener, the
 * final one only after the size has been updated.
 */
package com.drasato.fileJoin_and_Split;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.Locale;

public class View_filesize extends LinearLayout {

    private Context c;

    public View_filesize(Context context, AttributeSet atts) {
        super(context, atts);
        c = context;
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        et_filesize = new EditText(c);
        et_filesize.setGravity(Gravity.RIGHT);
        et_filesize.addTextChangedListener(onChange_filesize);
        sp_unit = new Spinner(c);
        // The unit list is loaded only outside the layout editor, so in the editor the spinner
        // stays empty.
        if (!this.isInEditMode()) {
            ad_unit = new ArrayAdapter<String>(c, android.R.layout.simple_spinner_item,
                    this.getResources().getStringArray(R.array.arr_unit));
            ad_unit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp_unit.setAdapter(ad_unit);
        }
        sp_unit.setOnItemSelectedListener(onItemSelected_unit);
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the text field take the remaining width while the spinner keeps its own
        // width.
        p1.weight = 1; p1.gravity = Gravity.CENTER_VERTICAL;
        p2.weight = 0; p2.gravity = Gravity.CENTER_VERTICAL;
        this.addView(et_filesize, p1);
        this.addView(sp_unit, p2);
    }

    private EditText et_filesize;
    private Spinner sp_unit;
    private ArrayAdapter<String> ad_unit;
    public void requestFocus_edit()
    {
        et_filesize.requestFocus();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // The state is passed to both child widgets.
        et_filesize.setEnabled(enabled);
        sp_unit.setEnabled(enabled);
    }

    /**
     * Size in bytes. This is the stored value, and the text only shows it in the selected unit.
     */
    private long size = 0;

    /**
     * afterTextChanged is forwarded only after size has been recomputed, so this listener can read
     * getSize() there.
     */
    private TextWatcher onTextChenge = null;
    public void setTextChangedListener(TextWatcher event)
    { onTextChenge = event; }

    /**
     * The redraw sets the text, which fires the watcher and reparses it. For example, 1,000,000
     * bytes at position 2 shows "0.954", and size becomes 1,000,341.
     */
    public void setSize(long newsize)
    {
        size = newsize;
        redrawSize();
    }

    private void redrawSize()
    {
        // Any position other than 0 to 2, such as no selection, leaves the text unchanged.
        // Locale.US fixes the decimal point as '.', which Double.parseDouble reads back.
        switch (sp_unit.getSelectedItemPosition())
        {
            case 0:
                et_filesize.setText(Long.toString(size));
                break;
            case 1:
                et_filesize.setText(String.format(Locale.US,
                        "%.3f", (double) size / 1024.0d));
                break;
            case 2:
                et_filesize.setText(String.format(Locale.US,
                        "%.3f", (double) size / 1024.0d / 1024.0d));
                break;
        }
    }

    public long getSize()
    { return size; }

    public void setSelection(int position)
    { sp_unit.setSelection(position); }

    private TextWatcher onChange_filesize = new TextWatcher() {

        public void onTextChanged(CharSequence s,int start,int before,int count) {
            if (onTextChenge != null) { onTextChenge.onTextChanged(s, start, before, count); }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (onTextChenge != null) { onTextChenge.beforeTextChanged(s, start, count, after); }
        }

        public void afterTextChanged(Editable s) {
            // Starting at 0 means empty or unparsable text gives size 0. Otherwise "1.5" at
            // position 1 gives 1536, and any fraction of a byte is truncated.
            size = 0;
            try {
                double invalue = Double.parseDouble(et_filesize.getText().toString());
                switch (sp_unit.getSelectedItemPosition()) {
                    case 0:
                        size = (long)invalue;
                        break;
                    case 1:
                        size = (long)(invalue * 1024);
                        break;
                    case 2:
                        size = (long)(invalue * 1024 * 1024);
                        break;
                }
            } catch (NumberFormatException e) {}
            if (onTextChenge != null) { onTextChenge.afterTextChanged(s); }
        }
    };

    private AdapterView.OnItemSelectedListener onItemSelected_unit
            = new AdapterView.OnItemSelectedListener()
    {
        public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
            // Redraw in the new unit without recomputing the stored size from the text
            et_filesize.removeTextChangedListener(onChange_filesize);
            // Position 0 accepts whole numbers only; the scaled units also allow a decimal point.
            et_filesize.setInputType(pos == 0 ?
                            InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_FLAG_DECIMAL
            );
            redrawSize();
            et_filesize.addTextChangedListener(onChange_filesize);
        }
        public void onNothingSelected(AdapterView<?> adapter) {}
    };
}
