/*
 * Implements the three callback interfaces that the native export layer calls back through, and
 * each one reads its state from the owning ExportService. emit passes page events to the service's
 * current publisher. available and freeMemory measure memory through ActivityManager, and
 * freeMemory asks the service's releaser to drop the language model. finished settles the job sets
 * that ExportService.handle fills and hands finished videos to a daemon publish thread. In this
 * class the shared job sets are read and written only while holding the service's lock.
 */
package app.export;

import android.app.ActivityManager;
import android.util.Log;

import app.dispatch.TaskRunnable;

import com.lorronia.go.servermobile.Emitter;
import com.lorronia.go.servermobile.ExportFinished;
import com.lorronia.go.servermobile.MemoryGuard;

import java.util.Locale;

import com.lorronia.app.MainActivityCallbacks;
import kotlin.text.StringsKt;
import kotlin.collections.SetsKt;

/** The exporter's callbacks: events for the page, finished exports and the memory guard. */
public final class ExportCallbacks implements Emitter, ExportFinished, MemoryGuard {
  public ExportCallbacks(ExportService service) {
			owner = service;
  }

  @Override
  public void emit(String eventName, String payloadJSON) {
		// The publisher is read once into a local, so a concurrent change cannot turn it null
		// between the check and the call. Events sent with no publisher are dropped. A null name
		// becomes "", and a null or blank payload becomes "{}".
		MainActivityCallbacks p = owner.publisher;
		if (p != null)
				p.dispatchEvent((eventName != null) ? eventName : "", (payloadJSON != null && !StringsKt.isBlank(payloadJSON)) ? payloadJSON : "{}");
  }

	/**
	 * Supplies the context, publisher, releaser, lock and job sets that every callback works on.
	 */
	public final ExportService owner;

  /** Bytes available above the system's low-memory threshold, never negative; -1 without an ActivityManager. */
  @Override
  public long available() {
			ActivityManager.MemoryInfo memory;
			ActivityManager systemService = owner.context.getSystemService(ActivityManager.class);
				if (null == systemService)
						return -1L;
			memory = new ActivityManager.MemoryInfo();
			systemService.getMemoryInfo(memory);
			// The result is clamped at zero, so availMem 900 MB with threshold 200 MB gives 700
			// MB, and availMem below the threshold gives 0.
			return Math.max(0L, memory.availMem - memory.threshold);
  }

  /** Lets the language model go when it is idle and returns how many bytes that freed. */
  @Override
  public long freeMemory() {
			ExportService service;
			ActivityManager systemService;
			ActivityManager.MemoryInfo memory;
			long out;
			service = owner;
			systemService = service.context.getSystemService(ActivityManager.class);
			memory = new ActivityManager.MemoryInfo();
			if (systemService != null)
					systemService.getMemoryInfo(memory);
			// This is the baseline before release. Without an ActivityManager the MemoryInfo
			// fields stay 0, so both readings are 0 and the result is 0.
			out = memory.availMem;
			SceneTask closure = service.releaser;
			// The releaser reports true only when a model was actually loaded. Otherwise no
			// collection is forced and 0 is returned.
			if (closure != null && (boolean)closure.a()) {
					System.gc();
					if (systemService != null)
							systemService.getMemoryInfo(memory);
					Log.i("TFFExport", "scene analysis: Future's model let go");
					// The gain is measured after System.gc, e.g. 800 MB before and 1300 MB after
					// returns 500 MB. A drop in between is clamped to 0.
					return Math.max(0L, memory.availMem - out);
			}
			return 0L;
  }

	@Override
	public void finished(String jobId, String outputPath, String error) {
			final ExportService service;
			String job;
			String path;
			String errorMessage;
			String extension;
			boolean pending;
			Thread thread;
			service = this.owner;
			job = jobId != null ? jobId : "";
			path = outputPath != null ? outputPath : "";
			errorMessage = error != null ? error : "";
			// Takes the text after the last dot, lower-cased, e.g. "/x/clip.MP4" gives "mp4". A
			// path with no dot gives "".
			extension = StringsKt.substringAfterLast(path, '.', "").toLowerCase(Locale.ROOT);
			synchronized (service.lock) {
					// The removal both tests and clears membership, so a job whose callback
					// arrives twice counts as pending only the first time.
					pending = service.pendingExports.remove(job);
			};
			// A video the person asked to go to Movies is published on its own thread.
			if (pending && errorMessage.length() <= 0 && SetsKt.setOf(new String[]{"mp4", "mov", "m4v"}).contains(extension)) {
					// The early return leaves the job in publishedJobs, so status polls keep
					// reporting the publishing stage while this thread runs.
					thread = new Thread(new TaskRunnable(service, path, extension, job, 11));
					thread.setName("tff-export-publish");
					thread.setDaemon(true);
					thread.start();
					return;
			}
			// Every other outcome, including a failed or non-video export, stops the status
			// rewrite for this job.
			synchronized (service.lock) {
					service.publishedJobs.remove(job);
			}
			if (!pending && errorMessage.length() == 0)
					Log.i("TFFExport", String.valueOf(job) + ": kept in the app's own files — not an export the person asked to go to Movies");
	}
}
