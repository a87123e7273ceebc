/*
 * Blocking wrapper over Apache HttpClient for three kinds of call: text GET or POST returning the
 * body as a string, streamed download through a callback, and streamed upload by POST or PUT with
 * a body pulled from a callback. Each call builds its own DefaultHttpClient from getBasePalam and
 * shuts its connection manager down in finally. A status outside 2xx becomes a gtException
 * carrying the status and body. Thread interruption, or a request aborted with the message
 * "Request aborted", is treated as cancellation: the call returns false or null instead of
 * throwing. Timeout and charset are static fields, so setTimeout and setEncode affect every
 * instance.
 */
package com.drasato.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class GtHttp{
	//set Method	
	public static final int Get = 0;
	public static final int Post = 1;
	public static final int Put = 2;

	/**
	 * Shared by all instances and used for both the connect timeout and the socket read timeout:
	 * 180000 ms.
	 */
	private static int timeout = 3 * 60 * 1000; //3 minutes. unit is millisecond
	private static String enc = "UTF-8";

	/**
	 * Changes the static charset for every instance. It sets the request content charset and
	 * decodes error or result bodies in getBinary and putBinary.
	 */
	public void setEncode(String encode){
		enc = encode;
	}

	public void setTimeout(int v){
		timeout = v;
	}

	public String get(String url) throws gtException{
		return getString(url, null, Get, null);
	}

	public String get(String url, RequestPropaties[] r) throws gtException{
		return getString(url, null, Get, r);
	}

	/**
	 * The data is sent as a form-urlencoded body.
	 */
	public String post(String url, String data) throws gtException{
		return getString(url, data, Post, 
				new RequestPropaties[]{ new RequestPropaties(
					"Content-Type", 
					"application/x-www-form-urlencoded")});
	}

	/**
	 * Feeds the response body to the callback in chunks. Returns true once the stream ends, or
	 * false when cancelled.
	 */
	public boolean getBinary(
			String url,
			RequestPropaties[] r,
			IGetCallback callback) throws gtException{

		HttpGet get = new HttpGet(url);
		if ( r != null ){
			for(RequestPropaties rp : r){
				get.setHeader(rp.key, rp.value);
			}
		}

		DefaultHttpClient http = new DefaultHttpClient(getBasePalam());

		try{
			HttpResponse response = http.execute(get);

			int st = response.getStatusLine().getStatusCode();
			interrupt_check();

			// st/100 keeps only the hundreds digit, so 404 gives 4 and is rejected, while 200 to
			// 299 pass. The error body goes into the exception message.
			if (st/100 != 2){
				String result = EntityUtils.toString(
						response.getEntity(), enc);
				throw new gtException(ErrCD.ER_ErrorResult, st,
						"code = " + st +
						"\n" +
						result);
			}

			// -1 when the server sends no length; it is passed to the callback unchanged.
			long totalsize = response.getEntity().getContentLength();

			InputStream in = response.getEntity().getContent();
			final int BUF_SIZE = 64*1024;
			byte[] buf = new byte[BUF_SIZE];
			int pos = 0;
			int size = 0;
			do
			{
				interrupt_check();
				// Each read fills the buffer from pos, so the callback gets full 64 KiB blocks
				// except for the final one. Example: with pos at 40000, the read asks for at most
				// 25536 bytes. If all arrive, pos + size reaches 65536, so the whole buffer is
				// delivered and pos resets to 0.
				size = in.read(buf, pos, BUF_SIZE - pos);

				// At end of stream the bytes gathered since the last full block are flushed, and
				// the loop ends because size <= 0.
				if (size <= 0) {
					//if EOF, return data
					if ( pos > 0 )
						callback.onGetdata(buf, pos, totalsize);
				}
				else if (pos + size < BUF_SIZE)
					pos = pos + size;
				else{
					callback.onGetdata(buf, BUF_SIZE, totalsize);
					pos = 0;
				}
			} while(size > 0);
		}catch (Exception e) {
			// A gtException from the status check or from the callback passes through unchanged.
			// Other exceptions are wrapped unless they count as cancellation.
			if ( e instanceof gtException ) throw (gtException)e;
			if ( !CancelCheck(e) ){
				throw new gtException(e);
			}
			else return false;
		}finally{
			//shutdown Stream and Http connection.
			http.getConnectionManager().shutdown();
		}
		return true;
	}

	/**
	 * The body comes from repeated onSetdata calls. request is cast to an entity-enclosing type,
	 * so method must be Post or Put. Returns the response body, or null when cancelled.
	 */
	public String putBinary(
			String url,
			int method,
			RequestPropaties[] r,
			final ISetCallback callback,
			long size) throws gtException{

		String result = null;
		HttpUriRequest request = null;
		switch(method){
			case Post:
				request = new HttpPost(url);
				break;
			case Put:
				request = new HttpPut(url);
				break;
		}

		// Lets the anonymous entity hand an exception raised inside writeTo back to the catch
		// block below, since writeTo may only throw IOException.
		class ErrChecker{
			public Exception e = null;
		}
		final HttpUriRequest req = request;
		final ErrChecker err = new ErrChecker();

		// writeTo pulls chunks until the callback returns null. On any exception, including
		// interruption, it records the exception and aborts the request, which makes execute fail.
		BasicHttpEntity httpEntity = new BasicHttpEntity() {
			public void writeTo(OutputStream out) throws IOException {
				while(true) {
					try {
						interrupt_check();
						ISetCallback.setInfo d = callback.onSetdata();
						if (d == null) return;
						out.write(d.data, 0, d.size);
					} catch (Exception e) {
						err.e = e;
						req.abort();
						return;
					}
					out.flush();
				}
			}
		};
		// Sent as Content-Length, so the callback's chunks are expected to total exactly size
		// bytes.
		httpEntity.setContentLength(size);

		((HttpEntityEnclosingRequestBase)request).setEntity(httpEntity);

		if ( r != null ){
			for(RequestPropaties rp : r){
				request.setHeader(rp.key, rp.value);
			}
		}

		DefaultHttpClient http = new DefaultHttpClient(getBasePalam());

		try {
			HttpResponse response = http.execute(request);

			int st = response.getStatusLine().getStatusCode();
			interrupt_check();

			result = EntityUtils.toString(
					response.getEntity(), enc);

			if (st/100 != 2)
				throw new gtException(ErrCD.ER_ErrorResult, st,
						"code = " + st +
						"\n" +
						result);
		} catch (Exception e) {
			// The exception recorded during writeTo replaces the one caused by the abort, so the
			// caller sees the real cause. An InterruptedException recorded there still counts as
			// cancellation.
			if ( err.e != null ) e = err.e;
			if ( e instanceof gtException ) throw (gtException)e;
			boolean res = CancelCheck(e);

			if ( !res )
				throw new gtException(e);
		} finally {
			//shutdown Stream and Http connection.
			http.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * Handles only Get and Post. The body is always decoded as UTF-8, whatever enc holds.
	 */
	private String getString(String url, String data, int method, RequestPropaties[] r) throws gtException{
		String Result = null;

		DefaultHttpClient http = new DefaultHttpClient(getBasePalam());

		try{
			HttpUriRequest request = null;
			switch(method)
			{
				case Get:
					request = new HttpGet(url);
					break;
				case Post:
					request = new HttpPost(url);
					if ( data != null )
						((HttpPost)request).setEntity(new StringEntity(data));
					break;
			}
			if ( r != null )
			{
				for(RequestPropaties rp : r)
				{
					request.setHeader(rp.key, rp.value);
				}
			}
			HttpResponse response = http.execute(request);

			int st = response.getStatusLine().getStatusCode();
			interrupt_check();
			Result = EntityUtils.toString(response.getEntity(), "UTF-8");

			if (st/100 != 2){
				throw new gtException(ErrCD.ER_ErrorResult, st, "code = " + st + "\n" + Result);
			}
		}catch (Exception e) {
			if ( e instanceof gtException ) throw (gtException)e;
			boolean res = CancelCheck(e);

			if ( !res )
				throw new gtException(e);
			else return null;
		}finally{
			//shutdown Stream and Http connection.
			http.getConnectionManager().shutdown();
		}
		return Result;
	}

	private HttpParams getBasePalam(){
		// for HTTP Client.
		HttpParams objHttpParams = new BasicHttpParams();

		HttpConnectionParams.setSocketBufferSize(objHttpParams, 0);

		// for Time Out
		HttpConnectionParams.setSoTimeout(objHttpParams, timeout);
		HttpConnectionParams.setConnectionTimeout(objHttpParams, timeout);

		// for Encode.
		HttpProtocolParams.setContentCharset(objHttpParams, enc);
		HttpProtocolParams.setVersion(objHttpParams, HttpVersion.HTTP_1_1);

		return objHttpParams;
	}

	/**
	 * Cancellation means an InterruptedException, or an IOException whose message is exactly
	 * "Request aborted". Anything else is reported as an error.
	 */
	private boolean CancelCheck(Exception e){
		if(e instanceof InterruptedException) return true;
		else if(e instanceof IOException &&
				"Request aborted".equals(e.getMessage())) return true;
		else return false;
	}
	
	/**
	 * Thread.sleep(0) throws InterruptedException when the current thread has been interrupted,
	 * which gives a cheap cancellation point without pausing.
	 */
	private void interrupt_check() throws InterruptedException{
		Thread.sleep(0);
	}
	
	/**
	 * Values used for gtException.type. Msg maps each one to text, and unknown codes become
	 * "Unknown error" followed by the number.
	 */
	public static class ErrCD{
		public static final int ER_OtherException = 999;
		public static final int ER_ErrorResult = 0;
		public static final int ER_FileNotFound = 1;
		public static final int ER_FileDuplicate = 2;
		public static final int ER_FileNotDownload = 10;
		public static final String Msg(int code){
			String msg;
			switch(code){
				case ER_ErrorResult:
					msg = "Resut code error";
					break;
				case ER_FileNotFound:
					msg = "File Not Found";
					break;
				case ER_FileDuplicate:
					msg = "File Duplicate";
					break;
				case ER_FileNotDownload:
					msg = "This File can't Download";
					break;
				default:
					msg = "Unknown error " + code;
			}
			return msg;
		}
	}

	public static class gtException extends Exception{
		private static final long serialVersionUID = 4354980588265122673L;
		/**
		 * Stays ER_OtherException for wrapped throwables. code holds the HTTP status only when
		 * built with ER_ErrorResult.
		 */
		public int type = ErrCD.ER_OtherException;
		public int code = 0;
		public int getCode(){ return code; }

		public gtException(Throwable obj){
			// The message is the wrapped class name and its message on separate lines, and the
			// original is kept as the cause.
			super(obj.getClass().getName() + "\n" + obj.getMessage());
			initCause(obj);
		}

		public gtException(int exTyoe, int code, String additionalmsg){
			super(ErrCD.Msg(exTyoe) + "\n" + additionalmsg);
			this.type = exTyoe;
			this.code = code;
		}
	}

	public interface IGetCallback{
		public void onGetdata(byte[] data, long size, long totalsize) throws Exception;
	}

	public interface ISetCallback{
		public setInfo onSetdata() throws Exception;
		public boolean onDuplicate();

		/**
		 * One upload chunk: size counts the valid bytes at the start of data. The int constructor
		 * allocates the buffer and leaves size at 0 for the producer to set.
		 */
		public static class setInfo{
			public byte[] data;
			public int size;

			public setInfo(int bufsize){
				this.data = new byte[bufsize];
			}

			/*
			 * Make setInfo from String
			 */
			public setInfo(String data){
				// Encodes with the platform default charset.
				this.data = data.getBytes();
				this.size = this.data.length;
			}
		}
	}

	/**
	 * Builds a multipart boundary: a fixed run of hyphens followed by 40 characters drawn at
	 * random from a 64-character set.
	 */
	public static String generateBoundary(){
		final String pattern = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_";
		Random rand = new Random();
		String result = "";

		for(int i = 0; i < 40; i++){
			int index = rand.nextInt(pattern.length());
			result += pattern.substring(index, index+1);
		}
		return "---------------------------" + result;
	}

	/**
	 * A header name and value applied with setHeader, so a later pair with the same name replaces
	 * an earlier one.
	 */
	public static class RequestPropaties
	{
		private String key;
		private String value;
		public RequestPropaties(String k, String v)
		{
			key = k;
			value = v;
		}
	}
}
