/*
 * Defines the contract a storage back end implements: authentication, session start and end, drive
 * info, folder listing, download and upload, using the nested driveinfo and fileinfo value types.
 * The authentication and session methods have empty defaults that return an empty string or do
 * nothing, for subclasses to override, while the transfer methods are abstract. A hand-written
 * Base64 encoder backs CreateCSRFToken.
 */
package com.drasato.driveapi;

import android.content.Context;

import com.drasato.http.GtHttp;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;

public abstract class AbstructDriveAccess {
	// エンドユーザ認証コールバック用インタフェイスです。
	public static interface INewAuthCallback
	{
		String getURL();
		// エンドユーザに認証画面を表示します。
		abstract void showAuthScreen(String url);
		// 認証画面を閉じる時に呼び出されます。
		void closeAuthScreen();
	}
	protected String CreateCSRFToken ()
	{
	    // 16 random bytes encode to 22 Base64 characters plus two '=' pads, 24 in all, which are
	    // then URL-encoded so '+', '/' and '=' survive in a query string.
	    byte c[] = new byte[16];
	    new SecureRandom().nextBytes(c);
	    String s = null;
	    try {
	        s = URLEncoder.encode (toBase64String (c), "UTF-8");
	    }
	    catch (UnsupportedEncodingException e) {
	        e.printStackTrace ();
	    }
	    // If the encoding exception is caught, the token returned is null.
	    return s;
	}
	public static String toBase64String(byte[] datas)
	{
	    String result = "";
	    final String b64table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	    int state = 0;
	    int carry = 0;
	    // Each byte is widened to int with sign extension, but every use masks it first, so
	    // negative bytes encode like their unsigned values.
	    for (int s: datas) {
	        // state is the position within a three-byte group, and carry holds the previous byte's
	        // low bits, already shifted into place for the next 6-bit index.
	        switch (state) {
	            case 0:
	                result += b64table.charAt( (s&0xFC) >>2);
	                carry = (s&0x03) << 4;
	                break;
	            case 1:
	                result += b64table.charAt(carry | ( (s&0xF0) >>4));
	                carry = (s&0x0F) << 2;
	                break;
	            case 2:
	                result += b64table.charAt(carry | ( (s&0xC0) >>6));
	                result += b64table.charAt( (s&0x3F));
	                carry = 0;
	                break;
	        }
	        state++;
	        state %= 3;
	    }
	    // A trailing partial group still has carry bits to flush: one leftover byte yields two
	    // characters, and two leftover bytes yield three.
	    if (datas.length % 3 != 0) {
	        result += b64table.charAt(carry);
	    }
	    int len = result.length ();
	    // 4文字単位になるまで"="で埋めます。
	    for (int i = 0; i < (4 - len % 4) % 4; i++) {
	        result += "=";
	    }
	    return result;
	}

	// 新規の認証処理
	public java.lang.String NewAuth(INewAuthCallback callback) throws GtHttp.gtException
	{
		return "";
	}
	// 取得済みのサービスキーを用いたログイン処理
	public java.lang.String Auth(String key) throws GtHttp.gtException
	{
		return "";
	}
	// エンドユーザ認証済みサービスキーを文字形式で取得します。
	public java.lang.String keyinfo()
	{
		return "";
	}
	// Driveとのセッションを開始します。
	public void startSession(Context c) throws GtHttp.gtException
	{
	}
	// 全操作が終わったら呼び出して、内部リソースの解放処理を行ってください。
	public void endSession()
	{
	}

	// ドライブの名前、メールアドレス、ルートフォルダです。
	public static class driveinfo{
		public final String name;
		public final String mailaddress;
		public final fileinfo rootfolder;
		public driveinfo(String name, String mailaddress, fileinfo root)
		{
			this.name = name;
			this.mailaddress = mailaddress;
			this.rootfolder = root;
		}
		
	}
	abstract public driveinfo getDriveInfo()
			throws GtHttp.gtException;

	// 種別とファイル情報とID
	public static class fileinfo implements Serializable{
		private static final long serialVersionUID = -8993994376283456033L;
		public static final int TYPE_FILE = 0;
		public static final int TYPE_FOLDER = 1;
		public final int type;
		/**
		 * Unlike type, these stay mutable, and DriveAccess_CIFS.setFile overwrites id. size stays
		 * 0 until a back end sets it.
		 */
		public String name;
		public String id;
		public String parent;
		public long size;

		public fileinfo(int type, String name, String id, String parent) {
			this.type = type;
			this.name = name;
			this.id = id;
			this.parent = parent;
		}
	}

	public static interface IFileListCallback{
		// 結果に含めるかを選別します。
		boolean checkFile(fileinfo file);
	}
	
	/**
	 * ディレクトリ中のファイルを取得します。
	 * @param file 取得するディレクトリ
	 * @param callback nullでなければ、結果に含めるファイルを選別します。
	 * @return ファイルの一覧
	 */
	abstract public ArrayList<fileinfo> getFileList(fileinfo file, IFileListCallback callback)
			throws GtHttp.gtException;
	
	// ファイルを取得します。
	abstract public boolean getFile(fileinfo file, GtHttp.IGetCallback callback)
			throws GtHttp.gtException;

	// ファイルをアップロードします。
	abstract public fileinfo setFile(fileinfo file, long fileSize, GtHttp.ISetCallback callback)
			throws GtHttp.gtException;
	
	
}
