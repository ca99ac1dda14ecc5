/*
 * Probes a download URL with one HTTP GET and reports what it finds to a TaskListener. run() sets
 * the state to 102, calls onConnecting and then download(), and any ErrorException is routed
 * through handleError() into a listener callback. For a browser tab, download() collects the name,
 * type, length and segment info and always ends in onInfoReceived. Otherwise it first checks the
 * network and write access, and handleOkResponse() may reserve disk space before calling
 * onHeadersReceived. The volatile state field is shared with pause() and cancel(), and every
 * listener call holds the listener's monitor.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import com.infinity.downloadmanager.R;

public class HttpDownloadTask implements DownloadTask {
	
	/**
	 * This is volatile so a state written by pause() or cancel() on another thread is seen by the
	 * running download.
	 */
	private volatile int state;
	private volatile long totalBytes;
	private final Context context;
	private final String url;
	private final String directory;
	private final String username;
    private final String password;
    private final String userAgent;
    private final String title;
    private final String testFileName;
    private final DownloadInfo downloadInfo;
    private final TaskListener listener;
    private volatile long startTime;
    private final String referer;
    private final boolean fromBrowser;
    private final boolean wifiOnly;
    private final boolean connectOnly;
    private final boolean useDocumentFile;
    private final boolean useProxy;
    private final int tabId;
    private final long resumeOffset;
    
    /**
     * Constructor for a browser-tab request: directory is empty, resumeOffset is 0, connectOnly is
     * true and useDocumentFile is false. Credentials come only from AppUtils.getCredentials(),
     * keyed by the URL's host.
     */
    public HttpDownloadTask(Context context, DownloadInfo downloadInfo, int tabId, boolean fromBrowser, String contentUrl, TaskListener listener, 
    		String userAgent, String referer, boolean useProxy, boolean wifiOnly, String title) {
    	this.context = context;
    	this.downloadInfo = downloadInfo;
    	this.url = contentUrl;
    	this.tabId = tabId;
    	this.fromBrowser = fromBrowser;
    	directory = "";
    	String username = "";
    	String password = "";
    	// With an empty URL or no stored entry, username and password stay "", so no Authorization
    	// header is added later, since that needs both to be non-empty.
    	if (!AppUtils.isEmpty(contentUrl)) {
    		String domain = AppUtils.getHost(contentUrl);
        	if (AppUtils.getCredentials().containsKey(domain)) {
        		AuthInfo authInfo = (AuthInfo) AppUtils.getCredentials().get(domain);
        		if (authInfo != null) {
        			username = authInfo.getUsername();
        			password = authInfo.getPassword();
        		}
        	}
    	}
		this.username = username;
		this.password = password;
		resumeOffset = 0;
		this.userAgent = userAgent;
    	this.listener = listener;
    	testFileName = ".test";
    	connectOnly = true;
    	useDocumentFile = false;
    	this.useProxy = useProxy;
    	this.referer = referer;
    	this.wifiOnly = wifiOnly;
    	this.title = title;
    }
	
	/**
	 * Constructor for a managed download, with fromBrowser false and tabId 0.
	 */
	public HttpDownloadTask(Context context, DownloadInfo downloadInfo, String contentUrl, String directory, boolean useDocumentFile, long resumeOffset, 
			String username, String password, TaskListener listener, String userAgent, String testFileName, boolean connectOnly, boolean useProxy, String referer,
			boolean wifiOnly, String title) {
		this.context = context;
    	this.downloadInfo = downloadInfo;
    	fromBrowser = false;
    	tabId = 0;
    	this.url = contentUrl;
    	this.directory = directory;
    	String username0 = username; 
    	String password0 = password;
    	// Stored credentials are looked up only when the given username or password is empty, and
    	// then both are replaced together. For example, username "u" with password "" and a stored
    	// entry for the host gives the stored username and password.
    	if (!AppUtils.isEmpty(contentUrl) && (AppUtils.isEmpty(username0) || AppUtils.isEmpty(password0))) {
    		String domain = AppUtils.getHost(contentUrl);
    		if (AppUtils.getCredentials().containsKey(domain)) {
    			AuthInfo authInfo = (AuthInfo) AppUtils.getCredentials().get(domain);
    			if (authInfo != null) {
    				username0 = authInfo.getUsername();
    				password0 = authInfo.getPassword();
    			}
    		}
    	}
		this.username = username0;
		this.password = password0;
		this.resumeOffset = resumeOffset;
		this.userAgent = userAgent;
    	this.listener = listener;
    	// An empty test file name falls back to ".test", the file the write-access probe creates
    	// in directory.
    	this.testFileName = (AppUtils.isEmpty(testFileName) ? ".test" : testFileName);
    	this.connectOnly = connectOnly;
    	this.useDocumentFile = useDocumentFile;
    	this.useProxy = useProxy;
    	this.referer = referer;
    	this.wifiOnly = wifiOnly;
    	this.title = title;
	}

	/**
	 * Only records the request. The running thread sees it at checkPauseOrCancel() or inside the
	 * reservation loops of handleOkResponse().
	 */
	@Override
	public void pause() {
		state = 106;
	}

	@Override
	public void cancel() {
		state = 107;
	}

	/**
	 * Only state 106 counts as paused and only 107 as cancelled, so any other state, including 131
	 * during reservation, reads as neither.
	 */
	@Override
	public boolean isPaused() {
		return state == 106;
	}

	@Override
	public boolean isCancelled() {
		return state == 107;
	}
	
	@Override
    public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		// The state is set before onConnecting so that listeners reading it see a running task.
		state = 102;
		synchronized (listener) {
			listener.onConnecting();
		}
		// Only ErrorException is caught here; any other exception from download() leaves run()
		// uncaught.
		try {
			download();
		} catch (ErrorException e) {
			handleError(e);
		}
	}

    private void download() throws ErrorException {
    	// Reset so that a failure before any headers are read reports 0 bytes to onError.
    	totalBytes = 0;
    	startTime = System.currentTimeMillis();
    	
    	AppUtils.prepareNetwork();
    	
    	int sockTimeout = AppUtils.getSettings(context).getTimeout();
    	
    	// check network conditions
    	if (!fromBrowser) {
    		if (!connectOnly) {
    			if (wifiOnly) {
    	    		if (!AppUtils.isWifiConnected(context)) {
    	    			throw new ErrorException(128, context.getString(R.string.wifi_not_connected));
    	    		}
    	    	} else {
    	    		if (!AppUtils.isNetworkConnected(context)) {
    	    			throw new ErrorException(129, context.getString(R.string.no_network_connection));
    	    		}
    	    	}
    		}
    		
	    	// check write permission
	    	if (!connectOnly && !useDocumentFile) {
	    		File testFile = new File(directory, testFileName);
		    	try {
		    		new FileOutputStream(testFile).close();
		    		try {
		    			testFile.delete();
		    		}
		    		catch (Exception e0) {
		    			// ignore
		    		}
		    	}
		    	catch(Throwable t) {
		    		try {
		    			testFile.delete();
		    		}
		    		catch (Exception e0) {
		    			// ignore
		    		}
		    		if (!AppUtils.isEmpty(t.getMessage())) {
		    			if (t.getMessage().toLowerCase().contains("permission denied")) {
			    			throw new ErrorException(119, t);
			    		} else if (t.getMessage().toLowerCase().contains("read-only file system") || t.getMessage().toLowerCase().contains("read only file system") ||
			    				t.getMessage().toLowerCase().contains("readonly file system")) {
			    			throw new ErrorException(123, t);
			    		} else if (t instanceof FileNotFoundException) {
			    			throw new ErrorException(120, t);
			    		}
		    		}
		    	}
	    	}
    	}
    	
    	// These locals feed only the browser branch's onInfoReceived call. state0 starts at 102,
    	// but every path through that branch sets it to 103 or 109 before reporting.
    	HttpURLConnection urlConnection = null;
    	long totalBytes0 = 0;
    	String contentType = "";
    	String fileName = "";
    	int state0 = 102;
    	boolean acceptsRanges = false;
    	List<DownloadSegmentInfo> segmentInfos = null;
    
    	URL url0 = AppUtils.toUrl(url);
    	
    	// Both branches build the same request; they differ only in how the response and failures
    	// are handled.
    	if (!fromBrowser) {
    		try {
        		Proxy proxy = null;
        		// Declared outside the inner try so the catch blocks below can pass it to
        		// connectionError, which gets both a plain and a proxy message to choose from.
        		ProxyConfig proxyConfig = null;
    			try {
    				// A proxy is used only when useProxy is set and the configuration is enabled.
    				// Any failure while reading the configuration falls back to a direct
    				// connection.
    				if (useProxy) {
    					proxyConfig = AppUtils.getProxyConfig();
        				if (proxyConfig != null && proxyConfig.isEnabled()) {
        					proxy = new Proxy(proxyConfig.getType(), new InetSocketAddress(proxyConfig.getHost(), proxyConfig.getPort()));
        				}
    				}
        		} catch (Throwable t) {
        			// ignore exception
        		}
        		try {
        			if (proxy == null) {
        				urlConnection = (HttpURLConnection) url0.openConnection();
        			} else {
        				urlConnection = (HttpURLConnection) url0.openConnection(proxy);
        			}
        			
        			// cookies
        			String cookie = "";
        			try {
        				cookie = CookieManager.getInstance().getCookie(urlConnection.getURL().toString());
        			} catch (Throwable t) {
        				// ignore exception
        			}
        			if (AppUtils.isEmpty(cookie)) {
        				// now check cookie with original url
        				try {
            				cookie = CookieManager.getInstance().getCookie(url);
            			} catch (Throwable t) {
            				// ignore
            			}
        			}
        			if (AppUtils.isEmpty(cookie) && !AppUtils.isEmpty(referer) && isSameHost(url0, referer)) {
        				// now check cookie with referer url
        				try {
            				cookie = CookieManager.getInstance().getCookie(referer);
            			} catch (Exception e) {
            				// ignore
            			}
        			}
        			if (!AppUtils.isEmpty(cookie)) {
        				urlConnection.setRequestProperty("Cookie", cookie);
        			}
        	    	
        			// basic auth
        	    	String auth = "";
        	    	if (!AppUtils.isEmpty(username) && !AppUtils.isEmpty(password)) {
        	    		// The header value is "username:password" in Base64 without line breaks;
        	    		// for example "a:b" becomes "Basic YTpi". The same string is passed to
        	    		// handleOkResponse so that segment probing reuses it.
        	    		auth = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
        	    		urlConnection.setRequestProperty("Authorization", auth);
        	    	}
        	    	
        			// user agent
        	    	String userAgent0 = "";
        			if (!AppUtils.isEmpty(userAgent)) {
        				userAgent0 = userAgent;
        				urlConnection.setRequestProperty("User-agent", userAgent);
        			} else {
        				// Falls back to the system http.agent property. userAgent0 carries
        				// whichever value was used into segment probing.
        				userAgent0 = System.getProperty("http.agent");
        				if (!AppUtils.isEmpty(userAgent0)) {
        					urlConnection.setRequestProperty("User-agent", userAgent0);
        				}
        			}
        			
        			// referer
        			urlConnection.setRequestProperty("Referer", url0.toString());
        			
        			// set timeout
         	      	urlConnection.setConnectTimeout(sockTimeout);
         	      	urlConnection.setReadTimeout(sockTimeout);

         	      	// send get request
        			urlConnection.setRequestMethod("GET");
        			// Asking for the range 0 to end lets a server that supports ranges answer 206
        			// rather than 200. That status is the only signal passed on as acceptsRanges.
        			urlConnection.setRequestProperty("Range", "bytes=0-");
        			// This call sends the request, so the timeouts and headers set above must come
        			// before it.
        			int statusCode = urlConnection.getResponseCode();
        			
        			// handleOkResponse runs while the connection is still open; the finally below
        			// disconnects only after it returns.
        			if (statusCode == HttpURLConnection.HTTP_OK) {
        				handleOkResponse(urlConnection, false, auth, userAgent0, url0.toString());
        			} else if (statusCode == HttpURLConnection.HTTP_PARTIAL) {
        				handleOkResponse(urlConnection, true, auth, userAgent0, url0.toString());
        			} else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
        				throw new ErrorException(110, context.getString(R.string.invalid_login_credentials));
        			} else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
        				throw new ErrorException(121, context.getString(R.string.file_not_found_server));
        			} else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
        				throw new ErrorException(122, context.getString(R.string.access_forbidden_server));
        			} else if (statusCode == HttpURLConnection.HTTP_PROXY_AUTH) {
        				throw new ErrorException(125, context.getString(R.string.proxy_requires_auth));
        			} else if (statusCode == HttpURLConnection.HTTP_GONE) {
        				throw new ErrorException(127, context.getString(R.string.download_link_expired));
        			} else {
        				// an un-supported response code is received
        				String errorMessage = context.getString(R.string.unsupported_response_code) + ": " + statusCode;
        				try {
        					String statusMessage = urlConnection.getResponseMessage();
            				if (!AppUtils.isEmpty(statusMessage)) {
            					errorMessage += ", " + context.getString(R.string.error_message) + ": " + statusMessage;
            				}
        				} catch (Throwable t) {
        					// ignore exception
        				}
        				throw new ErrorException(109, errorMessage);
        			}
        		} catch (ProtocolException e0) {
		            throw AppUtils.connectionError(context, proxyConfig, e0, 109, 
		            		context.getString(R.string.protocol_error), context.getString(R.string.protocol_error_proxy));
		        } catch (UnknownHostException e0) {
		            throw AppUtils.connectionError(context, proxyConfig, e0, 109, 
		            		context.getString(R.string.unable_resolve_host), context.getString(R.string.unable_resolve_host_proxy));
		        } catch (ConnectException e0) {
		        	// The host could refuse the connection from the client side or there may no process listening at the remote address/port
		        	throw AppUtils.connectionError(context, proxyConfig, e0, 109, 
		        			context.getString(R.string.unable_connect_host), context.getString(R.string.unable_connect_host_proxy));
		        } catch (IOException e0) {
		        	// This could be socket exception, SSL exception, Socks exception
		        	throw AppUtils.connectionError(context, proxyConfig, e0, 109, 
		        			context.getString(R.string.unable_connect_host), context.getString(R.string.unable_connect_host_proxy));
		        } catch (ErrorException e0) {
		        	// Rethrown unchanged so that the codes set by the status checks and by
		        	// handleOkResponse are not turned into 109 by the generic catch below.
		        	throw e0;
        		} catch (Exception e) {
        			throw AppUtils.connectionError(context, proxyConfig, e, 109, 
        					context.getString(R.string.unable_connect_host), context.getString(R.string.unable_connect_host_proxy));
		        }
    		} finally {
    			if (urlConnection != null) {
    				urlConnection.disconnect();
    			}
    		}
    	} else {
    		// In this branch no failure inside the try escapes: a non-200/206 status or any
    		// throwable sets state0 to 109, and onInfoReceived still runs afterwards.
    		try {
        		Proxy proxy = null;
    			try {
    				if (useProxy) {
    					ProxyConfig proxyConfig = AppUtils.getProxyConfig();
        				if (proxyConfig != null && proxyConfig.isEnabled()) {
        					proxy = new Proxy(proxyConfig.getType(), new InetSocketAddress(proxyConfig.getHost(), proxyConfig.getPort()));
        				}
    				}
        		} catch (Throwable t) {
        			// ignore exception
        		}
        		
        		if (proxy == null) {
    				urlConnection = (HttpURLConnection) url0.openConnection();
    			} else {
    				urlConnection = (HttpURLConnection) url0.openConnection(proxy);
    			}
    			
    			// cookies
    			String cookie = "";
    			try {
    				cookie = CookieManager.getInstance().getCookie(urlConnection.getURL().toString());
    			} catch (Throwable t) {
    				// ignore exception
    			}
    			if (AppUtils.isEmpty(cookie)) {
    				// now check cookie with original url
    				try {
        				cookie = CookieManager.getInstance().getCookie(url);
        			} catch (Throwable t) {
        				// ignore
        			}
    			}
    			if (AppUtils.isEmpty(cookie) && !AppUtils.isEmpty(referer) && isSameHost(url0, referer)) {
    				// now check cookie with referer url
    				try {
        				cookie = CookieManager.getInstance().getCookie(referer);
        			} catch (Exception e) {
        				// ignore
        			}
    			}
    			if (!AppUtils.isEmpty(cookie)) {
    				urlConnection.setRequestProperty("Cookie", cookie);
    			}
    	    	
    			// basic auth
    	    	String auth = "";
    	    	if (!AppUtils.isEmpty(username) && !AppUtils.isEmpty(password)) {
    	    		auth = "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
    	    		urlConnection.setRequestProperty("Authorization", auth);
    	    	}
    	    	
    			// user agent
    	    	String userAgent0 = "";
    			if (!AppUtils.isEmpty(userAgent)) {
    				userAgent0 = userAgent;
    				urlConnection.setRequestProperty("User-agent", userAgent);
    			} else {
    				userAgent0 = System.getProperty("http.agent");
    				if (!AppUtils.isEmpty(userAgent0)) {
    					urlConnection.setRequestProperty("User-agent", userAgent0);
    				}
    			}
    			
    			// referer
    			urlConnection.setRequestProperty("Referer", url0.toString());
    			
    			// set timeout
     	      	urlConnection.setConnectTimeout(sockTimeout);
     	      	urlConnection.setReadTimeout(sockTimeout);

     	      	// send get request
    			urlConnection.setRequestMethod("GET");
    			urlConnection.setRequestProperty("Range", "bytes=0-");
    			int statusCode = urlConnection.getResponseCode();
    			
    			if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_PARTIAL) {
    				if (statusCode == HttpURLConnection.HTTP_PARTIAL) {
    					acceptsRanges = true;
    				}
    				// Length and type are read by the tolerant helpers, which return 0 or ""
    				// instead of throwing.
    				totalBytes0 = readContentLength(urlConnection);
					contentType = readContentType(urlConnection);
    				AtomicBoolean proxyFailed = new AtomicBoolean();
    				segmentInfos = AppUtils.getSegmentInfos(false, true, urlConnection, this.url, contentType, totalBytes0, auth, userAgent0, url0.toString(), useProxy, proxyFailed);
    				fileName = AppUtils.getFileName(urlConnection.getURL().toString(), urlConnection.getHeaderField("Content-Disposition"), contentType, title);
    				// The result is 109 only when segment probing returned nothing and reported a
    				// proxy failure. An empty result without a proxy failure is still reported as
    				// 103.
    				if ((segmentInfos == null || segmentInfos.size() == 0) && proxyFailed.get()) {
    					state0 = 109;
    				} else {
    					state0 = 103;
    				}
				} else {
					state0 = 109;
				}
    		} catch (Throwable t) {
    			state0 = 109;
    		} finally {
    			if (urlConnection != null) {
    				urlConnection.disconnect();
    			}
    		}
    		
    		synchronized (listener) {
    			listener.onInfoReceived(tabId, state0, url, fileName, contentType, totalBytes0, acceptsRanges, referer, segmentInfos);
    		}
    	}
    }

	static boolean isSameHost(URL target, String otherUrl) {
		try {
			String host = target.getHost();
			String otherHost = new URL(otherUrl).getHost();
			return !AppUtils.isEmpty(host) && host.equalsIgnoreCase(otherHost);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Tries the parsed content type first, then the raw header, and cleans the result. A null
	 * result or any failure yields "".
	 */
	private String readContentType(HttpURLConnection urlConnection) {
		String contentType = "";
		try {
			contentType = urlConnection.getContentType();
			if (TextUtils.isEmpty(contentType)) {
				contentType = urlConnection.getHeaderField("Content-Type");
			}
			contentType = AppUtils.cleanContentType(contentType);
		} catch (Throwable t) {
			// ignore
		}
		if (TextUtils.isEmpty(contentType)) {
			contentType = "";
		}
		return contentType;
	}

	/**
	 * The header is parsed as a long, so "3000000000" gives 3,000,000,000, beyond int range. An
	 * empty header, "0" or "-1" falls back to getContentLength(), which can be -1. A header that
	 * fails to parse leaves the result at 0.
	 */
	private long readContentLength(HttpURLConnection urlConnection) {
		long totalBytes = 0;
		try {
			String contentLength = urlConnection.getHeaderField("Content-Length");
			if (!TextUtils.isEmpty(contentLength) && !contentLength.equals("0") && !contentLength.equals("-1")) {
				totalBytes = Long.parseLong(contentLength);
			} else {
				totalBytes = urlConnection.getContentLength();
			}
		} catch (Throwable t) {
			// ignore
		}
		return totalBytes;
	}

	/**
	 * Writes the shared totalBytes field, which handleError later reports. Unlike
	 * readContentLength, a Content-Length that fails to parse throws here, and download() catches
	 * it as a generic Exception and turns it into 109.
	 */
	private void handleOkResponse(HttpURLConnection urlConnection, boolean acceptsRanges, String authorization, 
			String userAgent, String referer) throws ErrorException {
		// get content length
		String cl = urlConnection.getHeaderField("Content-Length");
	      if (TextUtils.isEmpty(cl) || cl.equals("0") || cl.equals("-1")) {
	    	  totalBytes = urlConnection.getContentLength();
	      } else {
	    	  totalBytes = Long.parseLong(cl);
	      }
	      
	      String contentType = urlConnection.getContentType();
			if (TextUtils.isEmpty(contentType)) {
				contentType = urlConnection.getHeaderField("Content-Type");
			}
			contentType = AppUtils.cleanContentType(contentType);
	      
	      // An HTML content type means the server returned a web page rather than the file, which
	      // fails with 117.
	      if (!AppUtils.isEmpty(contentType)) {
	    	  if (contentType.contains("text/html")) {
	    		  String errorMessage = context.getString(R.string.url_returned_webpage);
	    		  throw new ErrorException(117, errorMessage);
	    	  }
	      }
	      
    	  // Without a positive length a 206 reply is not treated as range-capable, since there is
    	  // no size to split.
    	  if (totalBytes <= 0) {
			acceptsRanges = false;
    	  }
	      
	      List<ThreadInfo> threadInfos = null;
	      String fileName;
	      fileName = AppUtils.getFileName(urlConnection.getURL().toString(), urlConnection.getHeaderField("Content-Disposition"), contentType, title);
	      boolean getSegmentInfos = true;
	      // If storage says this key is already downloading, the stored length, range support,
	      // name and type replace the header values and segment probing is skipped. threadInfos
	      // then stays null.
	      if (downloadInfo != null && !AppUtils.isEmpty(downloadInfo.getKey())) {
	    	  DownloadInfo downloadInfo0 = DownloadManager.getInstance().getStorage().getDownloadInfo(downloadInfo.getKey());
	    	  if (downloadInfo0 != null && DownloadManager.getInstance().getStorage().isDownloading(downloadInfo.getKey())) {
	    		  getSegmentInfos = false;
	    		  totalBytes = downloadInfo0.getLength();
	    		  acceptsRanges = downloadInfo0.isAcceptRanges();
	    		  fileName = downloadInfo0.getName();
	    		  contentType = downloadInfo0.getContentType();
	    	  }
	      }
	      if (getSegmentInfos) {
	    	  AtomicBoolean proxyFailed = new AtomicBoolean();
	    	  List<DownloadSegmentInfo> segmentInfos = AppUtils.getSegmentInfos(true, false, urlConnection, url, contentType, totalBytes, authorization, 
	    		  userAgent, referer, useProxy, proxyFailed);
	    	  // The first segment entry supplies all the values. No entries together with a proxy
	    	  // failure fails with 109; no entries otherwise keeps the header values.
	    	  if (segmentInfos != null && segmentInfos.size() > 0) {
		    	  totalBytes = segmentInfos.get(0).getLength();
		    	  acceptsRanges = segmentInfos.get(0).isAcceptRanges();
		    	  fileName = segmentInfos.get(0).getFileName();
		    	  contentType = segmentInfos.get(0).getContentType();
		    	  threadInfos = segmentInfos.get(0).getThreadInfos();
			  } else if (proxyFailed.get()) {
				  String errorMessage = context.getString(R.string.connect_error); 
				  throw new ErrorException(109, errorMessage);
			  }
	      }

		  int fileType = AppUtils.getFileType(fileName, contentType);
		  
		  // check if paused or cancelled
		  checkPauseOrCancel();
		  
		  // if no bytes downloaded, delete the existing file
		  if (!connectOnly && !fromBrowser && downloadInfo != null && downloadInfo.getDownloaded() <= 0) {
			  AppUtils.deleteFile(context, downloadInfo);
		  }
		  
		  // update download info if empty
		  if (downloadInfo != null && downloadInfo.getLength() <= 0) {
			  downloadInfo.setLength(totalBytes);
		  }
		  
		  // if download will take more than 25 MB then check if disk has enough space or not. Don't check if downloading from browser
		  if (totalBytes > 1024 * 1024 * 25 && !fromBrowser && !connectOnly && downloadInfo != null) {
			  if (!AppUtils.hasEnoughSpace(context, downloadInfo)) {
				  throw new ErrorException(118, context.getString(R.string.not_enough_space));
			  }
			  // The reservation runs only when nothing has been downloaded yet; state is 131 while
			  // the file is sized.
			  if (downloadInfo.getDownloaded() <= 0) {
				  state = 131;
				  try {
					  // Saved with the new state; a failing save is ignored so that the
					  // reservation still runs.
					  DownloadManager.getInstance().getStorage().save(downloadInfo, true);
				  } catch (Throwable t) {
					  // ignore
				  }
				  synchronized (listener) {
					  listener.onProgress(totalBytes, 0);
				  }
			      try {
			    	  if (downloadInfo.usesDocumentFile()) {
			    		  DownloadFileWriter out = new DownloadFileWriter(context, downloadInfo.getDocumentFile(context, true).getUri(), "rw"); // NOPMD
							
						  // reserve the file size by writing zero bytes
						  int bufferSize;
						  // Because totalBytes exceeds 25 MB here, the buffer is always 131,072
						  // bytes. For example, 30,000,000 bytes gives full = 228 chunks
						  // (29,884,416 bytes) and remaining = 115,584.
						  if (totalBytes > 128 * 1024) {
							  bufferSize = 128 * 1024;
						  } else {
							  bufferSize = (int) totalBytes;
						  }
						  long full = totalBytes / bufferSize;
						  int remaining = (int) (totalBytes - (full * bufferSize));
						  
						  byte[] buffer = new byte[bufferSize];
						  long written = 0;
						  // Pause and cancel are checked before each chunk. Either one closes and
						  // deletes the partly reserved file and throws 106 or 107, so a later run
						  // starts the reservation again from zero.
						  for (int i = 0; i < full; i++) {
							  // check if paused or cancelled
							  if (isCancelled()) {
								  out.close();
								  AppUtils.deleteFile(context, downloadInfo);
								  String errorMessage = context.getString(R.string.connection_canceled);
								  throw new ErrorException(107, errorMessage);
							  }
							  if (isPaused()) {
								  out.close();
								  AppUtils.deleteFile(context, downloadInfo);
								  String errorMessage = context.getString(R.string.connection_paused);
								  throw new ErrorException(106, errorMessage);
							  }
							  
							  written += (long) out.writeBytes(buffer, 0, bufferSize);
			
							  // Progress is reported at chunks 0, 50, 100 and so on, about every
							  // 6.25 MB.
							  if (i % 50 == 0) {
								  synchronized (listener) {
									  listener.onProgress(totalBytes, written);
								  }
							  }
						  }
						  if (remaining > 0) {
							  out.writeBytes(new byte[remaining], 0, remaining);
						  }
						  // Truncation leaves the file at exactly totalBytes after the chunked
						  // writes.
						  out.truncateTo(totalBytes);
						  out.close();
						  synchronized (listener) {
							  listener.onProgress(totalBytes, totalBytes);
						  }
			    	  } else if (AppUtils.getSettings(context).isUseMediaProvider() && AppUtils.needsFileWriter(context, downloadInfo.getFilePath())) {
			    		  DownloadFileWriter out = new DownloadFileWriter(context, new File(downloadInfo.getDir(), downloadInfo.getName()), "rw"); // NOPMD
							
						  // reserve the file size by writing zero bytes
						  int bufferSize;
						  if (totalBytes > 128 * 1024) {
							  bufferSize = 128 * 1024;
						  } else {
							  bufferSize = (int) totalBytes;
						  }
						  long full = totalBytes / bufferSize;
						  int remaining = (int) (totalBytes - (full * bufferSize));
						  
						  byte[] buffer = new byte[bufferSize];
						  long written = 0;
						  for (int i = 0; i < full; i++) {
							  // check if paused or cancelled
							  if (isCancelled()) {
								  out.close();
								  AppUtils.deleteFile(context, downloadInfo);
								  String errorMessage = context.getString(R.string.connection_canceled);
								  throw new ErrorException(107, errorMessage);
							  }
							  if (isPaused()) {
								  out.close();
								  AppUtils.deleteFile(context, downloadInfo);
								  String errorMessage = context.getString(R.string.connection_paused);
								  throw new ErrorException(106, errorMessage);
							  }
							  
							  written += (long) out.writeBytes(buffer, 0, bufferSize);
			
							  if (i % 50 == 0) {
								  synchronized (listener) {
									  listener.onProgress(totalBytes, written);
								  }
							  }
						  }
						  if (remaining > 0) {
							  out.writeBytes(new byte[remaining], 0, remaining);
						  }
						  out.truncateTo(totalBytes);
						  out.close();
						  synchronized (listener) {
							  listener.onProgress(totalBytes, totalBytes);
						  }
						} else {
							// Plain files are sized by a single setLength call in "rwd" mode, with
							// no chunk loop and so no pause checks. The finally block closes the
							// file even if sizing fails.
							RandomAccessFile raf = new RandomAccessFile(new File(downloadInfo.getDir(), downloadInfo.getName()), "rwd");
			                try {
			                	raf.setLength(totalBytes);
			                } finally {
			                	raf.close();
			                }
			                synchronized (listener) {
			                	listener.onProgress(totalBytes, totalBytes);
			                }
						}
				    } catch (ErrorException e) {
				    	throw e;
					} catch (Exception e) {
				    	// could not create file, exit
				    	throw new ErrorException(132, e);
				    }
			  }
			  // check if paused or cancelled
			  checkPauseOrCancel();
		  }
		  
		  // The state becomes 103 only after all checks and any reservation have finished. diff is
		  // the elapsed milliseconds since download() started.
		  state = 103;
		  long diff = System.currentTimeMillis() - startTime;
		  synchronized (listener) {
			  listener.onHeadersReceived(diff, totalBytes, acceptsRanges, fileName, fileType, contentType, threadInfos);
		  }
	}

	/**
	 * state holds a single value, so at most one of the two branches can apply. Callers use this
	 * to stop between steps with the matching error code.
	 */
	private void checkPauseOrCancel() throws ErrorException {
		if (isCancelled()) {
			  String errorMessage = context.getString(R.string.connection_canceled);
			  throw new ErrorException(107, errorMessage);
		  }
		  if (isPaused()) {
			  String errorMessage = context.getString(R.string.connection_paused);
			  throw new ErrorException(106, errorMessage);
		  }
	}
	
	/**
	 * The state is set while holding the listener's monitor, before the callback, so the listener
	 * sees a state that matches the callback. Every code constructed in this file is listed; any
	 * other code makes this throw IllegalArgumentException out of run().
	 */
	private void handleError(ErrorException e) {
		// handle state based on exception
		switch (e.getErrorCode()) {
			case 107:
				synchronized (listener) {
					state = 107;
					listener.onCancel();
				}
				break;
	        case 106:
	        	synchronized (listener) {
					state = 106;
					listener.onPause();
	        	}
				break;
	        case 108:
	        case 109:
	        case 110:
	        case 114:
	        case 115:
	        case 117:
	        case 118:
	        case 119:
	        case 120:
	        case 121:
	        case 122:
	        case 123:
	        case 124:
	        case 125:
	        case 126:
	        case 127:
	        case 128:
	        case 129:
	        case 132:
	        	synchronized (listener) {
	        		state = e.getErrorCode();
	        		// totalBytes is 0 when the failure came before headers were read, otherwise
	        		// the header, stored or segment length.
	        		listener.onError(e, state, totalBytes);
	        	}
	        	break;
			default:
			  throw new IllegalArgumentException("Unknown state");
		}
		
	}
}
