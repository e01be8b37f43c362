package com.lantatra.dlc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.mivofen.ane.AneLogger;
import com.lantatra.dlc.connection.ConnectionChecker;
import com.lantatra.dlc.service.ServiceBroadcaster;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One downloadable content unit: owns its manifest, its file queue and a retry timer; stays
 * unusable if config or metadata can't be read.
 */
public class DLCElement {
	private final int RETRY_INIT_DELAY = 1000;
	
	private Context context;
	private ServiceBroadcaster broadcaster;
	private DLCElementCallback manifestHandler;
	private DLCManifest manifest;
	private DLCQueueManager dlcQueue;
	private JSONObject config;
	private TimerWrapper manifestTimer;
	private ConnectionChecker connectionChecker;
	
	private int priority;
	private int allowedManifestRetries;
	private int currentManifestRetries;
	/**
	 * Grows by 4x on every scheduled manifest retry: 1000, 4000, 16000 ms; only resetRetriesTimers
	 * puts it back to 1000.
	 */
	private int retryInitDelay = RETRY_INIT_DELAY;
	private boolean forceUpdate;
	private boolean mustFetchManifestOnly;
	private boolean waitingManifestRetry;
	private boolean canUseCellularData;
	private String id;
	
	private boolean available;

	public DLCElement (
		Context context,
		ServiceBroadcaster broadcaster,
		DLCData dlcData,
		int allowedManifestRetries,
		DLCElementCallback manifestHandler,
		int allowedFilesRetries,
		DLCQueueManager.QueueHandler queueHandler,
		ConnectionChecker connChecker) {

		this.context = context;
		this.broadcaster = broadcaster;
		this.id = dlcData.getId();
		this.priority = dlcData.getPriority();
		this.available = false;
		this.manifestHandler = manifestHandler;
		this.allowedManifestRetries = allowedManifestRetries;
		this.forceUpdate = dlcData.mustForceUpdate();
		this.mustFetchManifestOnly = dlcData.mustFetchManifestOnly();
		this.connectionChecker = connChecker;

		// Any failure here leaves available false, so the element is never inserted by the handler
		// and canBeActive stays false.
		try {
			config = new JSONObject(dlcData.getConfig());

			if(config.has("allowCellularAccess")) {
				canUseCellularData = config.getBoolean("allowCellularAccess");
			} else {
				// Used only when the config has no allowCellularAccess key; the app manifest
				// metadata then decides cellular use.
				ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
				canUseCellularData = applicationInfo.metaData != null && applicationInfo.metaData.getBoolean("DLCAllowsCellularAccess");
			}
			manifest = new DLCManifest(this.context, this.broadcaster, id, config, canUseCellularData, this.connectionChecker);
			dlcQueue = new DLCQueueManager(this.context, this.broadcaster, allowedFilesRetries, canUseCellularData, this.connectionChecker);
			dlcQueue.setHandler(queueHandler);
			manifestTimer = new TimerWrapper();
			available = true;

		} catch (JSONException e) {
			throwInitException(e.getMessage());
		}	catch (PackageManager.NameNotFoundException e) {
			throwInitException(e.getMessage());
		} catch (DLCManifest.InitializationException e) {
			throwInitException(e.getMessage());
		}
	}

	/***
	 * Checks if the dlc manifest can be requested.
	 * @return true if the dlc can load the manifest, false otherwise
	 */
	private boolean canLoadManifest() {
		// Blocks a second load while one is running, after success, or while a retry timer is
		// pending.
		return available && !manifest.isInitializing() && !manifest.isInitialized() && !waitingManifestRetry;
	}

	/**
	 * Dispatch DLC_INIT_ERROR fatal error event.
	 * @param errorMessage - the error message
	 */
	private void throwInitException(String errorMessage) {
		broadcaster.fatalError("com.lantatra.dlc.DLC_INIT_ERROR", "Cannot access config or metadata: "+errorMessage, DLC.CONFIG_ERROR, id);
	}	
	
	/**
	 * A DLCElement can be active if it's available, the maximum number of manifest retries has not been reached and the maximum number of files retries has not been reached.
	 * @return true if the dlc can be active, false otherwise
	 */
	public boolean canBeActive() {
		// False once manifest retries reach the allowed count or the file queue has spent its
		// retries; the handler then switches to another element.
		return available && currentManifestRetries < allowedManifestRetries && !dlcQueue.allowedFilesRetriesReached();
	}

	/**
	 * Starts the queue processing.
	 */
	public void download() {
		if(manifest.isInitialized())
			dlcQueue.start();
	}

	public String getId() {
		return id;
	}

