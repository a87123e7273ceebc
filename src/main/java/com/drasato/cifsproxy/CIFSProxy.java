/*
 * Binds to a separately installed proxy service app and exposes its service-side SMB objects as
 * local Java objects. The constructor checks the installed service version and then binds. Once
 * onServiceConnected has stored the binder in mService and run on_connect, the factory methods and
 * inner classes can make calls. Each remote object is a long handle held by an inner-class
 * instance, and it is released through DeleteObject when that instance is finalized. Every call
 * passes a fresh CIFSProxyException for the service to fill in; a set message becomes a thrown
 * error, and binder failures map to code -1.
 */
package com.drasato.cifsproxy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Inside this class the name Exception means the nested CIFSProxy.Exception declared below, not
 * java.lang.Exception, so every throws clause and new Exception here uses that type.
 */
public class CIFSProxy {
    private final Context c;
    private ServiceConnection mServiceConnection;
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected; volatile
     * because the binding callback sets it on the main thread while wrappers may be used from
     * other threads.
     */
    private volatile ICIFSProxy mService = null;
    private static final String package_name = "com.drasato.cifsproxy";
    /**
     * Used as the intent action when binding, paired with package_name so the intent is explicit.
     */
    private static final String sevice_name = "com.drasato.cifsproxyservice";

    /**
     * Wraps a service-side address object by handle; only getNbtAddressByName and
     * getNbtAddressAllByName create it, through the private constructor.
     */
    public class NbtAddress {
        /**
         * Handle of the service-side object; the wrapper keeps it until finalize passes it to
         * DeleteObject.
         */
        private final long m_id;

        private NbtAddress(long id) {
            this.m_id = id;
        }

        /**
         * Releases the service-side object when this wrapper is garbage collected; the release
         * sits in finally so it still runs if the superclass finalizer throws.
         */
        @Override
        protected void finalize() throws Throwable {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                super.finalize();
            } finally {
                CIFSProxy.this.mService.DeleteObject(this.m_id, ex);
            }
        }

