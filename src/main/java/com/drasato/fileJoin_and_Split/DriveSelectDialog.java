/*
 * Shows pick-one dialogs for drives: showItems lists drive entries, and showTypes lists the kinds
 * of drive that can be chosen. Both build an AlertDialog around an ArrayAdapter. Each then sets
 * its own item click listener on the dialog's list, so the chosen value reaches the callback and
 * the dialog is closed by hand. The two adapters share one row layout and fill it with an icon and
 * a label through DriveItem's static helpers.
 */
package com.drasato.fileJoin_and_Split;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class DriveSelectDialog {
    /**
     * Receives the picked value; it runs before the dialog is dismissed.
     */
    public static abstract interface onSelectItem<T> {
        public abstract void onSelect(T itemdata);
    }

    public static void showItems(final Activity activity, final onSelectItem<DriveItem> callback) {
        // The clicked position indexes this same list, which is why the listener captures it as a
        // final variable.
        final ArrayList<DriveItem> items = App.getDriveItemWithLocal();
        ItemAdapter la = new ItemAdapter(activity, items);
        // The builder gets a null click listener; clicks are handled by the listener set on the
        // list view below.
        final AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle(R.string.msg_driveselect)
                .setAdapter(la, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dlg.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                     @Override
                                                     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                         // A null callback is allowed; the dialog still
                                                         // closes without reporting a choice.
                                                         if (callback != null) callback.onSelect(items.get(position));
                                                         dlg.dismiss();
                                                     }
                                                 }
        );
        dlg.show();
    }

    public static void showTypes(final Activity activity, final onSelectItem<Integer> callback) {
        final TypeAdapter la = new TypeAdapter(activity);
        // Only these four kinds are offered, in this order, and local and COPY_COM are left out.
        // Each of the four has an icon and a label in DriveItem.
        la.add(DriveItem.E_KEYTYPE.KEYTYPE_NETWORK);
        la.add(DriveItem.E_KEYTYPE.KEYTYPE_GOOGLE);
        la.add(DriveItem.E_KEYTYPE.KEYTYPE_SKYDRV);
        la.add(DriveItem.E_KEYTYPE.KEYTYPE_DROPBOX);
        final AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle(R.string.msg_driveselect)
                .setAdapter(la, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dlg.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                     @Override
                                                     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                         if (callback != null) callback.onSelect(la.getItem(position));
                                                         dlg.dismiss();
                                                     }
                                                 }
        );
        dlg.show();
    }

    /**
     * Passes resource id 0 to super because getView builds every row itself.
     */
    private static class ItemAdapter extends ArrayAdapter<DriveItem> {

        Activity activity;

        public ItemAdapter(Context context, ArrayList<DriveItem> items) {
            super(context, 0, items);
            // The cast requires the context to be an Activity; both show methods pass one.
            activity = (Activity) context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DriveItem Item = getItem(position);
            // Builds a new row only when no recycled view is given. A reused view already holds
            // the inflated layout, so only the icon and the name are set again.
            if (convertView == null) {
                convertView = new LinearLayout(activity);
                ((LinearLayout) convertView).setOrientation(LinearLayout.VERTICAL);
                ((LinearLayout) convertView).setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                LinearLayout.inflate(activity, R.layout.view_drivelist, (LinearLayout) convertView);
            }
            if (Item != null) {
                ImageView iv_icon = (ImageView) convertView.findViewById(R.id.img_drive);
                TextView tv_name = (TextView) convertView.findViewById(R.id.lv_name);

                iv_icon.setImageResource(DriveItem.get_icon(Item.getKeyType()));
                tv_name.setText(Item.getName());
            }
            return convertView;
        }
    }

    private static class TypeAdapter extends ArrayAdapter<Integer> {

        Activity activity;

        public TypeAdapter(Context context) {
            // Starts empty; showTypes fills it with add().
            super(context, 0, new ArrayList<Integer>());
            activity = (Activity) context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Integer Item = getItem(position);
            if (convertView == null) {
                convertView = new LinearLayout(activity);
                ((LinearLayout) convertView).setOrientation(LinearLayout.VERTICAL);
                ((LinearLayout) convertView).setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                LinearLayout.inflate(activity, R.layout.view_drivelist, (LinearLayout) convertView);
            }
            if (Item != null) {
                ImageView iv_icon = (ImageView) convertView.findViewById(R.id.img_drive);
                TextView tv_name = (TextView) convertView.findViewById(R.id.lv_name);

                // Item is unboxed to int for the DriveItem helpers.
                iv_icon.setImageResource(DriveItem.get_icon(Item));
                tv_name.setText(DriveItem.get_string(activity, Item));
            }
            return convertView;
        }
    }
}
