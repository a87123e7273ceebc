// Stand-in for the CIFS proxy app (package com.drasato.cifsproxy, service action com.drasato.cifsproxyservice),
// the separate program that reaches SMB shares for CIFSProxy over AIDL. This one does the real file work on a
// local folder: smb://[domain;]user[:password]@server/path names <folder>/path (server resolved by the JVM).
// Every object it creates gets a numeric handle until DeleteObject; directories are named with a trailing '/';
// errors come back through ex with a message and an NT status code. install() is the host's part: it
// "installs" the package (versionCode 2) and hands this binder to bindService for that action, as Android would.
package standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Parcel;

import com.drasato.cifsproxy.CIFSProxyException;
import com.drasato.cifsproxy.ICIFSProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import static org.robolectric.Shadows.shadowOf;

public class CIFSProxyService extends ICIFSProxy.Stub {
	static final int NT_INVALID_HANDLE = 0xC0000008, NT_ACCESS_DENIED = 0xC0000022, NT_NAME_INVALID = 0xC0000033,
			NT_NAME_NOT_FOUND = 0xC0000034, NT_BAD_NETWORK_NAME = 0xC00000CC, NT_NOT_A_DIRECTORY = 0xC0000103;

	private final File root;
	private final Map<Long, Object> objects = new ConcurrentHashMap<Long, Object>();
	private final AtomicLong next = new AtomicLong(1);

	private static class Smb {
		final String url;
		final File file;
		final boolean isServer;
		Smb(String url, File file, boolean isServer) {
			this.url = url;
			this.file = file;
			this.isServer = isServer;
		}
	}

	private static class Fail extends Exception {
		final int code;
		Fail(String message, int code) {
			super(message);
			this.code = code;
		}
	}

	public CIFSProxyService(File root) {
		this.root = root;
	}

