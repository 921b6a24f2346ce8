/*
 * Downloads a URL with an HTTP GET on a background daemon thread and reports the result to an
 * HSURLLoaderListener. The requestData overloads go through the private execute. It uses
 * HttpURLConnection on API level 9 and above and Apache HttpClient below that. Both paths read a
 * 200 body fully into memory, store it in sInput and call urlLoaderDidFinishLoading; otherwise
 * they call didFailWithError with the status code or the exception. The public execute with
 * caller-supplied HttpParams stores the live response stream instead. Callbacks run on the worker
 * thread.
 */
package com.tormerio.url.loading;

import android.os.Build;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HSURLLoader{
	/**
	 * Replaced by each successful request and set before the finish callback, so the listener can
	 * read it through getData inside that callback.
	 */
	InputStream sInput = null;
	/**
	 * May be null; requests still run, but their outcome goes unreported.
	 */
	HSURLLoaderListener urlLoaderListener = null;
	
	public HSURLLoader(){}
	public HSURLLoader(HSURLLoaderListener listener)
	{
		urlLoaderListener  = listener;
	}
	private void execute(final String strURL, final String strUser, final String strPassword, final String strAgent) 
	{		
		// The caller returns at once and learns the result only through the listener; the daemon
		// flag keeps a pending download from holding the process alive.
		Thread t = new Thread() {
			@Override
			public void run() {
				super.run();
				
				if (Build.VERSION.SDK_INT >= 9)
				{
					executeURLConnection(strURL, strUser, strPassword, strAgent);
				}
				else
				{
					executeHttpApache(strURL, strUser, strPassword, strAgent);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * 使用HttpApache下载(Used by version less than Gingerbread)
	 * @param strURL
	 * @param strUser
	 * @param strPassword
	 * @param strAgent
	 */
	final void executeHttpApache(final String strURL, final String strUser, final String strPassword, final String strAgent)
	{
		if (null != strURL) 
		{
			strURL.trim();

			// Null user or password become empty strings, because credentials for AuthScope.ANY
			// are always installed on the client.
			String str_user = strUser;
			String str_pd = strPassword;
			
			if (null == str_user)
				str_user = "";

			if (null == str_pd)
				str_pd = "";
			
			HttpParams params = getApacheParams(strAgent);
			
			// 设置认证内容
			DefaultHttpClient httpclient = null;
			if (strURL.startsWith("https:"))
			{
				params.setBooleanParameter("http.protocol.expect-continue", false);
			
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				// If the SSL factory cannot be obtained, only the http scheme is registered, so
				// the https request fails in the try below and reaches didFailWithError.
				try
				{
					SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
					
					schemeRegistry.register(new Scheme("https", sf, 443));
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			
				ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
				httpclient = new DefaultHttpClient(cm, params);
			}
			else
				httpclient = new DefaultHttpClient(); 
			
			httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(str_user,	str_pd));
			
			try 
			{
				HttpGet httpget = new HttpGet(strURL);
				HttpResponse response = httpclient.execute(httpget); 
				
				response.addHeader("Cache-Control", "no-cache");
				
				int httpstatus = response.getStatusLine().getStatusCode();
				
				// Only 200 counts as success; any other code, such as 404, is reported as an
				// IllegalStateException whose message is the number, e.g. "404".
				if (HttpStatus.SC_OK == httpstatus) 
				{
					ByteArrayOutputStream bout = new ByteArrayOutputStream();			 
		  
					// The body is copied in 2048-byte chunks, so it must fit in the heap; a
					// 5000-byte body takes reads of 2048, 2048 and 904 before read returns -1.
					byte[] bytes = new byte[2048];
					HttpEntity entity = response.getEntity();
					int readNum;

					InputStream input = entity.getContent();

					while ((readNum=input.read(bytes)) != -1) {
						bout.write(bytes, 0, readNum);
					}
					
					input.close();
					
					sInput = new ByteArrayInputStream(bout.toByteArray());
					
					if (null != urlLoaderListener)
					{			
						urlLoaderListener.urlLoaderDidFinishLoading(this);
					}
				}
				else
				{
					if (null != urlLoaderListener)
					{
						urlLoaderListener.didFailWithError(this, new IllegalStateException(String.valueOf(httpstatus)));
					}
				}
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				if (null != urlLoaderListener)
				{
					urlLoaderListener.didFailWithError(this, e);
				}
			} 
			
		}
	}
	
	/**
	 * use Url Connection to download  (used by Gingerbread and higher)
	 * @param strURL
	 * @param strUser
	 * @param strPassword
	 * @param strAgent
	 */
	final void executeURLConnection(final String strURL, final String strUser, final String strPassword, final String strAgent)
	{
		if (null != strURL) 
		{
			HttpURLConnection urlconn = null;
			try 
			{
				strURL.trim();

				URL url = new URL(strURL);
				
				if (strURL.startsWith("https:"))
				{
					urlconn = (HttpsURLConnection) url.openConnection();
				}
				else
					urlconn = (HttpURLConnection) url.openConnection();
				
				urlconn.setConnectTimeout(60 * 1000);
				
				if (strAgent != null){
					urlconn.setRequestProperty("User-agent", strAgent);
				}
				
				urlconn.setUseCaches(false);			
				urlconn.setRequestMethod("GET");
				urlconn.connect();
				
				int response = urlconn.getResponseCode();
				
				if(HttpURLConnection.HTTP_OK == response){	
					 InputStream input = urlconn.getInputStream();
					 ByteArrayOutputStream bout = new ByteArrayOutputStream();			 
			  
					 byte[] bytes = new byte[2048];

					 int sucessNum;
					 
					 while((sucessNum=input.read(bytes)) != -1) {
						 bout.write(bytes, 0, sucessNum);
					 }
					 
					 input.close();
					 
					 sInput = new ByteArrayInputStream(bout.toByteArray());
					 urlconn.disconnect();
					 
					 if (null != urlLoaderListener)
					 {			
						 urlLoaderListener.urlLoaderDidFinishLoading(this);
					 }
				}
				else
				{
					if (null != urlLoaderListener)
					{
						urlLoaderListener.didFailWithError(this, new IllegalStateException(String.valueOf(response)));
					}
				}
				
			} 
			catch (Exception e) 
			{
				if (null != urlLoaderListener)
				{
					urlLoaderListener.didFailWithError(this, e);
				}
			} 
			finally 
			{
				// Releases the connection on every path, including exceptions thrown before or
				// during the read.
				if (urlconn != null)
				{
					urlconn.disconnect();
				}
			}
			
		}
	}

	
	
	/**
	 * 获取HTTP连接参数
	 * @return HttpParams参数
	 */
	private HttpParams getApacheParams(final String user_agent) 
	{
		// Sets a 60-second connection timeout and automatic redirects; a user agent is set only
		// when one is given, so null keeps the library default.
		HttpParams param = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(param, 60 * 1000);
		HttpClientParams.setRedirecting(param, true);
		
		if (null != user_agent)
		{
			HttpProtocolParams.setUserAgent(param, user_agent);
		}

		return param;
	}
	
	/**
	 * Like the private execute but always uses Apache HttpClient with the given params. On 200 it
	 * stores the entity's live content stream rather than a copy, so the listener must read
	 * getData before that stream is released. On any other status it reports the code and aborts
	 * the request.
	 */
	public void execute(final HttpParams params, final String strURL, final String strUser, final String strPassword) 
	{		
		Thread t = new Thread() {
			@Override
			public void run() {
				if (null != strURL) 
				{
					strURL.trim();

					String str_user = strUser;
					String str_pd = strPassword;
					
					if (null == str_user)
						str_user = "";
	
					if (null == str_pd)
						str_pd = "";
					
					// 设置认证内容
					DefaultHttpClient httpclient = null;
					httpclient = new DefaultHttpClient(params);  
					
					httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(str_user,	str_pd));
					
					try 
					{
						HttpGet httpget = new HttpGet(strURL);
						HttpResponse response = null;
						// The inner catches cover errors from executing the request or reading the
						// response; the outer IllegalArgumentException covers a URL that HttpGet
						// cannot parse.
						try 
						{
							response = httpclient.execute(httpget); 
							response.addHeader("Cache-Control", "no-cache");
							
							int httpstatus = response.getStatusLine().getStatusCode();
							
							if (HttpStatus.SC_OK == httpstatus) 
							{		
								HttpEntity entity = response.getEntity();
				
								InputStream loadallcontent = entity.getContent();
								
								sInput = loadallcontent;
								
								if (null != urlLoaderListener)
								{			
									urlLoaderListener.urlLoaderDidFinishLoading(HSURLLoader.this);
								}
							}
							else
							{
								if (null != urlLoaderListener)
								{
									urlLoaderListener.didFailWithError(HSURLLoader.this, new IllegalStateException(String.valueOf(httpstatus)));
								}
								
								// 在错误时，终断HttpGet
								httpget.abort();
							}
						} 
						catch (ClientProtocolException e) 
						{
							e.printStackTrace();
							
							if (null != urlLoaderListener)
							{
								urlLoaderListener.didFailWithError(HSURLLoader.this, e);
							}
						} 
						catch (IOException e) 
						{
							if (null != urlLoaderListener)
							{
								urlLoaderListener.didFailWithError(HSURLLoader.this, e);
							}
							
							e.printStackTrace();
						} 
						catch (IllegalStateException e) 
						{
							if (null != urlLoaderListener)
							{
								urlLoaderListener.didFailWithError(HSURLLoader.this, e);
							}
							
							e.printStackTrace();
						} 
					} 
					catch (IllegalArgumentException e) 
					{
						if (null != urlLoaderListener)
						{
							urlLoaderListener.didFailWithError(HSURLLoader.this, e);
						}
						
						e.printStackTrace();
					} 
					
				}
			}
		};
		
		t.setDaemon(true);
		try 
		{
			t.start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Null until a request succeeds; a ByteArrayInputStream from requestData is spent once read.
	 */
	public InputStream getData() { return sInput; }
	
	/**
	 * A null URL is ignored and triggers no callback.
	 */
	public void requestData(String strURL) {
		if (null != strURL)
			execute(strURL, null, null, null);
	}
	
	public void requestData(String strURL, String strAgent) {
		if (null != strURL)
			execute(strURL, null, null, strAgent);
	}

	public void requestData(String strURL, String str_user, String str_pd) {
		if (null != strURL)
			execute(strURL, str_user, str_pd, null);
	}
	
	/**
	 * Running requests read the field only when they finish, so they report to whichever listener
	 * is set by then.
	 */
	public void setLoaderListener(HSURLLoaderListener listener)
	{
		urlLoaderListener = listener;
	}
	
}
