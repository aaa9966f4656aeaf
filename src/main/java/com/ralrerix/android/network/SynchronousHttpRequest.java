/*
 * Runs one ServerRequest over HTTP on the calling thread and returns the outcome as a string, as
 * bytes or as a stream that reports progress. Each execute method calls loadURL, which checks
 * offline and network state, picks a client by host and port, sends the request, sorts the status
 * code into state and responseText, and may rerun itself once for SSO. The fields state,
 * responseText and response carry results between these steps: the body is read only when state is
 * OK, and otherwise the error JSON kept in responseText is returned. ProgressTracker turns bytes
 * read into percent updates for an optional listener.
 */
package com.ralrerix.android.network;

import com.ralrerix.android.R;

import auth.AuthFactory;
import auth.Credentials;
import executor.BackgroundExecutor;
import app.data.Clock;
import app.data.ErrorMessages;
import app.data.ThreadPolicy;
import app.data.JsonUtils;
import app.data.TaggedLog;
import app.data.UriHelper;
import app.logging.AppLog;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.ralrerix.android.MstrApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SynchronousHttpRequest {
	public static final int RESPONSE_STATE_CANCELLED = -1;
	public static final int RESPONSE_STATE_NONE = 0;
	public static final int RESPONSE_STATE_OK = 1;

	/**
	 * Upper limit in bytes for a known body length, set to a fifth of the max heap: a 256 MB heap
	 * gives 0.2 * 256 * 1048576, truncated to 53687091.
	 */
	public static final int maxContentSize = (int) (MstrApplication.getMaxHeapMb() * 0.2 * 1024.0 * 1024.0);
	/**
	 * Initial capacity for readBody's buffer when the length is unknown or zero; the buffer still
	 * grows as bytes arrive.
	 */
	static private int defaultBufferSize = 4 * 1000;
	
	protected final String logTag = "MSTR Android";
	protected final int requestType = 2;
	protected ServerRequest request = null;
	/**
	 * Set to OK only by checkResponseCode, to CANCELLED by cancel or an SSO result of -1, and back
	 * to NONE on errors; the execute methods choose what to return from it.
	 */
	protected int state = RESPONSE_STATE_NONE;
	/**
	 * Holds the error, offline or no-network message JSON when no body is to be read.
	 */
	protected String responseText;
	protected int progress = 0;
	protected EventCallbacks progressListener = null;
	protected HttpAuthHelper.AuthType authType = HttpAuthHelper.AuthType.SSO;
	/**
	 * Kept open after loadURL so the execute methods can read the body; readBody and
	 * ProgressInputStream.close release it through closeResponse.
	 */
	protected Response response = null;
	/**
	 * When false, loadURL skips HttpAuthHelper.processResponse entirely.
	 */
	private boolean sso_retry = true;
	/**
	 * True while a nested loadURL runs as an SSO reload, so that call skips response processing
	 * and the reload cannot repeat.
	 */
	private boolean sso_reloading = false;
	protected Context context;
	private final AtomicBoolean cancelled = new AtomicBoolean();
	/**
	 * Shared by all instances and keyed by host, port and a suffix; a URI carrying credentials
	 * replaces the entry, and later requests to that host reuse it.
	 */
	private static final Map<String, Object> authProviders = new ConcurrentHashMap<String, Object>();
	/**
	 * Filled once with the hex form of the installation key and reused after that; it is also the
	 * lock for that first fill.
	 */
	private static StringBuilder installationId = new StringBuilder();

	public void setSsoRetry(boolean ssoRetry) {
		this.sso_retry = ssoRetry;
	}

	public boolean isSuccess() {
		return state == RESPONSE_STATE_OK;
	}

	public SynchronousHttpRequest(ServerRequest req, Context _context) {
		this(null, req, _context);
	}
	
	/**
	 * Returns the shared builder itself, so an empty builder comes back while app is null and no
	 * id has been built yet.
	 */
	public static StringBuilder buildInstallationId(MstrApplication app) {
		synchronized (installationId) {
			if (installationId.length() == 0 && app != null) {
				byte[] id = app.getOfflineController().getKeyBytes("installationID", true);
					for (byte b : id) {
						// Each byte becomes two lowercase hex digits, so a 16-byte key gives 32
						// characters.
						installationId.append(String.format("%02x", b));
					}
			}
		}
		return installationId;
	}
	
	public static StringBuilder buildDeviceId() {
		final int DEVICE_ID_LENGTH = 40;
		// Before any instance has set application, the installation id may still be empty, and the
		// result is then forty f characters.
		StringBuilder deviceId = new StringBuilder(buildInstallationId(application).toString());
		// Pads with f up to 40 characters: a 32-character id gets 8 more, and a longer id is left
		// as is.
		while (deviceId.length() < DEVICE_ID_LENGTH) {
			deviceId.append("f");
		}
		return deviceId;
	}
	
	protected static MstrApplication application = null;

	public SynchronousHttpRequest(EventCallbacks handler,
								  ServerRequest _request,
								  Context _context) {
		request = _request;
		progressListener = handler;

		if (_context != null) {
			context = _context;
		} else {
			context = MstrApplication.getInstance();
		}

		if (application == null) {
			application = MstrApplication.getInstance();
		}

		if (application != null) {
			// login requests carry the device id
			try {
				// Scans the query for taskId and adds deviceID only when it names a login task;
				// any parse or lookup failure is swallowed so it does not stop construction.
				HttpUrl httpUrl = HttpUrl.parse(_request.toString());
				for (int index = 0; httpUrl != null && index < httpUrl.querySize(); index ++) {
					String name = httpUrl.queryParameterName(index);
					if ("taskId".equals(name)) {
						String taskId = httpUrl.queryParameterValue(index);
						if (com.ralrerix.android.infrastructure.LoginRequest.isLoginTask(taskId)) {
							_request.addParam("deviceID", buildDeviceId().toString());
							break;
						}
					}
				}
			} catch (Exception ignore) {
			}
		}
	}

	private boolean isCancelled() {
		return cancelled.get();
	}

	/**
	 * Looks only at the first Server header of the current response, lowercased, for the server
	 * name it tests against; returns false when there is no response.
	 */
	private boolean isIisServer() {
		if (this.response != null) {
			List<String> serverHeader = response.headers("server");
			if (serverHeader != null && serverHeader.size() > 0) {
				String serverName = serverHeader.get(0);

				if (serverName != null) {
					serverName = serverName.toLowerCase();

					return serverName.contains("microsoft-iis");
				}
			}
		}

		return false;
	}

	/**
	 * Extracts out the detailed error message from headers/body of response if
	 * present for returning to Presentation
	 *
	 * @param response
	 * @return
	 * @throws java.io.IOException
	 */
	protected String errorToJson(Response response) throws IOException {
		// Builds single-quoted, JSON-like text, for example { 'message': 'Not Found','status':
		// 404,'headers' : [...] } for a 404 with an empty body.
		StringBuilder errBuf = new StringBuilder();
		errBuf.append("{ ");

		String sFailureMsgEnc = response.header("X-MSTR-TaskFailureMsg");

		// A task failure header takes precedence over the HTTP status message, and the error code
		// is added only alongside it, unquoted.
		if (sFailureMsgEnc != null) {
			errBuf.append("'message': '"
					+ JsonUtils.escapeJs(UriHelper.decodeMimeHeader(sFailureMsgEnc)) + "',");

			String sErrorCode = response.header("X-MSTR-TaskErrorCode");
			if (sErrorCode != null) {
				errBuf.append("'code': " + JsonUtils.escapeJs(sErrorCode) + ",");
			}
		} else {
			errBuf.append("'message': '"
					+ JsonUtils.escapeJs(response.message().toString()) + "',");
		}

		errBuf.append("'status': " + response.code() + ",");
		errBuf.append(headersToJson(response));

		// Reading the body consumes it, so the body cannot be read again after this.
		String sBody = response.body().string();

		if (!TextUtils.isEmpty(sBody)) {
			errBuf.append(",");
			errBuf.append("'body': '" + JsonUtils.escapeJs(sBody));
			errBuf.append("'");
		}

		errBuf.append(" }");

		if (TaggedLog.isTraceEnabled()) {
			TaggedLog.logTrace("MSTR Android", "XHR failure: " + errBuf.toString());
		}

		return errBuf.toString();
	}

	public void cancel() {
		// loadURL checks this flag, so an exception raised after cancel is not retried.
		cancelled.set(true);
		state = RESPONSE_STATE_CANCELLED;
		HttpClientManager.getInstance().cancelRequests(this.request);
	}

	public void closeResponse() {
		try {
			if (this.response != null) {
				this.response.close();
			}
		} catch (Exception e) {
			AppLog.ignore(e);
		}
	}

	public String executeForString() {
		String responseText = null;

		try {
			long start = new Date().getTime();

			loadURL();
			// NONE returns the stored error text, OK reads the full body, and CANCELLED yields
			// null.
			switch (this.state) {
				case RESPONSE_STATE_NONE:
					responseText = this.responseText;
					break;
				case RESPONSE_STATE_OK:
					responseText = readBody().toString();
					break;
				default:
					break;
			}

			if (TaggedLog.isWtfEnabled()) {
				TaggedLog.logWtf("MSTR Android",
						"SYNC TASK, total time=" + (new Date().getTime() - start) + "ms");
			}
		} catch (Throwable err) {
			// Set the State to NONE if exception occurs
			this.state = RESPONSE_STATE_NONE;
			responseText = buildErrorMessage(err);
			Log.e("MSTR Android", err.getMessage(), err);
		} finally {
			// Runs on the error path as well, so the request gets its finish notification however
			// loading ends.
			request.notifyFinished();
		}

		return responseText;
	}

	public byte[] executeForBytes() {
		byte[] responseBytes = null;
		try {
			long start = new Date().getTime();

			loadURL();
			switch (this.state) {
				case RESPONSE_STATE_NONE:
					if(this.responseText != null)
					{
						// Error text becomes bytes in the platform default charset.
						responseBytes = this.responseText.getBytes();
					}
					break;
				case RESPONSE_STATE_OK:
					responseBytes = readBody().toByteArray();
					break;
				default:
					break;
			}

			if (TaggedLog.isWtfEnabled()) {
				TaggedLog.logWtf("MSTR Android",
						"SYNC TASK, total time=" + (new Date().getTime() - start) + "ms");
			}
		} catch (Throwable err) {
			// Set the State to NONE if exception occurs
			this.state = RESPONSE_STATE_NONE;
			String responseText = buildErrorMessage(err);
			responseBytes = responseText.getBytes();
			Log.e("MSTR Android", err.getMessage(), err);
		} finally {
			request.notifyFinished();
		}

		return responseBytes;
	}

	public void executeAsync() {
		// Runs executeForString on a background thread and discards both its result and any
		// throwable.
		BackgroundExecutor.execute(new Runnable() {
			public void run() {
				try {
					executeForString();
				} catch (Throwable err) {
					// Do nothing
				}
			}
		});

	}

	// SSO has been handled inside this loadURL and the
	// error UI part should be handled by caller of this method
	public InputStream executeForStream() {
		InputStream result = null;

		try {
			long start = new Date().getTime();

			loadURL();
			if (this.state == RESPONSE_STATE_OK && response != null) {
				// Wraps the open body so that reads report progress; the response stays open until
				// the caller closes the returned stream.
				result = new ProgressInputStream(response, progressListener, getContentLength());
			}

			if (TaggedLog.isWtfEnabled()) {
				TaggedLog.logWtf("MSTR Android",
						"SYNC TASK, total time=" + (new Date().getTime() - start) + "ms");
			}

		} catch (Throwable err) {
			// Set the State to NONE if exception occurs
			this.state = RESPONSE_STATE_NONE;
			this.responseText = buildErrorMessage(err);
			Log.e("MSTR Android", err.getMessage(), err);
		} finally {
			// On success notifyFinished is not called here, because the stream is still being
			// read; on any other state it is.
			if(this.state != RESPONSE_STATE_OK)
			{
				request.notifyFinished();
			}
		}

		return result;
	}

	public String getResponseText() {
		return responseText;
	}

	protected String buildErrorMessage(Throwable err) {
		String errorMessage = null;
		// In airplane mode the message becomes the localized airplane-mode string; otherwise
		// ErrorMessages builds the JSON from the throwable.
		if (this.context != null && Settings.System.getInt(this.context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
			if (this.context != null) {
				JSONObject messageObj = new JSONObject();
				try {
					messageObj.put("message",
							this.context.getString(R.string.airplaneModeError));
					errorMessage = messageObj.toString();
				} catch (JSONException e) {
					errorMessage = ErrorMessages.toErrorJson(logTag, err,
							this.context);
				}
			} else {
				errorMessage = ErrorMessages.toErrorJson(logTag, err,
						this.context);
			}

		} else {
			errorMessage = ErrorMessages.toErrorJson(logTag, err, this.context);
		}
		AppLog.error("Request failed error: " + errorMessage);
		return errorMessage;
	}

	/**
	 * Lists each header as its own one-key object in response order, so a repeated name appears
	 * once per value.
	 */
	protected String headersToJson(Response response) {
		Headers headers = response.headers();
		StringBuilder buf = new StringBuilder();

		buf.append("'headers' : [");
		for (int i = 0; i < headers.size(); i++) {
			if (i != 0) {
				buf.append(",");
			}

			buf.append("{ '" + JsonUtils.escapeJs(headers.name(i)) + "' : '"
					+ JsonUtils.escapeJs(headers.value(i)) + "' }");
		}
		buf.append("]");
		return buf.toString();
	}

	protected int getContentLength() throws IOException {
		// OkHttp reports -1 for an unknown body length, and the total-length header is used
		// instead; only a known body length is checked against maxContentSize.
		int contentLength = response != null ? (int) response.body().contentLength() : 0;

		if (contentLength < 0) {
			List<String> lengthHeaders = this.response.headers("total-length");
			if (lengthHeaders.size() > 0) {
				// A non-numeric header value throws NumberFormatException from here.
				contentLength = Integer.valueOf(lengthHeaders.get(0));
			}
		}
		else if (contentLength > maxContentSize)
		{
			throw new IOException("The requested document is too large to be rendered.");
		}

		return contentLength;
	}

	public int getState() {
		return state;
	}

	// Use the method directly if content limit is needed. e.g. read document instance
	ByteArrayOutputStream readBody() throws IOException {
		int bufSize;
		// Also enforces the size limit, throwing before any bytes are read when the body is too
		// large.
		int contentLength = getContentLength();
		if (contentLength > 0) {
			bufSize = contentLength;
		} else {
			bufSize = defaultBufferSize;
		}

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(bufSize);

		// If we couldn't get content length do we want to show progress?
		ProgressTracker progressTracker = new ProgressTracker(
				progressListener, contentLength);
		try {
			if(this.response == null)
			{
				// With no response the empty buffer is returned, and closeResponse still runs in
				// finally.
				return outputStream;
			}

			byte[] buffer = new byte[2048];
			InputStream inputStream = this.response.body().byteStream();
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
				ProgressTracker.addBytes(progressTracker, bytesRead);
			}
			outputStream.flush();
		} finally {
			// The response is closed once the body has been read or reading has failed, so the
			// body cannot be read twice.
			closeResponse();
		}
		return outputStream;
	}

	@TargetApi(17)
	public void loadURL() {
		// Offline mode stops only non-synchronous requests; both early returns leave state
		// unchanged and skip SSO processing.
		if (!request.synchronous && application.isOfflineModeOn()) {
			this.response = null;
			this.responseText = "{\"message\":\"" + context.getString(R.string.offlineModeError) + "\"}";
			return;
		}

		if (!this.application.isNetworkConnected()) {
			this.response = null;
			this.responseText = "{\"message\":\"" + context.getString(R.string.noNetworkError) + "\"}";
			return;
		}

		try {
			URI httpRequest = this.request.toUri();
			this.application.getHttpClientManager();
			Map<String, String> extras = new HashMap<String, String>();

			// Get a reference to the site and keep it up-to-date
			ContentValues site = UriHelper.getValuesForHost(httpRequest);
			long startTime = Clock.now();

			// provide credentials if provided, else just use an existing client from
			// cache based on host and port
			String authProviderKey = null;
			try {
				Credentials credentials = UriHelper.parseCredentials(httpRequest);
				// The key is built even without credentials, so a provider stored by an earlier
				// request to the same host and port is reused; with no stored provider, null is
				// passed.
				authProviderKey = httpRequest.getHost() + ":" + httpRequest.getPort() + ".http.auth.provider";
				if (credentials != null) {
					AuthFactory provider = new AuthFactory(credentials);
					authProviders.put(authProviderKey, provider);
				}

				OkHttpClient client = HttpClientManager.getClientForAuth((AuthFactory) authProviders.get(authProviderKey));

				// Notify the request before we execute...
				this.request.notifySending();

				try {
					this.response = HttpClientManager.execute(client, this.request, extras);
				} catch (Exception ioException) {
					// retry once unless timed out, cancelled or an I/O error
					Log.e(logTag, ioException.getMessage(), ioException);
					// Only an exception that is neither an IOException (SocketTimeoutException
					// included) nor raised after cancel gets one retry with the same client; a
					// second failure propagates.
					if (ioException instanceof SocketTimeoutException || isCancelled() || ioException instanceof IOException) {
						throw ioException;
					} else {
						this.response = HttpClientManager.execute(client, this.request, extras);
					}
				}
				TaggedLog.logWtf(logTag, "HTTP GET,  network:  time=" +  Clock.elapsedSince(startTime) + "ms, reqID=" + request.id);

				if (this.response != null) {

					startTime = Clock.now();
					// Sets state and responseText from the status code; it throws for an oversized
					// body, which lands in the catch below.
					this.checkResponseCode();
					TaggedLog.logWtf(logTag, "HTTP GET,  response: time="
							+ Clock.elapsedSince(startTime) + "ms, reqID=" + request.id);

					// Any response except 401 marks the host as connected in its cached values.
					if(this.response.code() != 401){
						site.put("MSTR_CONNECTED", true);
						TaggedLog.logTrace(logTag, "Connected to " + httpRequest.getHost());
					}

					// A 403 from that server type, with client certificates configured, switches
					// authType to client certificate.
					if (this.response.code() == 403 &&
							isIisServer() &&
							SecureClientHelper.getInstance().isServerConfigured()) {
						authType = HttpAuthHelper.AuthType.CLIENT_CERTIFICATE;
					}
				}
			} catch (Throwable e) {
				// An unverified peer on the app's own service URL clears the subscription caches.
				if (e instanceof SSLPeerUnverifiedException && SecureClientHelper.getInstance().isServerConfigured() && httpRequest.toString().contains(MstrApplication.getInstance().getServerInfo().buildServiceUrl(true))) {
					application.clearSubscriptionCaches();
				}

				// The response is closed here only for errors other than I/O, timeouts and
				// cancellation.
				if (!(e instanceof SocketTimeoutException ||
						e instanceof UnknownHostException ||
						e instanceof IOException ||
						isCancelled())) {
					if (this.response != null) {
						this.response.close();
					}
				}

				// A broken pipe or connection reset drops the cached values for the host and
				// records no error message.
				if ((e instanceof SocketException) &&
						(e.getMessage().toLowerCase(Locale.US).contains("broken pipe")
								|| e.getMessage().toUpperCase(Locale.US).contains("ECONNRESET"))) {
					// Broken pipe; drop the cached values for the host
					UriHelper.removeValues(httpRequest.getHost());
					if (this.response != null) {
						this.response.close();
					}
				} else {
					// A handshake failure switches authType to client certificate without setting
					// responseText; other errors store the error JSON.
					if (SecureClientHelper.getInstance().isSslHandshakeError(e)) {
						authType = HttpAuthHelper.AuthType.CLIENT_CERTIFICATE;
					} else {
						this.responseText = buildErrorMessage(e);
					}
				}
				TaggedLog.logTrace(logTag, "Broken pipe error, retrying; uri="
						+ this.request.toString());
			}
		} catch (Exception e) {
			Log.e("MSTR Android", e.getMessage(), e);
			this.responseText = buildErrorMessage(e);
		}

		if (this.sso_retry) {
			if (sso_reloading) {
				sso_reloading = false;
			} else {
				try {
					// Result -1 cancels and closes; 1 reruns loadURL once with sso_reloading set,
					// so the nested call skips this block and clears the flag; 0 keeps the current
					// outcome.
					int res = HttpAuthHelper.processResponse(this);
					switch (res) {
						case -1:
							this.state = RESPONSE_STATE_CANCELLED;
							closeResponse();
							break;
						case 0:
							break;
						case 1:
							sso_reloading = true;
							TaggedLog.logTrace(logTag, "SynchronousHttpRequest.loadURL SSO reloading");
							loadURL();
							break;
						default:
							break;
					}
				} catch (Exception e) {
					// A failure here sets sso_reloading, so the next loadURL on this object skips
					// the SSO step once.
					sso_reloading = true;
				}
			}
		}

	}

	protected void checkResponseCode() throws Exception {
		final int ERROR_THREAD_PRIORITY = -3;
		final int THREAD_PRIORITY_BACKGROUND = 10;

		// Priority is raised while the response is classified and set back to background in
		// finally, even when getContentLength throws.
		ThreadPolicy.setThreadPriority(ERROR_THREAD_PRIORITY);
		try {
			// Called for its size check: an oversized body throws before the status is examined.
			int contentLength = getContentLength();
			int responseCode = this.response.code();
			if (TaggedLog.isTraceEnabled()) {
				TaggedLog.logTrace(logTag, "HTTP Response: " + responseCode);
			}
			switch (responseCode) {
				// Only these three codes set OK; 400 and unlisted codes keep the previous state
				// but still replace responseText with the error details.
				case 200:
				case 201:
				case 304:
					this.state = RESPONSE_STATE_OK;
					break;
				case 400:
					this.responseText = errorToJson(this.response);
					break;
				case 401:
				case 403:
				case 404:
				case 500:
					this.state = RESPONSE_STATE_NONE;
					this.responseText = errorToJson(this.response);
					break;
				default:
					TaggedLog.logTrace(logTag, "Unknown HTTP response code: "
							+ responseCode);
					this.responseText = errorToJson(this.response);
					break;
			}
		} finally {
			ThreadPolicy.setThreadPriority(THREAD_PRIORITY_BACKGROUND);
		}
	}

	/**
	 * Buffered view of the response body that reports each read to a ProgressTracker and closes
	 * the response along with the stream.
	 */
	class ProgressInputStream extends BufferedInputStream {

		ProgressTracker progressTracker;

		public ProgressInputStream(Response response, EventCallbacks handler, int contentLength)
				throws IllegalStateException, IOException {
			super(response.body().byteStream());
			progressTracker = new ProgressTracker(handler, contentLength);
		}

		public void close() throws IOException {
			super.close();
			closeResponse();
		}

		@Override
		public synchronized int read() throws IOException {
			int bytesRead = super.read();
			if (bytesRead != -1) {
				ProgressTracker.addBytes(progressTracker, 1);
			}
			return bytesRead;
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			int read = super.read(buffer);
			// At end of stream read is -1, which onBytesRead ignores because it skips counts that
			// are not positive.
			ProgressTracker.addBytes(progressTracker, read);
			return read;
		}

		@Override
		public synchronized int read(byte[] buffer, int offset, int byteCount)
				throws IOException {
			int read = super.read(buffer, offset, byteCount);
			ProgressTracker.addBytes(progressTracker, read);
			return read;
		}


	}

	/**
	 * Turns running byte counts into whole-percent progress updates and byte totals for the
	 * listener's request.
	 */
	static class ProgressTracker {

		private long bytesRead;
		private EventCallbacks listener;
		private long lastPercent;
		private long total;
		private long startTime;

		public ProgressTracker(EventCallbacks listener, int total) {
			this.listener = listener;
			this.total = total;
			this.lastPercent = 0;
			this.startTime = System.currentTimeMillis();
			if (listener != null) {
				// Marks the start on the listener's request when the tracker is created.
				listener.getRequest().markStart();
			}
		}

		static void addBytes(ProgressTracker progressTracker, int bytes) {
			progressTracker.onBytesRead(bytes);
		}

		private void onBytesRead(int bytes) {
			if (bytes <= 0) {
				return;
			}

			// Keep track of number of bytes read
			this.bytesRead += bytes;

			// Did we just go over another percent?
			long percent = (int) (100 * ((double) this.bytesRead / (double) this.total));
			if (percent == this.lastPercent) {
				return;
			}

			this.lastPercent = percent;

			if (this.listener != null) {
				// Percent updates need a positive total, so an unknown length gives no percent.
				if (this.total > 0) {
					int percentRead = (int) (100 * ((double) this.bytesRead / (double) this.total));
					this.listener.reportProgress(percentRead);
				}

				// Always call even if total is unknown
				this.listener.getRequest().addBytesRead(bytes);
			}
		}

	}
}
