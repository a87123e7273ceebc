/*
 * Implements the drive contract over a CIFS share through a CIFSProxy. Auth or NewAuth must run
 * first to set m_key, which getDriveInfo turns into the root id. startSession must then create
 * prox, which every listing and transfer uses. Ids are paths built by concatenation, and folder
 * ids end in '/', so a child's id is its parent's id followed by its name.
 */
package com.drasato.driveapi;

import android.content.Context;

import com.google.gson.Gson;
import com.drasato.cifsproxy.CIFSProxy;
import com.drasato.http.GtHttp;

import java.util.ArrayList;

public class DriveAccess_CIFS extends AbstructDriveAccess {
	final private Gson gson = new Gson();
	public static class KeyInfo
	{
		public String domain = null;
		public String server = "";
		public String user = "";
		public String pass = null;
		public String getURL()
		{
			return CIFSProxy.getURL(domain, server, user, pass);
		}
	}
	private KeyInfo m_key;
	@Override
	public String NewAuth(INewAuthCallback callback) throws GtHttp.gtException {
		// Installs a blank KeyInfo with a null domain and password and an empty server and user,
		// then returns the base class's empty string.
		m_key = new KeyInfo();
		return super.NewAuth(callback);
	}
	@Override
	public String Auth(String key) throws GtHttp.gtException {
		// The key is the JSON form of KeyInfo, and Auth hands it back unchanged.
		m_key = gson.fromJson(key, KeyInfo.class);
		return key;
	}
	private volatile CIFSProxy prox;

	@Override
	public void startSession(Context c) throws GtHttp.gtException
	{
		// The proxy's callback interrupts this calling thread, and the loop below spins until that
		// interrupt arrives; if it never comes, startSession never returns.
		final Thread th = Thread.currentThread(); 
		try{
			prox = new CIFSProxy(c,new Runnable(){
				@Override
				public void run() {
					th.interrupt();
				}});
		} catch (CIFSProxy.Exception e1) {
			throw new GtHttp.gtException(e1);
		}
		
		// 接続完了の割り込みがあるまで待機します。
		try {
			while(true) Thread.sleep(0);
		} catch (InterruptedException e) {
			// Catching the exception clears the interrupt status, so later sleeps on this thread
			// are not cut short.
			return;
		}
	}
	
	@Override
	public void endSession() {
		if(prox != null) prox.disconnect();
	}

	@Override
	public driveinfo getDriveInfo() throws GtHttp.gtException {
		final fileinfo root = new fileinfo(fileinfo.TYPE_FOLDER, "", m_key.getURL() + "/", null);
		return new driveinfo(m_key.user, "", root);
	}

	@Override
	public ArrayList<fileinfo> getFileList(fileinfo base, IFileListCallback callback) throws GtHttp.gtException
	{
		ArrayList<fileinfo> result = new ArrayList<fileinfo>();
		try {
			CIFSProxy.File[] cifsfiles = prox.getFileObject(base.id).listFiles();
			for(CIFSProxy.File cifsfile : cifsfiles)
			{
				final boolean isDirectory = cifsfile.isDirectory();
				final String name = cifsfile.getName();
				// Directory names arrive with a trailing '/', which is dropped from the name but
				// kept in the id: under "root/", "docs/" becomes name "docs" with id "root/docs/".
				final fileinfo file = new fileinfo(
						isDirectory ? fileinfo.TYPE_FOLDER : fileinfo.TYPE_FILE,
						isDirectory ? name.substring(0, name.length() - 1) : name,
						base.id + name, 
						base.id);
				file.size = cifsfile.length();
				if(callback == null || callback.checkFile(file))
					result.add(file);

			}
		} catch (CIFSProxy.Exception e) {
			throw new GtHttp.gtException(e);
		}
		return result;
	}

	@Override
	public boolean getFile(fileinfo file, GtHttp.IGetCallback callback) throws GtHttp.gtException {
		try {
			long totalsize = prox.getFileObject(file.id).length();
			// The 64 KiB buffer is reused for every read, so the callback must consume the first
			// ret bytes before it returns.
			byte[] data = new byte[0x10000];
			CIFSProxy.FileInputStream fi = prox.getFileInputStreamObject(file.id);
			try {
				int ret;
				while ((ret = fi.read(data)) > 0) {
					callback.onGetdata(data, ret, totalsize);
				}
			} finally {
				fi.close();
			}
			return true;
		} catch (InterruptedException e) {
		} catch (Exception e) {
			throw new GtHttp.gtException(e);
		}
		// Reached only when an InterruptedException stops the download; other failures are wrapped
		// in gtException.
		return false;
	}
	
	@Override
	public fileinfo setFile(fileinfo file, long fileSize, GtHttp.ISetCallback callback)
			throws  GtHttp.gtException
	{
		try {
			try {
				// Folder ids end with "/", as getFileList and getDriveInfo build them.
				file.id = file.parent + file.name;
				// The existence check asks the share through the CIFS proxy.
				if(prox.getFileObject(file.id).isFile())
				{
					// A false answer keeps the existing file and returns null without writing
					// anything.
					if(!callback.onDuplicate())
					{
						return null;
					}
				}

				CIFSProxy.FileOutputStream fo = prox.getFileOutputStreamObject(file.id);
				try {
					while (true) {
						// The callback supplies chunks until it returns null, which ends the
						// upload.
						GtHttp.ISetCallback.setInfo data = callback.onSetdata();
						if (data == null)
							break;
						fo.write(data.data, 0, data.size);
					}
				} finally {
					fo.close();
				}
			} catch (InterruptedException e) {
				return null;
			}

			// Returns the same fileinfo object, now carrying the id it was written under.
			return file;
		} catch (Exception e) {
			throw new GtHttp.gtException(e);
		}
	}

}
