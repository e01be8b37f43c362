package com.lantatra.dlc;

import android.content.Context;

import com.mivofen.ane.AneLogger;
import com.lantatra.dlc.connection.ConnectionChecker;
import com.lantatra.dlc.service.ServiceBroadcaster;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps elements sorted by priority and drives one active element at a time; the rest stay paused.
 */
public class DLCElementsHandler {
	public static final int ALLOWED_FILES_RETRIES = 4;
	public static final int ALLOWED_MANIFEST_RETRIES = 3;

	private Context context;
	private ServiceBroadcaster broadcaster;
	private CompletionHandler completionHandler;
	private final List<DLCElement> dlcs;
	private DLCElement activeDlc;
	private ConnectionChecker connectionChecker;


	public DLCElementsHandler(Context context, ServiceBroadcaster broadcaster, CompletionHandler completionHandler, ConnectionChecker connectionChecker) {
		this.context = context;
		this.broadcaster = broadcaster;
		this.completionHandler = completionHandler;
		// Iteration still needs synchronized(dlcs), as done in each loop below.
		dlcs = Collections.synchronizedList(new ArrayList<DLCElement>());
		this.connectionChecker = connectionChecker;
	}

	/**
	 * Checks if a dlc already exists and therefore doesn't have to be added to the handler.
	 * @param dlcData - a dlc info
	 * @return return true if dlc doesn't already exist OR dlc has a forceUpdate flag
	 */
	private boolean canBeAdded(DLCData dlcData) {
		// Force-updated data is always accepted; addDLC replaces the element with the same id.
		if(dlcData.mustForceUpdate())
			return true;

		final String id = dlcData.getId();
		boolean exists = false;

		synchronized(dlcs) {
			for (Iterator<DLCElement> iterator = dlcs.iterator(); iterator.hasNext() && !exists;) {
				if(iterator.next().getId().equals(id)) exists = true;
			}

			return !exists;
		}
	}

	/**
	 * Search and start downloading data from the active dlc.
	 */
	private void continueDownload() {
		searchActiveDLC();
		downloadActiveDLC();
	}

	/**
	 * Tell the active dlc to resume/start downloading its files.
	 */
	private void downloadActiveDLC() {
		if(activeDlc != null) {
			activeDlc.setPause(false);
			activeDlc.download();
		}
	}

	/**
	 * Called when a dlc is completed; continues with the remaining dlcs.
	 */
	private synchronized void finalizeDLC(String id) {
		AneLogger.debug("%s dlc completed!", id);
		broadcaster.dispatchEvent("com.lantatra.dlc.DLC_FINISH", null, 0, id);

		// Null when the id was already removed, e.g. after an earlier finish for the same id.
		DLCElement dlc = getDlc(id);
		if(dlc != null) {
			dlc.setComplete();
			removeDLC(dlc);
		}

		// Counts only available elements, so failed or stopped ones don't hold up completion.
		int remaining = getRemainingDlcs();

		if(remaining > 0) {
			AneLogger.debug("%d remaining DLCs", remaining);

			continueDownload();
		}
		else {
			AneLogger.debug("No DLCs available");
			completionHandler.onDLCsCompleted();
		}
	}

	/**
	 * Return the dlc with the same id received as parameter.
	 * @param id - A dlc id.
	 * @return null if there is no dlc with the same id, otherwise returns the dlc.
	 */
	private DLCElement getDlc(String id) {
		DLCElement dlcResult = null;

		synchronized(dlcs) {
			for(Iterator<DLCElement> iterator = dlcs.iterator();dlcResult == null && iterator.hasNext();) {
				DLCElement dlc = iterator.next();
				if(dlc.getId().equals(id))
					dlcResult = dlc;
			}
		}

		return dlcResult;
	}

	/**
	 * Return the total number of dlcs in the handler which will be downloaded.
	 * @return the number of dlcs available for download
	 */
	private int getRemainingDlcs() {
		int remaining = 0;

		synchronized(dlcs) {
			for (DLCElement dlc : dlcs) {
				if(dlc.isAvailable())
					remaining++;
			}
		}

		return remaining;
	}

	/**
	 * Interface CompletionHandler
	 */
	public static interface CompletionHandler {
		public abstract void onDLCsCompleted();
	}

	/**
	 * Insert the dlc in the dlcs list based on its priority.
	 * It means that elements in the list will be ordered from the highest priority to the lowest.
	 * @param dlc - New dlc to insert.
	 */
	private void insertByPriority(DLCElement dlc) {
		synchronized(dlcs) {
			int index = 0;

			// Stops at the first element not outranking the new one, so equal priorities keep
			// insertion order (new one placed before equal ones).
			for(Iterator<DLCElement> iterator = dlcs.iterator(); iterator.hasNext();) {
				if(!iterator.next().hasMorePriorityThan(dlc))
					break;
				else
					index++;
			}

			dlcs.add(index, dlc);
		}
		AneLogger.debug("%s dlc added to dlcs handler", dlc.getId());
	}

	private void removeDLC(DLCElement dlc) {
		if(dlc != null) {
			dlc.setComplete();

			synchronized(dlcs) {
				dlcs.remove(dlc);
			}
			AneLogger.debug("%s dlc removed from dlcs handler", dlc.getId());
		}
	}

