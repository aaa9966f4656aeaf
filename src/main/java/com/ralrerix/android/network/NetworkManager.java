package com.ralrerix.android.network;

import app.config2.ProjectConfig;
import app.config2.ServerConfig;
import app.logging.AppLog;
import com.ralrerix.android.R;
import toast.ToastMaker;
import app.data.UrlUtil.UrlBuilder;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.utils.logging.MSTRLogFeature;
import com.ralrerix.android.utils.logging.MSTRLogInclude;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import executor.BackgroundExecutor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;

/**
 * Monitors network I/O by measuring the download speed of requests and by latency checks
 * which run when a request goes 2 seconds without receiving data.
 */
@MSTRLogInclude(tag = MSTRLogFeature.NetworkMonitor)
public class NetworkManager {
	private static final String LOGTAG = "NetworkManager";
	private MstrApplication app;
	private ProjectConfig settings;
	private ConnectivityManager connectivityManager;
	
	/**
	 * Miliseconds since the epoch of the last time the latency notification was shown.
	 */
	private long lastCheckTime;
	
	private boolean paused;
	
	// Used for checking each host
	private Map<String, HostLatencyTask> hostTasks;
	
	/**
	 * Schedules the latency checks of the hosts.
	 */
	private ScheduledExecutorService scheduler;
	
	private ConnectionStatus currentStatus; 
	
	private Handler handler = new Handler(Looper.getMainLooper());		