        /**
         * Gets the address as text from the service and parses it locally; a service-reported
         * error and a binder failure both surface as an UnknownHostException without the service's
         * message.
         */
        public InetAddress getInetAddress() throws UnknownHostException {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                String s = CIFSProxy.this.mService.NbtAddress_getInetAddress(this.m_id, ex);
                if (ex.isError()) {
                    throw new UnknownHostException();
                }
                return InetAddress.getByName(s);
            } catch (RemoteException e) {
                throw new UnknownHostException();
            }
        }
    }

    /**
     * Same handle pattern as NbtAddress; only getUniAddressByName creates it.
     */
    public class UniAddress {
        private final long m_id;

        private UniAddress(long id) {
            this.m_id = id;
        }

        @Override
        protected void finalize() throws Throwable {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                super.finalize();
            } finally {
                CIFSProxy.this.mService.DeleteObject(this.m_id, ex);
            }
        }

        /**
         * Returns the service's text unchanged, unlike NbtAddress.getInetAddress, which parses it;
         * any failure becomes a bare UnknownHostException.
         */
        public String getHostAddress() throws UnknownHostException {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                String s = CIFSProxy.this.mService.UniAddress_getHostAddress(this.m_id, ex);
                if (ex.isError()) {
                    throw new UnknownHostException();
                }
                return s;
            } catch (RemoteException e) {
                throw new UnknownHostException();
            }
        }
    }

    /**
     * Proxy for a remote file or directory. Each getter and setter is one binder call on m_id,
     * with service errors rethrown as Exception carrying the service's code, and binder failures
     * rethrown with code -1.
     */
    public class File {
        private final long m_id;

        /**
         * Adopts a handle that the service has already created, as listFiles does for each child
         * entry.
         */
        private File(long id) {
            this.m_id = id;
        }

        /**
         * Asks the service to create a new object from an SMB URL, for example one built by
         * getURL.
         */
        private File(String url) throws Exception {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                this.m_id = CIFSProxy.this.mService.SmbFile(url, ex);
                if (ex.isError()) {
                    throw new Exception(ex);
                }
            } catch (RemoteException e) {
                // Code -1 marks a binder failure rather than an error reported by the service.
                throw new Exception(e.toString(), -1);
            }
        }

        @Override
        protected void finalize() throws Throwable {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                super.finalize();
            } finally {
                CIFSProxy.this.mService.DeleteObject(this.m_id, ex);
            }
        }

        /**
         * Every getter follows one pattern: a fresh error record, one binder call, then an isError
         * check before the result is returned, because the service reports failure through the
         * record rather than by throwing.
         */
        public long length() throws Exception {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                long result = CIFSProxy.this.mService.SmbFile_length(this.m_id, ex);
                if (ex.isError()) {
                    throw new Exception(ex);
                }
                return result;
            } catch (RemoteException e) {
                throw new Exception(e.toString(), -1);
            }
        }

        public String getName() throws Exception {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                String result = CIFSProxy.this.mService.SmbFile_getName(this.m_id, ex);
                if (ex.isError()) {
                    throw new Exception(ex);
                }
                return result;
            } catch (RemoteException e) {
                throw new Exception(e.toString(), -1);
            }
        }

        public String getPath() throws Exception {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                String result = CIFSProxy.this.mService.SmbFile_getPath(this.m_id, ex);
                if (ex.isError()) {
                    throw new Exception(ex);
                }
                return result;
            } catch (RemoteException e) {
                throw new Exception(e.toString(), -1);
            }
        }

        /**
         * Each returned handle becomes a new File wrapper that owns it, so every child is released
         * separately when it is collected; an empty handle array gives an empty result.
         */
        public File[] listFiles() throws Exception {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                long[] handles = CIFSProxy.this.mService.SmbFile_listFiles(this.m_id, ex);
                if (ex.isError()) {
                    throw new Exception(ex);
                }
                File[] result = new File[handles.length];
                for (int i = 0; i < handles.length; i++) {
                    result[i] = new File(handles[i]);
                }
                return result;
            } catch (RemoteException e) {
                throw new Exception(e.toString(), -1);
            }
        }

        public boolean isDirectory() throws Exception {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                boolean result = CIFSProxy.this.mService.SmbFile_isDirectory(this.m_id, ex);
                if (ex.isError()) {
                    throw new Exception(ex);
                }
                return result;
            } catch (RemoteException e) {
                throw new Exception(e.toString(), -1);
            }
        }

        public boolean isFile() throws Exception {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                boolean result = CIFSProxy.this.mService.SmbFile_isFile(this.m_id, ex);
                if (ex.isError()) {
                    throw new Exception(ex);
                }
                return result;
            } catch (RemoteException e) {
                throw new Exception(e.toString(), -1);
            }
        }

        public long getCreateTime() throws Exception {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                long result = CIFSProxy.this.mService.SmbFile_getCreateTime(this.m_id, ex);
                if (ex.isError()) {
                    throw new Exception(ex);
                }
                return result;
            } catch (RemoteException e) {
                throw new Exception(e.toString(), -1);
            }
        }

        public long getLastModified() throws Exception {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                long result = CIFSProxy.this.mService.SmbFile_getLastModified(this.m_id, ex);
                if (ex.isError()) {
                    throw new Exception(ex);
                }
                return result;
            } catch (RemoteException e) {
                throw new Exception(e.toString(), -1);
            }
        }

        public int getAttributes() throws Exception {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                int result = CIFSProxy.this.mService.SmbFile_getAttributes(this.m_id, ex);
                if (ex.isError()) {
                    throw new Exception(ex);
                }
                return result;
            } catch (RemoteException e) {
                throw new Exception(e.toString(), -1);
            }
        }

        public void setCreateTime(long time) throws Exception {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                CIFSProxy.this.mService.SmbFile_setCreateTime(this.m_id, ex, time);
                if (ex.isError()) {
                    throw new Exception(ex);
                }
            } catch (RemoteException e) {
                throw new Exception(e.toString(), -1);
            }
        }

        public void setLastModified(long time) throws Exception {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                CIFSProxy.this.mService.SmbFile_setLastModified(this.m_id, ex, time);
                if (ex.isError()) {
                    throw new Exception(ex);
                }
            } catch (RemoteException e) {
                throw new Exception(e.toString(), -1);
            }
        }

        public void setAttributes(int attr) throws Exception {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                CIFSProxy.this.mService.SmbFile_setAttributes(this.m_id, ex, attr);
                if (ex.isError()) {
                    throw new Exception(ex);
                }
            } catch (RemoteException e) {
                throw new Exception(e.toString(), -1);
            }
        }

        /**
         * Removes the remote file through the service; the handle itself is still released only by
         * finalize.
         */
        public void delete() throws Exception {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                CIFSProxy.this.mService.SmbFile_delete(this.m_id, ex);
                if (ex.isError()) {
                    throw new Exception(ex);
                }
            } catch (RemoteException e) {
                throw new Exception(e.toString(), -1);
            }
        }
    }

    /**
     * Write stream on a remote file. The constructors map to differently numbered service calls: 1
     * and 2 take an existing File handle, 3 to 5 take a URL. All writes forward to the resulting
     * handle.
     */
    public class FileOutputStream extends OutputStream {
        private final long m_id;

        private FileOutputStream(String url) throws Exception {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                this.m_id = CIFSProxy.this.mService.SmbFileOutputStream3(url, ex);
                if (ex.isError()) {
                    throw new Exception(ex);
                }
            } catch (RemoteException e) {
                throw new Exception(e.toString(), -1);
            }
        }

        private FileOutputStream(String url, boolean append) throws Exception {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                this.m_id = CIFSProxy.this.mService.SmbFileOutputStream4(url, append, ex);
                if (ex.isError()) {
                    throw new Exception(ex);
                }
            } catch (RemoteException e) {
                throw new Exception(e.toString(), -1);
            }
        }

        private FileOutputStream(String url, int share) throws Exception {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                this.m_id = CIFSProxy.this.mService.SmbFileOutputStream5(url, share, ex);
                if (ex.isError()) {
                    throw new Exception(ex);
                }
            } catch (RemoteException e) {
                throw new Exception(e.toString(), -1);
            }
        }

        private FileOutputStream(File file) throws Exception {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                // Passes the File's existing handle instead of a URL, so the service opens the
                // stream on that same object.
                this.m_id = CIFSProxy.this.mService.SmbFileOutputStream1(file.m_id, ex);
                if (ex.isError()) {
                    throw new Exception(ex);
                }
            } catch (RemoteException e) {
                throw new Exception(e.toString(), -1);
            }
        }

        private FileOutputStream(File file, boolean append) throws Exception {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                this.m_id = CIFSProxy.this.mService.SmbFileOutputStream2(file.m_id, append, ex);
                if (ex.isError()) {
                    throw new Exception(ex);
                }
            } catch (RemoteException e) {
                throw new Exception(e.toString(), -1);
            }
        }

        /**
         * Each write is one binder round trip, so write(int) costs a call per byte; service errors
         * become an IOException with the service message.
         */
        @Override
        public void write(byte[] b) throws IOException {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                CIFSProxy.this.mService.SmbFileOutputStream_write1(this.m_id, b, ex);
                if (ex.isError()) {
                    throw new IOException(ex.getMessage());
                }
            } catch (RemoteException e) {
                throw new IOException(e.toString());
            }
        }

        /**
         * The whole array is sent together with off and len, and the service applies the range.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                CIFSProxy.this.mService.SmbFileOutputStream_write2(this.m_id, b, off, len, ex);
                if (ex.isError()) {
                    throw new IOException(ex.getMessage());
                }
            } catch (RemoteException e) {
                throw new IOException(e.toString());
            }
        }

        @Override
        public void write(int b) throws IOException {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                CIFSProxy.this.mService.SmbFileOutputStream_write3(this.m_id, b, ex);
                if (ex.isError()) {
                    throw new IOException(ex.getMessage());
                }
            } catch (RemoteException e) {
                throw new IOException(e.toString());
            }
        }

        /**
         * Does not call DeleteObject; the handle is released only in finalize, so a closed stream
         * still holds it until it is collected.
         */
        @Override
        public void close() throws IOException {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                CIFSProxy.this.mService.SmbFileOutputStream_close(this.m_id, ex);
                if (ex.isError()) {
                    throw new IOException(ex.getMessage());
                }
            } catch (RemoteException e) {
                throw new IOException(e.toString());
            }
        }

        @Override
        protected void finalize() throws Throwable {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                super.finalize();
            } finally {
                CIFSProxy.this.mService.DeleteObject(this.m_id, ex);
            }
        }
    }

    /**
     * Read stream on a remote file, opened from a URL (service call 1) or from an existing File
     * handle (service call 2).
     */
    public class FileInputStream extends InputStream {
        private final long m_id;

        private FileInputStream(String url) throws Exception {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                this.m_id = CIFSProxy.this.mService.SmbFileInputStream1(url, ex);
                if (ex.isError()) {
                    throw new Exception(ex);
                }
            } catch (RemoteException e) {
                throw new Exception(e.toString(), -1);
            }
        }

        private FileInputStream(File file) throws Exception {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                this.m_id = CIFSProxy.this.mService.SmbFileInputStream2(file.m_id, ex);
                if (ex.isError()) {
                    throw new Exception(ex);
                }
            } catch (RemoteException e) {
                throw new Exception(e.toString(), -1);
            }
        }

        /**
         * Returns the count reported by the service unchanged.
         */
        @Override
        public int read(byte[] b) throws IOException {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                int result = CIFSProxy.this.mService.SmbFileInputStream_read1(this.m_id, b, ex);
                if (ex.isError()) {
                    throw new IOException(ex.getMessage());
                }
                return result;
            } catch (RemoteException e) {
                throw new IOException(e.toString());
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                int result = CIFSProxy.this.mService.SmbFileInputStream_read2(this.m_id, b, off, len, ex);
                if (ex.isError()) {
                    throw new IOException(ex.getMessage());
                }
                return result;
            } catch (RemoteException e) {
                throw new IOException(e.toString());
            }
        }

        /**
         * One binder call per byte; the returned int is passed back exactly as the service gives
         * it.
         */
        @Override
        public int read() throws IOException {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                int result = CIFSProxy.this.mService.SmbFileInputStream_read3(this.m_id, ex);
                if (ex.isError()) {
                    throw new IOException(ex.getMessage());
                }
                return result;
            } catch (RemoteException e) {
                throw new IOException(e.toString());
            }
        }

        @Override
        public void close() throws IOException {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                CIFSProxy.this.mService.SmbFileInputStream_close(this.m_id, ex);
                if (ex.isError()) {
                    throw new IOException(ex.getMessage());
                }
            } catch (RemoteException e) {
                throw new IOException(e.toString());
            }
        }

        @Override
        protected void finalize() throws Throwable {
            CIFSProxyException ex = new CIFSProxyException();
            try {
                super.finalize();
            } finally {
                CIFSProxy.this.mService.DeleteObject(this.m_id, ex);
            }
        }
    }

    /**
     * Thrown by the factory methods, constructors and File operations; stream I/O and the address
     * getters throw IOException or UnknownHostException instead. Code -1 comes from a binder
     * failure or from a missing or outdated service; other codes come from the service.
     */
    public class Exception extends java.lang.Exception {
        private static final long serialVersionUID = 3459598739268105950L;
        private int m_code;

        public Exception(String message, int code) {
            super(message);
            this.m_code = code;
        }

        /**
         * Copies the service's code; the message comes from getMessage, so for a non-zero code it
         * already ends with " code = N".
         */
        public Exception(CIFSProxyException e) {
            super(e.getMessage());
            this.m_code = e.getCode();
        }

        public int getcode() {
            return this.m_code;
        }
    }

    /**
     * Call only after on_connect has run, because constructing the File makes a binder call
     * through mService.
     */
    public File getFileObject(String address) throws Exception {
        return new File(address);
    }

    /**
     * The version checks run first, so a missing or outdated service fails with code -1 before any
     * binding starts; for example, versionCode 1 throws the low-version error and 2 or higher
     * continues. The constructor returns before the connection exists, and on_connect signals when
     * wrappers can be used.
     */
    public CIFSProxy(Context context, final Runnable on_connect) throws Exception {
        this.c = context;
        int code = getVersionCode(context);
        if (code == -1) {
            throw new Exception("CIFS Proxy Service Not Found", -1);
        }
        if (code < 2) {
            throw new Exception("CIFS Proxy Service Version is low", -1);
        }
        // setPackage turns the action-only intent into an explicit one, which bindService requires
        // on current Android versions.
        Intent i = new Intent(sevice_name);
        i.setPackage(package_name);
        this.mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // asInterface wraps the raw binder in a typed interface; on_connect runs only
                // after mService is set, so the callback can use it at once.
                CIFSProxy.this.mService = ICIFSProxy.Stub.asInterface(service);
                on_connect.run();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // The service connection was lost; mService stays null until onServiceConnected
                // runs again.
                CIFSProxy.this.mService = null;
            }
        };
        // BIND_AUTO_CREATE starts the service if it is not running, and the binding lasts until
        // disconnect.
        context.bindService(i, this.mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Pairs with the bind made in the constructor; unbindService throws if the connection is no
     * longer registered, for example on a second call.
     */
    public void disconnect() {
        this.c.unbindService(this.mServiceConnection);
    }

    /**
     * Uses the URL-only constructor, which maps to service call 3; the append, share and File
     * overloads are reachable only from inside this class.
     */
    public FileOutputStream getFileOutputStreamObject(String address) throws Exception {
        return new FileOutputStream(address);
    }

    /**
     * URL-only input stream, which maps to service call 1.
     */
    public FileInputStream getFileInputStreamObject(String address) throws Exception {
        return new FileInputStream(address);
    }

    /**
     * Resolves the name in the service and wraps the returned handle; the new NbtAddress owns that
     * handle.
     */
    public NbtAddress getNbtAddressByName(String host) throws Exception {
        CIFSProxyException ex = new CIFSProxyException();
        try {
            long result = this.mService.NbtAddress_getByName(host, ex);
            if (ex.isError()) {
                throw new Exception(ex);
            }
            return new NbtAddress(result);
        } catch (RemoteException e) {
            throw new Exception(e.toString(), -1);
        }
    }

    /**
     * inet_address is sent as its textual host address, or as null when it is absent, because the
     * binder call takes a string. Each returned handle gets its own wrapper, and an empty array
     * gives an empty result.
     */
    public NbtAddress[] getNbtAddressAllByName(String host, int type, String scope, InetAddress inet_address) throws Exception {
        String host_address = null;
        CIFSProxyException ex = new CIFSProxyException();
        if (inet_address != null) {
            host_address = inet_address.getHostAddress();
        }
        try {
            long[] handles = this.mService.NbtAddress_getAllByName(host, type, scope, host_address, ex);
            if (ex.isError()) {
                throw new Exception(ex);
            }
            NbtAddress[] result = new NbtAddress[handles.length];
            for (int i = 0; i < handles.length; i++) {
                result[i] = new NbtAddress(handles[i]);
            }
            return result;
        } catch (RemoteException e) {
            throw new Exception(e.toString(), -1);
        }
    }

    /**
     * Resolves the name in the service; the returned handle is owned by the new UniAddress.
     */
    public UniAddress getUniAddressByName(String host) throws Exception {
        CIFSProxyException ex = new CIFSProxyException();
        try {
            long result = this.mService.UniAddress_getByName(host, ex);
            if (ex.isError()) {
                throw new Exception(ex);
            }
            return new UniAddress(result);
        } catch (RemoteException e) {
            throw new Exception(e.toString(), -1);
        }
    }

    public static String getURL(String domain, String server, String user, String password) {
        // No user name means no user info; the credentials are escaped so that reserved
        // characters stay part of them.
        if (user == null) {
            return "smb://" + server;
        }
        String url = "smb://";
        if (domain != null) {
            url += domain + ";";
        }
        url += Uri.encode(user);
        if (password != null) {
            url += ":" + Uri.encode(password);
        }
        return url + "@" + server;
    }

    /**
     * Returns null when the package is not installed or has no version name set.
     */
    public static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        String result = null;
        try {
            // Only the version fields of the result are read.
            PackageInfo pi = pm.getPackageInfo(package_name, PackageManager.GET_SERVICES);
            result = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    // Returns -1 when the proxy service package is not installed
    public static int getVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        int result = -1;
        try {
            PackageInfo pi = pm.getPackageInfo(package_name, PackageManager.GET_SERVICES);
            result = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }
}