	/** Installs the proxy app stand-in over folder and returns it. */
	public static CIFSProxyService install(Application app, File folder) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.drasato.cifsproxy";
		pi.versionCode = 2;
		pi.versionName = "2";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		shadowOf(app.getPackageManager()).installPackage(pi);
		CIFSProxyService service = new CIFSProxyService(folder);
		Intent i = new Intent("com.drasato.cifsproxyservice").setPackage(pi.packageName);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i,
				new ComponentName(pi.packageName, "com.drasato.cifsproxy.CIFSProxyService"), service);
		return service;
	}

	private interface Call<T> {
		T run() throws Exception;
	}

	// Runs one call; a failure is written into ex (the generated code's out parameter) and def is returned.
	private static <T> T call(CIFSProxyException ex, T def, Call<T> c) {
		try {
			return c.run();
		} catch (Exception e) {
			int code = e instanceof Fail ? ((Fail) e).code
					: e instanceof UnknownHostException ? NT_BAD_NETWORK_NAME : NT_ACCESS_DENIED;
			Parcel p = Parcel.obtain();
			p.writeString(e instanceof Fail ? e.getMessage() : e.toString());
			p.writeInt(code);
			p.setDataPosition(0);
			ex.readFromParcel(p);
			p.recycle();
			return def;
		}
	}

	private long put(Object o) {
		long id = next.getAndIncrement();
		objects.put(id, o);
		return id;
	}

	@SuppressWarnings("unchecked")
	private <T> T get(long id, Class<T> type) throws Fail {
		Object o = objects.get(id);
		if (!type.isInstance(o)) {
			throw new Fail("invalid handle " + id, NT_INVALID_HANDLE);
		}
		return (T) o;
	}

	private Smb smb(String url) throws Exception {
		if (url == null || !url.startsWith("smb://")) {
			throw new Fail("invalid URL: " + url, NT_NAME_INVALID);
		}
		String s = url.substring(6);
		int at = s.indexOf('@');
		int slash = s.indexOf('/', at + 1);
		String server = slash < 0 ? s.substring(at + 1) : s.substring(at + 1, slash);
		String path = slash < 0 ? "" : s.substring(slash + 1);
		if (server.length() == 0 || path.contains("//")) {
			throw new Fail("no server or an empty path name: " + url, NT_NAME_INVALID);
		}
		InetAddress.getByName(server);
		File f = new File(root, path);
		if (!f.getCanonicalPath().startsWith(root.getCanonicalPath())) {
			throw new Fail("invalid path: " + url, NT_NAME_INVALID);
		}
		return new Smb(url, f, path.replace("/", "").length() == 0);
	}

	private Smb existing(long id) throws Exception {
		Smb f = get(id, Smb.class);
		if (!f.file.exists()) {
			throw new Fail("The system cannot find the file specified: " + f.url, NT_NAME_NOT_FOUND);
		}
		return f;
	}

	@Override
	public void DeleteObject(long id, CIFSProxyException ex) {
		call(ex, null, () -> {
			Object o = objects.remove(id);
			if (o instanceof java.io.Closeable) {
				((java.io.Closeable) o).close();
			}
			return null;
		});
	}

	@Override
	public long NbtAddress_getByName(String host, CIFSProxyException ex) {
		return call(ex, 0L, () -> put(InetAddress.getByName(host)));
	}

	@Override
	public long[] NbtAddress_getAllByName(String host, int type, String scope, String host_address, CIFSProxyException ex) {
		return call(ex, new long[0], () -> {
			InetAddress[] all = InetAddress.getAllByName(host);
			long[] r = new long[all.length];
			for (int i = 0; i < all.length; i++) {
				r[i] = put(all[i]);
			}
			return r;
		});
	}

	@Override
	public String NbtAddress_getInetAddress(long id, CIFSProxyException ex) {
		return call(ex, null, () -> get(id, InetAddress.class).getHostAddress());
	}

	@Override
	public long UniAddress_getByName(String host, CIFSProxyException ex) {
		return call(ex, 0L, () -> put(InetAddress.getByName(host)));
	}

	@Override
	public String UniAddress_getHostAddress(long id, CIFSProxyException ex) {
		return call(ex, null, () -> get(id, InetAddress.class).getHostAddress());
	}

	@Override
	public long SmbFile(String url, CIFSProxyException ex) {
		return call(ex, 0L, () -> put(smb(url)));
	}

	@Override
	public long SmbFile_length(long id, CIFSProxyException ex) {
		return call(ex, 0L, () -> {
			Smb f = existing(id);
			return f.file.isDirectory() ? 0L : f.file.length();
		});
	}

	@Override
	public String SmbFile_getName(long id, CIFSProxyException ex) {
		return call(ex, null, () -> {
			Smb f = get(id, Smb.class);
			if (f.isServer) {
				return f.url.substring(f.url.indexOf('@') + 1).replace("/", "") + "/";
			}
			return f.file.getName() + (f.file.isDirectory() ? "/" : "");
		});
	}

	@Override
	public String SmbFile_getPath(long id, CIFSProxyException ex) {
		return call(ex, null, () -> get(id, Smb.class).url);
	}

	@Override
	public long[] SmbFile_listFiles(long id, CIFSProxyException ex) {
		return call(ex, null, () -> {
			Smb f = existing(id);
			if (!f.file.isDirectory()) {
				throw new Fail(f.url + " is not a directory", NT_NOT_A_DIRECTORY);
			}
			if (!f.isServer && !f.url.endsWith("/")) {
				throw new Fail(f.url + " directory must end with '/'", NT_NAME_INVALID);
			}
			String base = f.url.endsWith("/") ? f.url : f.url + "/";
			File[] children = f.file.listFiles();
			long[] r = new long[children.length];
			for (int i = 0; i < children.length; i++) {
				File c = children[i];
				r[i] = put(new Smb(base + c.getName() + (c.isDirectory() ? "/" : ""), c, false));
			}
			return r;
		});
	}

	@Override
	public boolean SmbFile_isDirectory(long id, CIFSProxyException ex) {
		return call(ex, false, () -> get(id, Smb.class).file.isDirectory());
	}

	@Override
	public boolean SmbFile_isFile(long id, CIFSProxyException ex) {
		return call(ex, false, () -> get(id, Smb.class).file.isFile());
	}

	@Override
	public long SmbFile_getCreateTime(long id, CIFSProxyException ex) {
		return call(ex, 0L, () -> Files.readAttributes(existing(id).file.toPath(), BasicFileAttributes.class)
				.creationTime().toMillis());
	}

	@Override
	public long SmbFile_getLastModified(long id, CIFSProxyException ex) {
		return call(ex, 0L, () -> existing(id).file.lastModified());
	}

	@Override
	public int SmbFile_getAttributes(long id, CIFSProxyException ex) {
		// jcifs' ATTR_READONLY 0x01, ATTR_HIDDEN 0x02, ATTR_DIRECTORY 0x10, ATTR_ARCHIVE 0x20
		return call(ex, 0, () -> {
			File f = existing(id).file;
			boolean ro = !Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OWNER_WRITE);
			return (f.isDirectory() ? 0x10 : 0x20) | (ro ? 0x01 : 0) | (f.isHidden() ? 0x02 : 0);
		});
	}

	@Override
	public void SmbFile_setCreateTime(long id, CIFSProxyException ex, long time) {
		call(ex, null, () -> Files.setAttribute(existing(id).file.toPath(), "basic:creationTime", FileTime.fromMillis(time)));
	}

	@Override
	public void SmbFile_setLastModified(long id, CIFSProxyException ex, long time) {
		call(ex, null, () -> existing(id).file.setLastModified(time));
	}

	@Override
	public void SmbFile_setAttributes(long id, CIFSProxyException ex, int attr) {
		call(ex, null, () -> existing(id).file.setWritable((attr & 0x01) == 0, false));
	}

	@Override
	public void SmbFile_delete(long id, CIFSProxyException ex) {
		call(ex, null, () -> {
			Smb f = existing(id);
			if (!f.file.delete()) {
				throw new Fail("cannot delete " + f.url, NT_ACCESS_DENIED);
			}
			return null;
		});
	}

	private long output(Smb f, boolean append) throws Exception {
		if (f.file.isDirectory()) {
			throw new Fail(f.url + " is a directory", NT_ACCESS_DENIED);
		}
		return put(new FileOutputStream(f.file, append));
	}

	@Override
	public long SmbFileOutputStream1(long file, CIFSProxyException ex) {
		return call(ex, 0L, () -> output(get(file, Smb.class), false));
	}

	@Override
	public long SmbFileOutputStream2(long file, boolean append, CIFSProxyException ex) {
		return call(ex, 0L, () -> output(get(file, Smb.class), append));
	}

	@Override
	public long SmbFileOutputStream3(String url, CIFSProxyException ex) {
		return call(ex, 0L, () -> output(smb(url), false));
	}

	@Override
	public long SmbFileOutputStream4(String url, boolean append, CIFSProxyException ex) {
		return call(ex, 0L, () -> output(smb(url), append));
	}

	@Override
	public long SmbFileOutputStream5(String url, int share, CIFSProxyException ex) {
		return call(ex, 0L, () -> output(smb(url), false));
	}

	@Override
	public void SmbFileOutputStream_write1(long id, byte[] b, CIFSProxyException ex) {
		call(ex, null, () -> { get(id, OutputStream.class).write(b); return null; });
	}

	@Override
	public void SmbFileOutputStream_write2(long id, byte[] b, int off, int len, CIFSProxyException ex) {
		call(ex, null, () -> { get(id, OutputStream.class).write(b, off, len); return null; });
	}

	@Override
	public void SmbFileOutputStream_write3(long id, int b, CIFSProxyException ex) {
		call(ex, null, () -> { get(id, OutputStream.class).write(b); return null; });
	}

	@Override
	public void SmbFileOutputStream_close(long id, CIFSProxyException ex) {
		call(ex, null, () -> { get(id, OutputStream.class).close(); return null; });
	}

	private long input(Smb f) throws Exception {
		if (!f.file.isFile()) {
			throw new Fail("The system cannot find the file specified: " + f.url, NT_NAME_NOT_FOUND);
		}
		return put(new FileInputStream(f.file));
	}

	@Override
	public long SmbFileInputStream1(String url, CIFSProxyException ex) {
		return call(ex, 0L, () -> input(smb(url)));
	}

	@Override
	public long SmbFileInputStream2(long file, CIFSProxyException ex) {
		return call(ex, 0L, () -> input(get(file, Smb.class)));
	}

	@Override
	public int SmbFileInputStream_read1(long id, byte[] b, CIFSProxyException ex) {
		return call(ex, -1, () -> get(id, InputStream.class).read(b));
	}

	@Override
	public int SmbFileInputStream_read2(long id, byte[] b, int off, int len, CIFSProxyException ex) {
		return call(ex, -1, () -> get(id, InputStream.class).read(b, off, len));
	}

	@Override
	public int SmbFileInputStream_read3(long id, CIFSProxyException ex) {
		return call(ex, -1, () -> get(id, InputStream.class).read());
	}

	@Override
	public void SmbFileInputStream_close(long id, CIFSProxyException ex) {
		call(ex, null, () -> { get(id, InputStream.class).close(); return null; });
	}
}
