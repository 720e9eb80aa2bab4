/*
 * Performs HTTP GET and POST calls against a URL and a body set through chainable setters. The
 * response comes back either as a string or written to a file under external storage. Each
 * retrying method repeats its NoRetry counterpart up to three times, back to back, until it gets a
 * non-null string or true. The NoRetry methods rely on two private helpers that build a fresh
 * client for each call and return the entity only for status 200. POST responses whose content
 * type begins with application/x-zip-compressed are inflated as raw deflate data, and a multipart
 * file upload follows the same retry pattern.
 */
package com.cylara.mobiaudit.util;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import com.cylara.mobiaudit.MobiAuditApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpHelper {
	private static final String TAG = HttpHelper.class.getName();

	String url;
	String postBody;
	String method="GET";

	/**
	 * Makes three attempts with no pause between them. A null result after all three means every
	 * attempt failed.
	 */
	public String get() {
		String result = null;
		for (int x = 0; x < 3; x++) {
			result = getNoRetry();
			if (result != null) {
				break;
			}
		}
		return result;
	}

	public boolean getAndWriteToFile(String fileName) {
		boolean result = false;
		for (int x = 0; x < 3; x++) {
			result = getAndWriteToFileNoRetry(fileName);
			if (result) {
				break;
			}
		}
		return result;
	}

	public boolean postAndWriteToFile(String fileName) {
		boolean result = false;
		for (int x = 0; x < 3; x++) {
			result = postAndWriteToFileNoRetry(fileName);
			if (result) {
				break;
			}
		}
		return result;
	}

	public boolean getAndWriteToFileNoRetry(String fileName) {
		boolean result = false;
		try {
			// A null entity means a non-200 status or a request error. The method then returns
			// false without touching the file.
			HttpEntity httpEntity = getHttpEntity(url);
			if (httpEntity != null) {
				InputStream is = httpEntity.getContent();
				// A folder failure is only logged. The download is dropped and false is returned,
				// so the retry wrapper tries again.
				if (FileHelper.createDirs(fileName)==false){
					Log.i(TAG,"WTF: createDirs failed: "+fileName);
				}
				else{
					File f = new File(Environment.getExternalStorageDirectory(), fileName);
					FileOutputStream fos=new FileOutputStream(f);
					IOUtils.copy(is, fos);
					fos.flush();
					fos.close();
					result = true;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@SuppressLint("NewApi")
	public boolean postAndWriteToFileNoRetry(String fileName) {
		boolean result = false;
		try {
			HttpEntity httpEntity = postHttpRequest(url, postBody);
			if (httpEntity != null) {
				InputStream is;
				// If the response has no Content-Type, getValue throws inside the try, and the
				// method returns false.
				Header contType = httpEntity.getContentType();
				// Inflater(true) reads deflate data that has no zlib header or checksum. Any other
				// content type is copied as received.
				if(contType.getValue().startsWith("application/x-zip-compressed")){
					InputStream zis = httpEntity.getContent();
					is = new InflaterInputStream(zis, new Inflater(true));
				}else{
					is = httpEntity.getContent();
				}
				if (FileHelper.createDirs(fileName)==false){
					Log.i(TAG,"WTF: createDirs failed: "+fileName);
				}
				else{
					File f = new File(Environment.getExternalStorageDirectory(), fileName);
					FileOutputStream fos=new FileOutputStream(f);
					IOUtils.copy(is, fos);
					fos.flush();
					fos.close();
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String post() {
		String result = null;
		for (int x = 0; x < 3; x++) {
			result = postNoRetry();
			if (result != null) {
				break;
			}
		}
		return result;
	}

	public String getNoRetry() {
		HttpEntity httpEntity = getHttpEntity(url);
		if (httpEntity == null) {
			return null;
		}
	    try {
			InputStream is = httpEntity.getContent();
			return IOUtils.toString(is);
		}
	    catch (Exception e) {
			e.printStackTrace();
			return null;
	    }
	}

	/**
	 * Decodes the same way as postAndWriteToFileNoRetry but returns the body as a string. Any
	 * exception, including a missing Content-Type, gives null.
	 */
	@SuppressLint("NewApi")
	public String postNoRetry() {
		String result = null;
		try {
			HttpEntity httpEntity = postHttpRequest(url, postBody);
			if (httpEntity == null) {
				return null;
			}
			InputStream is;
			Header contType = httpEntity.getContentType();
			if(contType.getValue().startsWith("application/x-zip-compressed")){
				InputStream zis = httpEntity.getContent();
				is = new InflaterInputStream(zis, new Inflater(true));
			}else{
				is = httpEntity.getContent();
			}
			result = IOUtils.toString(is);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Returns this so calls can be chained, for example new
	 * HttpHelper().setUrl(u).setPostBody(b).post().
	 */
	public HttpHelper setUrl(String url) {
		this.url = url;
		return this;
	}

	public String getPostBody() {
		return postBody;
	}

	public HttpHelper setPostBody(String postBody) {
		this.postBody = postBody;
		return this;
	}

	public String getMethod() {
		return method;
	}

	public HttpHelper setMethod(String method) {
		this.method = method;
		return this;
	}


	/*
	 *
	 * PRIVATE METHODS
	 *
	 */

	private HttpEntity getHttpEntity(String url) {
		HttpEntity entity = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			// Uses short limits: 5 s to connect and 8 s of socket silence. A timeout throws, is
			// caught here, and gives a null entity.
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 8000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpGet httpget = new HttpGet(url);
			httpget.setHeader("User-Agent", MobiAuditApplication.getUserAgent());
			HttpResponse response = httpclient.execute(httpget);
			// Any status other than 200 gives null, and the body is never read.
			if (response.getStatusLine().getStatusCode() != 200) {
				 return null;
			}
			entity = response.getEntity();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return entity;
	}

	private HttpEntity postHttpRequest(String url, String postBody) {
		HttpEntity entity = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 30000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httppost = new HttpPost(url);
			// The body is sent as UTF-8 and labelled form-urlencoded, so postBody must already be
			// encoded in that form.
			StringEntity params = new StringEntity(postBody, "UTF-8");
			httppost.setEntity(params);
			httppost.setHeader("User-Agent", MobiAuditApplication.getUserAgent());
			httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			// When the server sends both lengths, the saving is logged as a percentage. An
			// original of 1000 and a compressed length of 250 give (1 - 250/1000) * 100 = 75. A
			// non-numeric value makes parseInt throw, and the caught exception leaves the entity
			// null.
			Header lenorg = response.getFirstHeader("Content-Length-Original");
			Header len = response.getFirstHeader("Content-Length");
			if(lenorg!=null&&len!=null){
				Log.i(TAG,"SI: url="+url);
				Log.i(TAG,"SI: org="+lenorg.getValue());
				Log.i(TAG,"SI: zip="+len.getValue());
				int org = Integer.parseInt(lenorg.getValue());
				int zip = Integer.parseInt(len.getValue());
				DecimalFormat df = new DecimalFormat("#.##");
				Log.i(TAG,"SI: r="+df.format((1.0f-(float)zip/org)*100.0f));
			}
			entity = response.getEntity();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entity;
	}


    /**
     * Sends the file under external storage as the multipart part named "userfile", with fileName
     * and mimeType as given, and the client uses default timeouts. Errors are thrown to the
     * caller, and a non-200 status returns null.
     */
    public String postFileNoRetry(String filePath, String fileName, String mimeType) throws ClientProtocolException, IOException, URISyntaxException{
    	
    	String resp=null;
    	
        File file = new File(Environment.getExternalStorageDirectory(), filePath);
        URI uri = new URI(getUrl());
        
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpPost post = new HttpPost(uri);

	    post.setHeader("User-Agent", MobiAuditApplication.getUserAgent());
	    MultipartEntity entity = new MultipartEntity();
	    FileBody body = new FileBody(file, fileName, mimeType, null);
	    entity.addPart("userfile", body);
	    post.setEntity(entity);

	    HttpResponse re;


        re= httpclient.execute(post);

    
        
	    if (re.getStatusLine().getStatusCode()==200){
	    	
	    	HttpEntity httpEntity=re.getEntity();
	    	InputStream is=httpEntity.getContent();
	    	resp=IOUtils.toString(is);
	    }
    	
    	return resp;
    }
    
	/**
	 * Catches whatever postFileNoRetry throws, so both a thrown error and a non-200 status count
	 * as one failed attempt out of three.
	 */
	public String postFile(String filePath, String fileName, String mimeType) {
		String result = null;
		for (int x = 0; x < 3; x++) {
			try{
			  result = postFileNoRetry(filePath, fileName, mimeType);
			}
			catch(Exception ex){
			  result=null;
			  ex.printStackTrace();
			}
			if (result != null) {
				break;
			}
		}
		return result;
	}

}
