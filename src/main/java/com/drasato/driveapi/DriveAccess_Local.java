/*
 * Exposes the device's own file system through the same drive interface, using java.io with no
 * network. startSession must come first, because the storage list at the root needs the stored
 * Context. Listings wrap each File in a fileinfo whose id is its absolute path. Reads stream the
 * file in chunks to a callback, and writes pull chunks from a callback into parent/name.
 */
package com.drasato.driveapi;

import android.content.Context;

import com.drasato.commonlib.Common;
import com.drasato.http.GtHttp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The device's storage as a drive. A file's id is its absolute path; the root (id "") lists the
 * storages.
 */
public class DriveAccess_Local extends AbstructDriveAccess {
	private Context m_context;

	@Override
	public void startSession(Context c) throws GtHttp.gtException {
		m_context = c;
	}

	@Override
	public driveinfo getDriveInfo() throws GtHttp.gtException {
		// There is no account, so name and mail are empty; the root id "" is what getFileList
		// treats as the storage list.
		return new driveinfo("", "", new fileinfo(fileinfo.TYPE_FOLDER, "", "", null));
	}

	@Override
	public ArrayList<fileinfo> getFileList(fileinfo base, IFileListCallback callback) throws GtHttp.gtException {
		ArrayList<fileinfo> result = new ArrayList<fileinfo>();
		ArrayList<File> files = new ArrayList<File>();
		if (base.id.length() == 0) {
			// ルートはストレージの一覧です。
			for (Common.Strage s : Common.getStoragePaths(m_context)) files.add(new File(s.path));
		} else {
			File[] list = new File(base.id).listFiles();
			// listFiles gives null when the path is not a readable folder, and that is reported as
			// file-not-found.
			if (list == null)
				throw new GtHttp.gtException(GtHttp.ErrCD.ER_FileNotFound, 0, base.id);
			for (File f : list) files.add(f);
		}
		for (File f : files) {
			String path = f.getAbsolutePath();
			// ストレージは先頭の"/"を除いたパスを名前にします。
			fileinfo file = new fileinfo(f.isDirectory() ? fileinfo.TYPE_FOLDER : fileinfo.TYPE_FILE,
					base.id.length() == 0 ? path.substring(1) : f.getName(), path, base.id);
			file.size = f.length();
			if (callback == null || callback.checkFile(file))
				result.add(file);
		}
		return result;
	}

	@Override
	public boolean getFile(fileinfo file, GtHttp.IGetCallback callback) throws GtHttp.gtException {
		try {
			File f = new File(file.id);
			FileInputStream in = new FileInputStream(f);
			try {
				// Reads 64 KiB at a time and passes each chunk with the count read and the total
				// file length.
				byte[] data = new byte[0x10000];
				int ret;
				while ((ret = in.read(data)) > 0) {
					callback.onGetdata(data, ret, f.length());
				}
			} finally {
				in.close();
			}
			return true;
		} catch (InterruptedException e) {
			return false;
		} catch (Exception e) {
			// Any other failure, such as a missing file, becomes a gtException.
			throw new GtHttp.gtException(e);
		}
	}

	@Override
	public fileinfo setFile(fileinfo file, long fileSize, GtHttp.ISetCallback callback) throws GtHttp.gtException {
		try {
			File f = new File(file.parent + "/" + file.name);
			// 同名ファイルがあれば確認し、falseなら何も書きません。
			if (f.exists() && !callback.onDuplicate())
				return null;
			// An existing file is truncated and rewritten.
			FileOutputStream out = new FileOutputStream(f);
			try {
				GtHttp.ISetCallback.setInfo data;
				// Writes until the callback returns null.
				while ((data = callback.onSetdata()) != null) {
					out.write(data.data, 0, data.size);
				}
			} finally {
				out.close();
			}
			// The same fileinfo is returned, filled in with the new id and size.
			file.id = f.getAbsolutePath();
			file.size = f.length();
			return file;
		} catch (InterruptedException e) {
			// An interrupt raised by the callback gives null.
			return null;
		} catch (Exception e) {
			throw new GtHttp.gtException(e);
		}
	}
}
