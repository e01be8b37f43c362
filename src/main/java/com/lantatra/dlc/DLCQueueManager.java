/*
 * Builds a queue of DLC tasks and runs them one at a time. The tasks remove files the previous
 * manifest listed, download files that are missing or whose stored checksum differs, and move the
 * package files named in the manifest's bak list. init loads the tasks from a DLCManifest, start
 * schedules a Timer, and each timer tick runs the head task. The task's callback removes it on
 * success or on a reported failure, then schedules the next tick with a delay from
 * SharedDelayHandler. Unreported failures count toward allowedFilesRetries and leave the task at
 * the head to be retried; when the list is empty the timer stops and the handler gets
 * onDLCFinished.
 */
package com.lantatra.dlc;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivofen.ane.AneLogger;
import com.lantatra.dlc.connection.ConnectionChecker;
import com.lantatra.dlc.service.ServiceBroadcaster;
import com.lantatra.dlc.task.DownloadFileTask;
import com.lantatra.dlc.task.ITask;
import com.lantatra.dlc.task.ITaskCallback;
import com.lantatra.dlc.task.MovePackageFileTask;
import com.lantatra.dlc.task.RemoveOldFilesTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DLCQueueManager
{
	/**
	 * Handles the tasks list e.i: download, move and remove files.<br />
	 *
	 * */
	private final static String TAG = "DLCQueueManager";

	/**
	 * Tasks are sorted in ascending priority, so removal (-10) comes before package moves (10).
	 * That only happens after processPriorities has sorted the list; otherwise tasks run in load
	 * order: removal, downloads, then moves.
	 */
	private final static int PRIORITY_REMOVE_OLD_FILES = -10;
	private final static int PRIORITY_MOVE_PACKAGE_FILES = 10;

	/**
	 * The per-file callbacks fire only for download tasks. All calls come from task callbacks, not
	 * from the caller's thread.
	 */
	public interface QueueHandler
	{
		void onFileError(File file, String msg, int code);
		void onAllowedFilesRetriesReached();
		void onDLCFinished();
		void onFileFinished(File file);
	}

	// Internal vars
	private Context context;
	private ServiceBroadcaster broadcaster;
	private DLCManifest manifest;
	private QueueHandler handler;
	/**
	 * Counts consecutive unreported failures. It is reset by a success, by a reported error, and
	 * by start.
	 */
	private int filesRetries;
	private boolean isPaused;
	private Timer timer;
	private int allowedFilesRetries;
	private Map<String, FileDownloadPriority> filesDownloadPriority = new HashMap<String, FileDownloadPriority>();
	private List<ITask> tasks = new ArrayList<ITask>();
	/**
	 * Set by setFilesPriority. loadTasks clears it after sorting, while processTask sorts on every
	 * tick for as long as it is still set.
	 */
	private boolean evaluatePriorities;
	private boolean processingTask; // Needed to check if there's a task processing and the timer fires again
								    // if this var is not present there may be two tasks processed and all kind of problems
								    // occur
	private boolean canUseCellularData;
	private ConnectionChecker connectionChecker;

	public DLCQueueManager(Context context,
						   ServiceBroadcaster broadcaster,
						   int allowedFilesRetries,
						   boolean canUseCellularData,
						   ConnectionChecker connectionChecker)
	{
		this.context = context;
		this.broadcaster = broadcaster;
		this.allowedFilesRetries = allowedFilesRetries;
		this.canUseCellularData = canUseCellularData;
		this.connectionChecker = connectionChecker;
		resetFilesRetriesCounter();
	}

	/**
	 * Returns true when no checksum is expected. Otherwise it compares case-insensitively with the
	 * checksum stored in preferences under the file name, so "AB12" matches "ab12". With nothing
	 * stored it returns false, which forces a download.
	 */
	private boolean checksumMatches(String fileName, String expectedChecksum)
	{
		if (expectedChecksum != null)
		{
			SharedPreferences settings = context.getSharedPreferences(
					DLC.DLC_PREFERENCES, Context.MODE_PRIVATE);

			if (settings.contains(fileName))
			{
				// Avoid case sensitive comparison.
				String currentChecksum = settings.getString(fileName, null).toLowerCase();

				boolean matches = expectedChecksum.toLowerCase().equals(currentChecksum);
				if (!matches)
				{
					AneLogger.debug("existing file %s wrong checksum. current: %s, expected: %s",
							fileName, currentChecksum, expectedChecksum);
				}

				return matches;
			}
			else
			{
				AneLogger.debug("file %s no cached checksum", fileName);
				return false;
			}
		}

		return true;
	}

	/**
	 * Resolves name against base canonically and requires the result to start with base plus a
	 * separator. So "a/../../x" is rejected, a sibling folder such as "dlc2" does not pass as
	 * inside "dlc", and "" (base itself) fails. Null names and resolution errors give false.
	 */
	private static boolean isInsideFolder(File base, String name)
	{
		if (name == null)
		{
			return false;
		}
		try
		{
			String basePath = base.getCanonicalPath();
			String filePath = new File(base, name).getCanonicalPath();
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Needs a loaded manifest, since it reads the manifest's file list and content URL.
	 */
	private void loadTasks()
	{
		// Remove old files
		removeOldFiles();

		String dlcPath = Tools.getExternalDLCPath(context).getAbsolutePath();
		String dlcTempPath = Tools.getExternalDLCTempPath(context).getAbsolutePath();

		String contentUrl = manifest.getContentUrl();
		AneLogger.debug("dlc content url: %s", contentUrl);

		List<Map<String, String>> files = manifest.getDlcFiles();
		for (Map<String, String> f : files)
		{
			String filename = f.get("name");
			if (!isInsideFolder(new File(dlcPath), filename))
			{
				AneLogger.warn("dlc queue - skipping file outside dlc folder: %s", filename);
				continue;
			}
			File file = new File(dlcPath, filename);
			String checksum = f.get("checksum");
			// Downloads a file again when it is missing, unreadable, or its stored checksum
			// differs. urlname lets the remote name differ from the local one.
			if (!file.exists() || !file.canRead() || !checksumMatches(filename, checksum))
			{
				String urlFilename = f.get("urlname");
				if (urlFilename == null)
				{
					urlFilename = filename;
				}

				DownloadFileTask task = new DownloadFileTask(
						context,
						broadcaster,
						filename,
						contentUrl + urlFilename,
						dlcPath,
						dlcTempPath,
						checksum,
						true,
						canUseCellularData,
						connectionChecker);
				tasks.add(task);
			}
		}

		List<String> bakFiles = manifest.getBakFiles();
		if (bakFiles != null)
		{
			for (String fileName : bakFiles)
			{
				if (!isInsideFolder(new File(dlcPath), fileName))
				{
					AneLogger.warn("dlc queue - skipping package file outside dlc folder: %s", fileName);
					continue;
				}
				ITask task = new MovePackageFileTask(context, broadcaster, fileName);
				task.setPriority(PRIORITY_MOVE_PACKAGE_FILES);
				tasks.add(task);
			}
		}

		if (evaluatePriorities)
		{
			evaluatePriorities = false;
			processPriorities();
		}
	}

	private boolean mustReportFileError(int code)
	{
		// Codes -13 and -8 are always reported; -12 only once the allowed retries are reached.
		return ( (code == DLC.FILE_NOT_FOUND) ||
				 (code == DLC.CHECKSUM_ERROR && allowedFilesRetriesReached()) ||
				 (code == DLC.NO_SPACE_ERROR));
	}

	private void printTasks()
	{
		for (ITask task : tasks)
		{
			AneLogger.debug("(%s) %s", task.getType(), task.getData());
		}
	}

	/**
	 * For each priority entry, sets its priority on the first download task whose file name
	 * contains the entry's name. This is a substring match, so "a.png" also matches "data.png". It
	 * then sorts all tasks in ascending order; Collections.sort is stable, so equal priorities
	 * keep their order.
	 */
	private void processPriorities()
	{
		AneLogger.debug("before process priorities");
		printTasks();

		for (FileDownloadPriority priority : filesDownloadPriority.values())
		{
			AneLogger.debug("processing priority %s", priority.getFilename());
			boolean processed = false;
			for (Iterator<ITask> it = tasks.iterator(); it.hasNext() && !processed;)
			{
				ITask task = it.next();
				if ((task instanceof DownloadFileTask) && task != null)
				{
					if (((DownloadFileTask)task).getFilename().contains(priority.getFilename()))
					{
						task.setPriority(priority.getPriority());
						processed = true;
					}
				}
			}
		}
		Collections.sort(tasks, new Comparator<ITask>()
		{
			@Override
			public int compare(ITask o, ITask o2) {
				return o.getPriority() - o2.getPriority();
			}
		});
		AneLogger.debug("after process priorities");
		printTasks();
	}

	private void processTask(int status)
	{
		// A paused tick does nothing and schedules no further tick, so setPause(false) alone does
		// not resume; start must be called.
		if (isPaused)
		{
			AneLogger.debug("dlc queue is paused");
		}
		else
		{
			if (evaluatePriorities)
			{
				synchronized(tasks)
				{
					processPriorities();
				}
			}

			if ( tasks.size() > 0 )
			{
				processingTask = true;
				final ITask task = tasks.get(0);

				AneLogger.debug("dlc queue - processing task type: %s", task.getType());

				task.execute(new ITaskCallback()
				{
					@Override
					public void onError(String msg, int code) {
						processingTask = false;

						// A reported error drops the task. Otherwise the task stays at the head
						// until filesRetries reaches the limit, and then no timer is scheduled.
						// With an allowance of 3, the fourth consecutive failure halts the queue,
						// but a checksum error at that point is reported and dropped instead.
						if (mustReportFileError(code))
						{
							AneLogger.warn("dlc queue - task failed - reporting file error. Code: %d, Msg: %s", code, msg);
							resetFilesRetriesCounter();
							SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
							ITask removedTask = tasks.remove(tasks.indexOf(task));
							if (handler != null)
							{
								if (removedTask.getType() == DownloadFileTask.TYPE)
								{
									handler.onFileError((File) removedTask.getData(), msg, code);
								}
							}
						}
						else
						{
							if (filesRetries >= allowedFilesRetries)
							{
								SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
								AneLogger.warn("dlc queue - task failed - download file retries reached");
								if (handler != null) handler.onAllowedFilesRetriesReached();
								return;
							}
							else
							{
								AneLogger.debug("dlc queue - task failed - retrying");
								filesRetries++;
							}
						}
						scheduleTimer();
					}

					@Override
					public void onFinished() {
						resetFilesRetriesCounter();
						SharedDelayHandler.resetDelay(SharedDelayHandler.FILES);
						AneLogger.debug("dlc queue - task finished succesfully");
						ITask removedTask = tasks.remove(tasks.indexOf(task));
						if (handler != null)
						{
							if (removedTask.getType() == DownloadFileTask.TYPE)
							{
								handler.onFileFinished((File) removedTask.getData());
							}
						}
						scheduleTimer();
						processingTask = false;
					}
				});
			}
			else
			{
				// With an empty queue the timer is cancelled and completion is reported; only
				// start runs ticks again.
				timer.cancel();
				if (handler != null) handler.onDLCFinished();
			}
		}
	}

	/**
	 * Drops names that resolve outside the DLC folder and queues one removal task for the rest.
	 * Nothing is queued when there is no backup manifest, because getFilesToDelete then returns
	 * null.
	 */
	private void removeOldFiles()
	{
		List<String> filesToDelete = manifest.getFilesToDelete();
		if (filesToDelete != null) {
			File dlcDir = Tools.getExternalDLCPath(context);
			for (Iterator<String> it = filesToDelete.iterator(); it.hasNext();)
			{
				String name = it.next();
				if (!isInsideFolder(dlcDir, name))
				{
					AneLogger.warn("dlc queue - skipping removal outside dlc folder: %s", name);
					it.remove();
				}
			}
			ITask task = new RemoveOldFilesTask(context, broadcaster, filesToDelete);
			task.setPriority(PRIORITY_REMOVE_OLD_FILES);
			tasks.add(task);
		}
	}

	/**
	 * Cancels any current timer and starts a new one-shot Timer, each with its own thread, that
	 * fires after the shared FILES delay. The tick does nothing while a task is still running.
	 */
	private synchronized void scheduleTimer()
	{
		stop();

		int delay = SharedDelayHandler.getNextDelay(SharedDelayHandler.FILES);
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run()
			{
				if (!processingTask)
				{ // Current task has finished processing
					processTask(0);
				}
			}
		}, delay);

		AneLogger.debug("scheduled task delay: %d", delay);
	}

	public boolean allowedFilesRetriesReached()
	{
		return (filesRetries >= allowedFilesRetries);
	}

	/**
	 * Call this with a loaded manifest before start. Each call appends another set of tasks to the
	 * list.
	 */
	public void init(DLCManifest manifest)
	{
		this.manifest = manifest;
		loadTasks();
		AneLogger.debug("dlc queue - total tasks loaded: %d", tasks.size());
	}

	public void resetFilesRetriesCounter()
	{
		filesRetries = 0;
	}

	/**
	 * Only the map's values are read. The change takes effect at the next loadTasks or
	 * processTask.
	 */
	public void setFilesPriority(Map<String, FileDownloadPriority> filesDownloadPriority)
	{
		this.filesDownloadPriority = filesDownloadPriority;
		this.evaluatePriorities = true;
	}

	public void setHandler(QueueHandler handler)
	{
		this.handler = handler;
	}

	public void setPause(boolean paused)
	{
		isPaused = paused;
	}

	/**
	 * Resets the retry count and schedules the first tick. This is also how the queue resumes
	 * after a pause or after the retry limit.
	 */
	public void start()
	{
		resetFilesRetriesCounter();
		scheduleTimer();
	}

	/**
	 * Cancels the pending tick. A task that is already running keeps going, and its success or
	 * retry callback schedules a new timer.
	 */
	public synchronized void stop()
	{
		if( timer != null )
		{
			timer.cancel();
		}
	}
}