	/**
	 * Search a dlc that could begin the download activity.
	 */
	private void searchActiveDLC() {
		DLCElement activeDlc = null;
		synchronized(dlcs) {
			for(Iterator<DLCElement> iterator = dlcs.iterator(); activeDlc == null && iterator.hasNext();) {
				DLCElement dlc = iterator.next();
				if(dlc.canBeActive()) {
					AneLogger.debug("active dlc will be " + dlc.getId());
					activeDlc = dlc;
				}
			}

			// All elements exhausted their retries: reset every counter and retry with the first
			// available one in priority order.
			if(activeDlc == null) {
				for (DLCElement dlc : dlcs) {
					dlc.resetRetriesCounters();
					if(activeDlc == null && dlc.isAvailable()) {
						AneLogger.debug("active dlc will be " + dlc.getId());
						activeDlc = dlc;
					}
				}
			}
		}

		// On a switch the old element is paused and shared delays restart for the new one.
		if(this.activeDlc != activeDlc) {
			if(this.activeDlc != null) {
				this.activeDlc.setPause(true);
			}

			this.activeDlc = activeDlc;
			SharedDelayHandler.resetDelay(SharedDelayHandler.MANIFEST);
			SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
		}
	}

	/**
	 * Creates a new dlc and adds it to the handler if the dlc doesn't already exist.
	 * @param dlcData - dlc info
	 */
	public void addDLC(final DLCData dlcData) {
		final String dlcId = dlcData.getId();

		if(canBeAdded(dlcData)) {
			if(dlcData.mustForceUpdate()) {
				removeDLC(getDlc(dlcId)); //Replace the existing dlc with the same id
			}

			DLCElement dlc = new DLCElement(
				context,
				broadcaster,
				dlcData,
				ALLOWED_MANIFEST_RETRIES,
				new DLCElement.DLCElementCallback() {

					@Override
					public void onManifestError(DLCElement dlcElement, String error, int errorType) {
						// A message marks a fatal manifest error, which ends this element.
						if(error != null) finalizeDLC(dlcId);

						// Look for another element only when the active one has used up its
						// retries.
						if(dlcElement == activeDlc && !activeDlc.canBeActive()) //Switch to another dlc
							searchActiveDLC();
					}

					@Override
					public void onManifestReady(DLCElement dlcElement) {
						String id = dlcElement.getId();

						AneLogger.debug("%s manifest ready", id);

						if(dlcElement.mustFetchManifestOnly()) {
							AneLogger.debug("%s dlc will be finalized, only manifest fetching was requested", id);
							finalizeDLC(id);
						} else {
							// A higher-priority element whose manifest just arrived takes over;
							// both counters are cleared so neither is skipped by canBeActive.
							if(dlcElement.hasMorePriorityThan(activeDlc)) {
								if(activeDlc != null) {
									AneLogger.debug("%s dlc has higher priority than active dlc [%s], sorting dlcs", dlcElement.getId(), activeDlc.getId());
									activeDlc.setPause(true);
									activeDlc.resetRetriesCounters();
								}
								dlcElement.resetRetriesCounters();
								searchActiveDLC();
							}
							if(activeDlc == dlcElement)	downloadActiveDLC();
						}
					}
				},
				ALLOWED_FILES_RETRIES,
				new DLCQueueManager.QueueHandler() {
					
					@Override
					public void onAllowedFilesRetriesReached() {
						continueDownload();
					}
					
					@Override
					public void onDLCFinished() {
						finalizeDLC(dlcId);
					}

					@Override
					public void onFileError(File file, String error, int errorType) {
						broadcaster.fatalError(
							"com.lantatra.dlc.DLC_FILE_ERROR",
							error,
							errorType,
							Tools.getRelativePath(file, Tools.getExternalDLCPath(context)),
							file.getAbsolutePath(),
							dlcId
						);

						// Only errorType -8 ends the element; other file errors are just reported.
						if(errorType == DLC.NO_SPACE_ERROR)
							finalizeDLC(dlcId);
					}

					@Override
					public void onFileFinished(File file) {
						broadcaster.dispatchEvent(
							"com.lantatra.dlc.DLC_FILE_READY",
							Tools.getRelativePath(file, Tools.getExternalDLCPath(context)),
							file.getAbsolutePath(),
							dlcId
						);
					}
				},
				connectionChecker
			);

			// Elements that failed to initialise are dropped here.
			if(dlc.isAvailable())
				insertByPriority(dlc);
		}
	}

	/**
	 * Initialize the dlcs handler.
	 */
	public void init() {
		init(false);
	}

	/**
	 * Pause the download.
	 */
	public void pause() {
		if(activeDlc != null) activeDlc.setPause(true);
	}

	/**
	 * Resume download.
	 */
	public void resume() {
		init(true);
	}

	/**
	 * Set the priorities for a list of assets of a list of dlcs.
	 * @param data - key: DLC id, value: a map with keys as relative file paths and values as their respective priority
	 */
	public void setFilesPriority(Map<String/*id*/, Map<String,FileDownloadPriority>/*key: relative path, value: priority*/> data) {
		for(Iterator<String> iterator = data.keySet().iterator(); iterator.hasNext();) {
			String id = iterator.next();
			DLCElement dlc = getDlc(id);

			if(dlc != null)
				dlc.setFilesPriority(data.get(id));
		}
	}

	/**
	 * Stops the active dlc.
	 */
	public void stop() {
		if(activeDlc != null) activeDlc.stop();
	}

	/**
	 * true (from resume) also resets shared delays, retry counters and backoff before loading
	 * manifests again.
	 */
	public void init(boolean resetCounters) {
		searchActiveDLC();

		if(resetCounters) {
			SharedDelayHandler.resetDelay(SharedDelayHandler.MANIFEST);
			SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
		}

		synchronized (dlcs) {
			for (DLCElement dlcElement : dlcs) {
				if(resetCounters)
					dlcElement.resetRetriesTimers();

				// Loads the manifest if needed; already loaded ones report ready right away.
				dlcElement.init();
			}
		}
	}
}