	public NetworkManager(MstrApplication application) {
		this.app = application;
		this.settings = application.getConfigObject();
		// The map is synchronized because requests and checks reach it from different threads.
		this.hostTasks = Collections.synchronizedMap(new HashMap<String, HostLatencyTask>());
		this.connectivityManager = (ConnectivityManager) this.app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Returns the download speed in Mb/s below which the connection is considered slow.
	 * @return
	 */
	private double computeSpeedThreshold() {
        // With no active network the mobile threshold of 0.4 Mb/s applies.
        if (this.connectivityManager.getActiveNetworkInfo() == null) {
            return 0.4;
        }
        switch (this.connectivityManager.getActiveNetworkInfo().getType()) {
            case ConnectivityManager.TYPE_WIFI:
				return 4.0;
            default:
                return 0.4;
        }
	}
	
	/**
	 * Returns the scheduler, creating it on first use.
	 * @return
	 */
	private ScheduledExecutorService obtainChecker() {
		if (this.scheduler == null) {
			this.scheduler = Executors.newSingleThreadScheduledExecutor();
		}
		return this.scheduler;
	}

	/**
	 * Returns the latency in milliseconds above which the connection is considered slow.
	 * @return
	 */
	private double computeLatencyThreshold() {
        // With no active network the mobile threshold of 750 ms applies.
        if (this.connectivityManager.getActiveNetworkInfo() == null) {
            return 750.0;
        }
        switch (this.connectivityManager.getActiveNetworkInfo().getType()) {
            case ConnectivityManager.TYPE_WIFI:
				return 500.0;
            default:
                return 750.0;
        }
	}


	/**
	 * Returns the {@link HostLatencyTask} for the specified server request in order to be processed 
	 * by {@link #onRequestReceiving(ServerRequest)} or {@link #onRequestComplete(com.ralrerix.android.network.ServerRequest)}.
	 * 
	 * @param request
	 * @return The {@link HostLatencyTask} for the URI in {@code request}
	 * @throws URISyntaxException if the URI of the request is in error.
	 */
	private HostLatencyTask getTaskForRequest(ServerRequest request) throws URISyntaxException {
		HostLatencyTask latencyTask;
		String host = request.toUri().getHost();
		
		latencyTask = this.getTaskForHost(host);
		
		return latencyTask;
	}
	
	/**
	 * Returns the {@link HostLatencyTask} for the specified host, creating it if needed.
	 * @param host
	 * @return
	 */
	private HostLatencyTask getTaskForHost(String host) {
		HostLatencyTask latencyTask = this.hostTasks.get(host);
		if (latencyTask == null) {
			latencyTask = new HostLatencyTask(this, host, this.settings);
			this.hostTasks.put(host, latencyTask);
		}
		return latencyTask;
	}

	/**
	 * Retrieves {@code nnc} interval value from settings.
	 */
	private long getCheckInterval() {
		long result = 10000L; // Default to 10 seconds
		
		// Get nnc config value from settings
		try {
			// A missing nnc value throws JSONException and keeps the 10-second default.
			result = this.settings.getGeneral().getLongSetting("nnc");
		} catch (JSONException e) {
			// Keeps the default interval
		}
		
		return result;
	}
	
	/**
	 * Returns the service URL configured for the host, or null if there is none.
	 * @param host
	 * @return
	 */
	private String findHostSetting(String host) {
		for (ServerConfig each : this.settings.getServerConfig().getServers()) {
			if (host != null && host.equals(each.getHost())) {
				return each.buildServiceUrl(false);
			}
		}
		return null;
	}
	

	/**
	 * Called when a {@link ServerRequest} is complete, cancels the scheduled latency check once no 
	 * requests are pending for the host.
	 * @param request
	 */
	public void onRequestComplete(ServerRequest request) {
		try {
			HostLatencyTask task = this.getTaskForRequest(request);
			HostLatencyTask.onComplete(task, request);
		} catch (URISyntaxException e) {
			logWarning("onRequestComplete: Exception while parsing URI");
		}
	}	

	/**
	 * Called when data is received for a request. The download speed is measured as the number of bytes
	 * read divided by the elapsed time; below the speed threshold the connection is reported as slow,
	 * otherwise as good. For requests that are not cacheable, the pending latency check is rescheduled
	 * to go off in 2 seconds.
	 * 
	 * @param request The server request that is being received
	 */
	public void onRequestReceiving(ServerRequest request) {
		try {
			HostLatencyTask latencyTask = this.getTaskForRequest(request);
			HostLatencyTask.onReceiving(latencyTask, request);
		} catch (URISyntaxException e) {
			logWarning("onReceivingData: Exception while parsing URI");
		}
	}

	/**
	 * Called when a request is started. Unless monitoring is paused, a latency check is scheduled to 
	 * go off in 2 seconds if {@link #onRequestReceiving(ServerRequest)} has not been called by then.
	 * @param request*/
	public void onRequestStart(ServerRequest request) {		
		// While paused no new checks are queued; data and completion of requests still update the
		// status.
		if (this.paused) {
			return;
		}
		
		try {
			HostLatencyTask latencyTask = this.getTaskForRequest(request);
			HostLatencyTask.onStart(latencyTask, request);
		} catch (URISyntaxException e) {
			logWarning("onRequestStart: Exception while parsing URI");
		}
	}	
	
	/**
	 * Resumes processing of network status checks. 
	 */
	public void resume() {
		this.paused = false;
	}	
	
	/**
	 * Runs a latency check for each configured server host and resumes processing of network status checks.
	 * 
	 * <p>
	 * Marks the status as initially {@code GOOD}.
	 */
	public void checkStartupLatency() {
		// The status is reset to GOOD before the checks, so the first BAD or LOST afterwards
		// notifies.
		this.currentStatus = ConnectionStatus.GOOD;
		try {
			ServerConfig[] serverConfigs = this.settings.getServerConfig().getServers();
			if (serverConfigs != null) {
				for (ServerConfig serverConfig : serverConfigs) {
					// Run a latency check now; its result does not change the status.
					HostLatencyTask task = this.getTaskForHost(serverConfig.getHost());
					// The startup check only measures and does not set the status.
					HostLatencyTask.setSkipNext(task, true);
					BackgroundExecutor.execute(task);
				}
			}
		} catch (Exception e) {
			this.logWarning("Exception occurred in startup latency check: " + e.getMessage());
		}
		
		this.paused = false;
	}

	/**
	 * Pauses network monitoring and cancels the scheduled latency checks.
	 */
	public void pause() {
		this.paused = true;
		for (HostLatencyTask each : this.hostTasks.values()) {
			HostLatencyTask.cancelScheduled(each);
		}
	}
	
	/**
	 * Turns off the latency/speed checker and cancels the scheduled latency checks.
	 */
	public void shutdown() {
		// Only pauses when not already paused, which also cancels every scheduled check before the
		// tasks are dropped.
		if (!this.paused) {
			this.pause();
		}
		// Clearing the map makes later requests create fresh tasks with empty pending sets.
		this.hostTasks.clear();
		if (this.scheduler != null) {
			this.scheduler.shutdown();
			// Setting the scheduler to null lets obtainChecker create a new one if monitoring
			// starts again.
			this.scheduler = null;
		}
	}

	/**
	 * Displays a Toast message with a custom view to notify the user of connection status change.
	 * @param status
	 */
	private void showStatusNotification(final ConnectionStatus status) {
		// Throttle showing the Toast
		long currentTime = System.currentTimeMillis();
		long elapsedSinceLastFiring = currentTime - this.lastCheckTime;
		// At most one notification is shown per check interval, which is 10 seconds unless nnc is
		// configured.
		if (elapsedSinceLastFiring < this.getCheckInterval()) {
			return;
		}
		this.lastCheckTime = currentTime;

		// Post on the UI thread
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				int longMessageResourceId;
				int shortMessageResourceId;
				
				// Choose resources for the status being displayed.
				switch (status) {
				case BAD:
					longMessageResourceId = R.string.slowNetworkConnectionDetected;
					shortMessageResourceId = R.string.slowNetworkConnection;
					break;
				case LOST:
					longMessageResourceId = R.string.slowNetworkConnectionTimeOut;
					shortMessageResourceId = R.string.noNetworkConnection;
					break;
				// GOOD has no message, so improvements never show a toast.
				default:
					Log.w(LOGTAG, String.format("showConnectionNotification: No message available for network status: %s", status.toString()));
					return;
				}
				
				LayoutInflater li = LayoutInflater.from(NetworkManager.this.app);
				Context context = NetworkManager.this.app;
				
				View layout = li.inflate(R.layout.connection_status_toast, null);
				TextView longTextView = (TextView) layout.findViewById(R.id.connectionStatusLongText);
				longTextView.setText(longMessageResourceId);
				TextView shortTextView = (TextView) layout.findViewById(R.id.connectionStatusShortText);
				shortTextView.setText(shortMessageResourceId);
	
	            ToastMaker toastMaker = new ToastMaker(context);
	            toastMaker.setDuration(Toast.LENGTH_LONG);
	            toastMaker.setView(layout);
	            toastMaker.show();
			}
		});
	}
	
	/**
	 * Logs a change of the connection status.
	 * @param connectionStatus
	 */
	private void logStatus(ConnectionStatus connectionStatus) {
		// A repeated status is not logged again; only changes reach the log.
		if (this.currentStatus == connectionStatus) {
			return;
		}
		
		switch (connectionStatus) {
		case GOOD:
			AppLog.debug("Network connection is good");
			break;
		case BAD:
		case LOST:
			AppLog.warn("Network connection is bad");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Outputs a message to the log using a priority of WARN.
	 * @param message The message to output to the log	 
	 */
	private void logWarning(String message) {
		Log.w(LOGTAG, message);
	}
	
	/**
	 * Updates the status for the specified outcome of a latency check.
	 * 
	 * @param status
	 */
	private void updateStatus(ConnectionStatus status) {
		this.logStatus(status);

		// A notification is shown only when the status gets worse in GOOD, BAD, LOST order;
		// improvements just update the status.
		if (!this.paused 
				&& (this.currentStatus.compareTo(status) < 0)) {
			this.showStatusNotification(status);
		}
		
		this.currentStatus = status;
	}
	
	/**
	 * A status code used to indicate the outcome of a latency check.
	 * 
	 */
	private enum ConnectionStatus {
		/**
		 * The connection is good.
		 */
		GOOD,
		/**
		 * The last check for connection status indicated that the connection is either slow or down. 
		 */
		BAD,
		/**
		 * The last check for connection status indicated that there is no connection.
		 */
		LOST;
	}	


	/**
	 * Measures download speed and latency for one host.
	 */
	private static class HostLatencyTask implements Runnable {
		private static int[] emptyInts = new int[0];
		private NetworkManager manager;
		private String name;
		private String url;
		private ScheduledFuture<?> scheduled;
		private boolean skipNext = false;

		private Set<String> pendingIds = Collections.synchronizedSet(new HashSet<String>());
		private int[] lock = new int[0];
		private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss:SSS: ");

		/**
		 * Sets whether the next latency check leaves the status unchanged.
		 * @param task
		 * @param skip
		 */
		static void setSkipNext(HostLatencyTask task, boolean skip) {
			task.skipNext = skip;
		}
		
		/**
		 * Ends the current scheduled latency check if one has started.
		 */
		static void cancelScheduled(HostLatencyTask task) {
			task.cancelCheck();
		}
		
		static void onReceiving(HostLatencyTask task, ServerRequest request) {
			task.processReceiving(request);
		}

		static void onComplete(HostLatencyTask task, ServerRequest request) {
			task.processComplete(request);
		}

		static void onStart(HostLatencyTask task, ServerRequest request) {
			task.processStart(request);
		}

		private HostLatencyTask(NetworkManager manager, String name, ProjectConfig settings) {
			this.manager = manager;
			this.name = name;
		}

		/**
		 * If no latency check is currently scheduled, then schedules one for execution two seconds from now.
		 */
		private void scheduleCheck() {
			synchronized (this.lock) {
				// Only one check per host is queued at a time; later calls while one is pending do
				// nothing.
				if (this.scheduled == null) {
					// Starts a new timer task that runs in 2 seconds.
					this.scheduled = NetworkManager.getChecker(this.manager).schedule(this, 2, TimeUnit.SECONDS);
				}
			}
		}

		/**
		 * Converts a data size and a duration into megabits per second.
		 * @param sizeKb data size in bytes
		 * @param durationMs duration in milliseconds
		 * @return
		 */
		private double computeMbps(long sizeKb, long durationMs) {
			// 0.00762939453125 equals 1000 / 131072, which turns bytes per millisecond into
			// megabits per second; 1,048,576 bytes over 1000 ms gives 8.0 Mb/s.
			double sizeMb = sizeKb*0.00762939453125d;		// 1000 / 131072: bytes per millisecond to megabits per second
			double mbps = sizeMb / durationMs;	
			return mbps;
		}

		/**
		 * Ends the current scheduled latency check if one has started.
		 */
		private void cancelCheck() {
			synchronized (this.lock) {
				if (this.scheduled != null) {
					// The running check is interrupted as well, since cancel is passed true.
					this.scheduled.cancel(true);
					this.scheduled = null;
				}
			}
		}

		/**
		 * Requires either {@code name} or {@code url} to be set.
		 * @return The latency in milliseconds, or -1 if it is unknown.
		 */
		private double measureLatency() {
			long lastTimeMs; // The last time measured

			/*
			 * Use the URL configured for the host name if the URL value is not set.
			 */
			if (this.url == null) {
				// The URL is looked up once and kept; a null result is retried on the next check.
				this.url = NetworkManager.readHostSetting(this.manager, this.name);
				if (this.url == null) {
					return -1d; // Return that the latency is unknown
				}
			}
			
			if (!UrlBuilder.isValid(this.url)) {
				return -1d; // Return that the latency is unknown
			}
			ServerRequest latencyCheckRequest = new ServerRequest("", this.url, "", "", "");
			// The latency request is cacheable, so its own data and completion never reschedule or
			// cancel checks.
			latencyCheckRequest.cacheable = true;
			latencyCheckRequest.addParam("taskId", "checkLatency");
			
			SynchronousHttpRequest latencyCheck = new SynchronousHttpRequest(latencyCheckRequest, NetworkManager.getApp(this.manager));
			long startTimeMs = System.currentTimeMillis();
			latencyCheck.executeForString();
			
			// Get time at finish
			lastTimeMs = System.currentTimeMillis();
			
			// Compute the result
			double result;
			if (latencyCheck.isSuccess()) {
				result = (double) (lastTimeMs - startTimeMs);
			} else {
				result = -1d; // Return that the latency is unknown
			}
			
			return result;
		}

		/**
		 * Divides the size of the data read so far by the elapsed time of the request in milliseconds.
		 * @param request The server request which triggered the data reading process
		 * @return The best estimate of how fast data was being read, in megabits per second. -1 if the current speed is fine.
		 */
		private double measureSpeed(ServerRequest request) {
			// The larger of the received-bytes delta and the bytes read is used, so either counter
			// being zero still yields a size.
			long sizeKb = Math.max(request.lastRxBytes - request.startRxBytes, request.bytesRead);
			double mbps;

			// Download speed cannot be measured due to lack of response data
			if (request.lastTime == 0) {
				this.logDebug(String.format("No response received : %s", request.id));
				return -1d;
			}
			
			// If request exceeded network speed requirement
			if (request.isSlow()) {
				// The duration is at least 1 ms so the division in computeMbps never divides by
				// zero.
				long durationMs = Math.max(request.lastTime - request.startTime, 1);				

				mbps = this.computeMbps(sizeKb, durationMs);
				this.logDebug(String.format("%.02f Mb/s = %d / %d : %s", new Object[] { mbps, sizeKb, durationMs, request.id }));				
				return mbps;
			}

			// -1 is also returned when the request is not slow, so only slow requests change the
			// status through speed.
			return -1d; // Return that the connection is fine
		}
		
		/**
		 * Debug output of the speed measurement; produces no output.
		 * @param message
		 */
		private void logDebug(String message) {
		}
		
		/**
		 * Trace output of request timings; produces no output.
		 * @param message
		 */
		private static void logTrace(String message) {
		}			

		/**
		 * Updates the connection status from the measured download speed and, if the request is not 
		 * cacheable, reschedules the pending latency check.
		 * @param request The server request which triggered the data reading process
		 */
		private void processReceiving(ServerRequest request) {
			double mbps;
	
			mbps = this.measureSpeed(request);
			if (mbps >= 0) {
				if (mbps < NetworkManager.getSpeedThreshold(this.manager)) {
					NetworkManager.forwardStatus(this.manager, ConnectionStatus.BAD);
				} else {
					NetworkManager.forwardStatus(this.manager, ConnectionStatus.GOOD);
				}
			}
			
			// Ignore cacheable requests
			if (!request.cacheable) {
				long before = System.currentTimeMillis();
				this.cancelCheck();
				long after = System.currentTimeMillis();

				// A request that completed or was never started is not rescheduled, so late data
				// does not restart the check.
				if (this.pendingIds.contains(request.id)) {
					// Schedule a latency check to occur after 2 seconds
					this.scheduleCheck();
				}				
				long after2 = System.currentTimeMillis();				

				this.logTrace(String.format("Recv: c=%02dms f=%02dms :%s", after - before, after2 - after, request.id));
			}
		}
	
		/**
		 * Removes the request from the pending ones and cancels the latency check once none is pending.
		 * @param request
		 */
		private void processComplete(ServerRequest request) {			

			// Ignore cacheable requests
			if (!request.cacheable) {
				long before = System.currentTimeMillis();			
	
				// Remove this from the set of messages that are waiting
				this.pendingIds.remove(request.id);
				long after = System.currentTimeMillis();						
				
				// If nothing is waiting
				if (this.pendingIds.isEmpty()) {
					// Cancel the currently scheduled latency check
					this.cancelCheck();
				}
				
				long after2 = System.currentTimeMillis();	
				
				this.logTrace(String.format("Stop: r=%02dms c=%02dms :%s", after - before, after2 - after, request.id));
			}
		}
	
		/**
		 * Adds the request to the pending ones and, if no latency check is currently scheduled, schedules 
		 * one for execution two seconds from now.
		 * @param request
		 */
		private void processStart(ServerRequest request) {
			// Ignore cacheable, blank and skipped requests
			if ((request.id != null) && 
					(request.id.length() != 0) && 
					(!request.cacheable) &&
					(!this.skipNext)) {
				long before = System.currentTimeMillis();
	
				// Add this to the set of objects waiting to be processed by the timer
				this.pendingIds.add(request.id);
				
				long after = System.currentTimeMillis();

				// Schedule a latency check to occur after 2 seconds, if none is scheduled
				this.scheduleCheck();
				
				long after2 = System.currentTimeMillis();
				
				this.logTrace(String.format("Strt: a=%02dms f=%02dms :%s", after - before, after2 - after, request.id));
			}
		}

		/**
		 * Measures the latency and updates the connection status from it.
		 */
		@Override
		public void run() {
			synchronized (this.lock) {
				// Clearing the handle before measuring lets scheduleCheck queue the next run from
				// inside this run.
				this.scheduled = null;
			}

			double latencyMs = this.measureLatency();
			
			// The skipped check still measures latency but neither changes the status nor
			// reschedules, so the startup checks end after one run.
			if (this.skipNext) {
				// This check leaves the status unchanged; just reset the flag
				this.skipNext = false;
            } else {
            	// The value -2 is never returned by measureLatency, so this branch is not reached
            	// by the shown code.
            	if (latencyMs == -2) {
            		// Leaves the status unchanged
                	return;
                } else if (latencyMs == -1) {
                	// The latency check failed
    				NetworkManager.forwardStatus(this.manager, ConnectionStatus.LOST);
                } else {
                	// A latency at or under the threshold sends no status update; only the LOST or
                	// BAD results change the status here.
                	if (latencyMs > NetworkManager.getLatencyThreshold(this.manager)) {
                		// Latency is above the threshold
    					NetworkManager.forwardStatus(this.manager, ConnectionStatus.BAD);
                	}
                	
       				// Check the latency again in 2 seconds while requests are pending and not paused
                    synchronized (this.lock) {
                        if (!this.pendingIds.isEmpty() && !this.manager.paused) {
                            this.scheduleCheck();
                        }
                    }
                }
            }
		}		
	}

	/**
	 * Allows {@link HostLatencyTask} to access the MstrApplication instance.
	 * @param manager
	 * @return
	 */
	static MstrApplication getApp(NetworkManager manager) {
		return manager.app;
	}

	/**
	 * Allows {@link HostLatencyTask} to access the speed checker.
	 * @param manager
	 * @return
	 */
	static ScheduledExecutorService getChecker(NetworkManager manager) {
		return manager.obtainChecker();
	}
	
	/**
	 * Allows {@link HostLatencyTask} to access the latency threshold.
	 * @param manager
	 * @return
	 */
	static double getLatencyThreshold(NetworkManager manager) {
		return manager.computeLatencyThreshold();
	}

	/**
	 * Allows {@link HostLatencyTask} to access the speed threshold.
	 * @param manager
	 * @return
	 */
	static double getSpeedThreshold(NetworkManager manager) {
		return manager.computeSpeedThreshold();
	}	
	
	/**
	 * Allows {@link HostLatencyTask} to look up the service URL of a host.
	 * @param hostName
	 * @return
	 */
	static String readHostSetting(NetworkManager manager, String hostName) {
		return manager.findHostSetting(hostName);
	}
	
	/**
	 * Allows {@link HostLatencyTask} to update the connection status.
	 * @param manager
	 * @param status
	 */
	static void forwardStatus(NetworkManager manager, ConnectionStatus status) {
		manager.updateStatus(status);
	}
}
