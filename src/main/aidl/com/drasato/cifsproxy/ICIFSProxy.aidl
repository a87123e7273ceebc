package com.drasato.cifsproxy;

import com.drasato.cifsproxy.CIFSProxyException;

interface ICIFSProxy {
	void DeleteObject(long id, out CIFSProxyException ex);

	long NbtAddress_getByName(String host, out CIFSProxyException ex);
	long[] NbtAddress_getAllByName(String host, int type, String scope, String host_address, out CIFSProxyException ex);
	String NbtAddress_getInetAddress(long id, out CIFSProxyException ex);
	long UniAddress_getByName(String host, out CIFSProxyException ex);
	String UniAddress_getHostAddress(long id, out CIFSProxyException ex);

	long SmbFile(String url, out CIFSProxyException ex);
	long SmbFile_length(long id, out CIFSProxyException ex);
	String SmbFile_getName(long id, out CIFSProxyException ex);
	String SmbFile_getPath(long id, out CIFSProxyException ex);
	long[] SmbFile_listFiles(long id, out CIFSProxyException ex);
	boolean SmbFile_isDirectory(long id, out CIFSProxyException ex);
	boolean SmbFile_isFile(long id, out CIFSProxyException ex);
	long SmbFile_getCreateTime(long id, out CIFSProxyException ex);
	long SmbFile_getLastModified(long id, out CIFSProxyException ex);
	int SmbFile_getAttributes(long id, out CIFSProxyException ex);
	void SmbFile_setCreateTime(long id, out CIFSProxyException ex, long time);
	void SmbFile_setLastModified(long id, out CIFSProxyException ex, long time);
	void SmbFile_setAttributes(long id, out CIFSProxyException ex, int attr);
	void SmbFile_delete(long id, out CIFSProxyException ex);

	long SmbFileOutputStream1(long file, out CIFSProxyException ex);
	long SmbFileOutputStream2(long file, boolean append, out CIFSProxyException ex);
	long SmbFileOutputStream3(String url, out CIFSProxyException ex);
	long SmbFileOutputStream4(String url, boolean append, out CIFSProxyException ex);
	long SmbFileOutputStream5(String url, int share, out CIFSProxyException ex);
	void SmbFileOutputStream_write1(long id, in byte[] b, out CIFSProxyException ex);
	void SmbFileOutputStream_write2(long id, in byte[] b, int off, int len, out CIFSProxyException ex);
	void SmbFileOutputStream_write3(long id, int b, out CIFSProxyException ex);
	void SmbFileOutputStream_close(long id, out CIFSProxyException ex);

	long SmbFileInputStream1(String url, out CIFSProxyException ex);
	long SmbFileInputStream2(long file, out CIFSProxyException ex);
	int SmbFileInputStream_read1(long id, inout byte[] b, out CIFSProxyException ex);
	int SmbFileInputStream_read2(long id, inout byte[] b, int off, int len, out CIFSProxyException ex);
	int SmbFileInputStream_read3(long id, out CIFSProxyException ex);
	void SmbFileInputStream_close(long id, out CIFSProxyException ex);
}
