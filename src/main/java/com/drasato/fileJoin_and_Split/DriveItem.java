/*
 * Holds one drive entry as read from or written to T_DRIVELIST. It maps the entry's integer key
 * type to an icon, a display label and a drive access object. E_KEYTYPE values are what DBAccess
 * stores in the KEYTYPE column, and the static helpers and getDrv switch on them. KEYTYPE_COPY_COM
 * gets no icon, label or access object from any of them.
 */
package com.drasato.fileJoin_and_Split;

import android.content.Context;

import com.drasato.driveapi.AbstructDriveAccess;
import com.drasato.driveapi.DriveAccess_CIFS;
import com.drasato.driveapi.DriveAccess_DropBox;
import com.drasato.driveapi.DriveAccess_Google;
import com.drasato.driveapi.DriveAccess_Local;
import com.drasato.driveapi.DriveAccess_SkyDrive;

public class DriveItem {
	public static class E_KEYTYPE {
		public final static int KEYTYPE_LOCAL = 0;
		public final static int KEYTYPE_GOOGLE = 1;
		public final static int KEYTYPE_SKYDRV = 2;
		public final static int KEYTYPE_DROPBOX = 3;
		public final static int KEYTYPE_COPY_COM = 4;
		public final static int KEYTYPE_NETWORK = 9999;
	}

	/**
	 * Returns a drawable id for the type, or -1 for KEYTYPE_COPY_COM and any value not listed.
	 */
	public static int get_icon(int i) {
		int result = -1;
		switch (i) {
			case E_KEYTYPE.KEYTYPE_GOOGLE:
				result = R.drawable.ic_googledrive;
				break;
			case E_KEYTYPE.KEYTYPE_SKYDRV:
				result = R.drawable.ic_skydrive;
				break;
			case E_KEYTYPE.KEYTYPE_DROPBOX:
				result = R.drawable.ic_dropbox;
				break;

			case E_KEYTYPE.KEYTYPE_LOCAL:
				result = R.drawable.ic_localfolder;
				break;
			case E_KEYTYPE.KEYTYPE_COPY_COM:
				break;
			case E_KEYTYPE.KEYTYPE_NETWORK:
				result = R.drawable.ic_network;
		}
		return result;
	}

	/**
	 * Uses the same mapping to a string resource; -1 becomes null, so COPY_COM and unknown types
	 * give no text instead of a resource lookup.
	 */
	public static String get_string(Context context, int i) {
		int result = -1;
		switch (i) {
			case E_KEYTYPE.KEYTYPE_GOOGLE:
				result = R.string.drv_google;
				break;
			case E_KEYTYPE.KEYTYPE_SKYDRV:
				result = R.string.drv_skydrive;
				break;
			case E_KEYTYPE.KEYTYPE_DROPBOX:
				result = R.string.drv_Dropbox;
				break;

			case E_KEYTYPE.KEYTYPE_LOCAL:
				result = R.string.drv_local;
				break;
			case E_KEYTYPE.KEYTYPE_COPY_COM:
				break;
			case E_KEYTYPE.KEYTYPE_NETWORK:
				result = R.string.drv_Network;
		}
		return result == -1 ? null : context.getString(result);
	}

	/**
	 * Builds an in-memory entry for the local folder with id 0 and an empty user name and key;
	 * this method does not write it to the database.
	 */
	public static DriveItem LocalBuilder() {
		DriveItem result = new DriveItem();
		result.setID(0L);
		result.setName(App.app.getString(R.string.drv_local));
		result.setUserName("");
		result.setKey("");
		result.setKeytype(E_KEYTYPE.KEYTYPE_LOCAL);
		return result;
	}

	private long m_id;
	private String m_name;
	private String m_username;
	/**
	 * DBAccess reads and writes this value through the REFRESH_KEY column.
	 */
	private String m_key;
	private int m_keytype;

	/**
	 * Creates a new access object on each call, chosen by m_keytype. COPY_COM and unknown types
	 * give null, so callers must check the result.
	 */
	public AbstructDriveAccess getDrv(Context context) {
		AbstructDriveAccess result;

		switch (m_keytype) {
			case E_KEYTYPE.KEYTYPE_DROPBOX:
				result = new DriveAccess_DropBox();
				break;
			case E_KEYTYPE.KEYTYPE_GOOGLE:
				result = new DriveAccess_Google();
				break;
			case E_KEYTYPE.KEYTYPE_LOCAL:
				result = new DriveAccess_Local();
				break;
			case E_KEYTYPE.KEYTYPE_NETWORK:
				result = new DriveAccess_CIFS();
				break;
			case E_KEYTYPE.KEYTYPE_SKYDRV:
				result = new DriveAccess_SkyDrive();
				break;
			default:
				result = null;
		}
		return result;
	}

	public void setID(long id) {
		this.m_id = id;
	}

	public long getID() {
		return m_id;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		this.m_name = name;
	}

	public String getUserName() {
		return m_username;
	}

	public void setUserName(String username) {
		this.m_username = username;
	}

	public String getKey() {
		return m_key;
	}

	public void setKey(String key) {
		this.m_key = key;
	}

	public int getKeyType() {
		return m_keytype;
	}

	public void setKeytype(int keytype) {
		this.m_keytype = keytype;
	}

}