	public DLCManifest getManifest() {
		return manifest;
	}

	public int getPriority () {
		return priority;
	}
	
	/**
	 * Compares download priorities of current dlc and the dlc received as parameter.
	 * @param dlcB - Another dlc.
	 * @return true if current dlc has a higher priority than dlcB dlc.
	 */
	public boolean hasMorePriorityThan(DLCElement dlcB) {
		if(dlcB == null)
			return true;

		// A lower number means higher priority; any element outranks null.
		return priority < dlcB.getPriority();
	}

	/**
	 * Fetch the dlc manifest.
	 */
	public void init() {
		if(manifest.isInitialized()) {
			manifestHandler.onManifestReady(this);
		} else if(canLoadManifest()) {
			// Counted before the load starts, so a failed load uses one retry even when retried by
			// the timer.
			currentManifestRetries++;

			manifest.load(
				new DLCManifest.ManifestCallback() {
					
					@Override
					public void onError(String error, int errorType) {
						// A message means a fatal manifest error: the element turns unavailable
						// and is not retried here.
						if(error != null) {
							available = false;
							
							broadcaster.fatalError(
									"com.lantatra.dlc.DLC_MANIFEST_ERROR",
									error,
									errorType, 
									Tools.getRelativePath(manifest.getFile(), Tools.getExternalDLCPath(context)),
									manifest.getFile().getAbsolutePath(),
									id
								);
						} else {
							// No error message: retry later with a growing delay
							waitingManifestRetry = true;
							// Cancel first so schedule never finds a live timer; stop() sets
							// available false, which suppresses the reschedule.
							manifestTimer.cancel();
							if(available) {
								manifestTimer.schedule(new TimerTask() {
									@Override
									public void run() {
										waitingManifestRetry = false;
										// Multiplied before init, so the first retry waits 1000 ms
										// and the next one 4000 ms.
										retryInitDelay *= 4;
										DLCElement.this.init();
									}
								}, retryInitDelay);
							}
						}
						
						// Reached for both fatal and retryable errors; the callback tells them
						// apart by a null message.
						manifestHandler.onManifestError(DLCElement.this, error, errorType);
					}

					@Override
					public void onReady() {
						// A successful load clears the manifest retry count so later failures
						// start fresh.
						currentManifestRetries = 0;
						
						// Manifest-only elements never fill the file queue.
						if(!mustFetchManifestOnly)
							dlcQueue.init(manifest);
						
						manifestHandler.onManifestReady(DLCElement.this);
					}

				},
				forceUpdate
			);
		}
	}

	public boolean isAvailable () {
		return available;
	}
	
	public boolean mustFetchManifestOnly() {
		return mustFetchManifestOnly;
	}
	
	/**
	 * Resets manifest and files retries counters.
	 */
	public void resetRetriesCounters() {
		currentManifestRetries = 0;
		dlcQueue.resetFilesRetriesCounter();
	}
	
	/**
	 * Resets retries timers and retries counters.
	 */
	public void resetRetriesTimers() {
		// Restores the first retry delay as well as the counters, unlike resetRetriesCounters.
		retryInitDelay = RETRY_INIT_DELAY;
		resetRetriesCounters();
	}
	
	/**
	 * Stops the download service and deletes the manifest backup files.
	 */
	public void setComplete() {
		stop();
		manifest.deleteBakFiles();
	}
	
	public void setFilesPriority(Map<String,FileDownloadPriority> data) {
		dlcQueue.setFilesPriority(data);
	}
	
	public void setPause(boolean value) {
		dlcQueue.setPause(value);
	}
	
	/**
	 * Stops the manifest timer and the download service.
	 */
	public void stop() {
		// Cleared first so a retry callback already in flight does not schedule another timer.
		available = false;
		manifestTimer.cancel();
		dlcQueue.stop();
	}

	/**
	 * Timer wrapper.
	 */
	private class TimerWrapper {
		private Timer timer;

		public void cancel() {
			if(timer != null) {
				timer.cancel();
				timer = null;
			}
		}

		/**
		 * Each schedule creates a new Timer thread; cancel() releases it.
		 */
		public void schedule(TimerTask task, int delay) {
			if(timer != null)
				AneLogger.warn("trying to schedule timer again with no previous cancellation");

			timer = new Timer();
			timer.schedule(task, delay);
		}
	}

	/**
	 * DLCElement internal events.
	 */
	public static interface DLCElementCallback {
		public abstract void onManifestReady(DLCElement dlcElement);
		public abstract void onManifestError(DLCElement dlcElement, String error, int errorType);
	}
}
