/*
 * Starts the Go server's upload scheduler off the caller's thread. Kind 0 spawns a named daemon
 * thread that runs a kind-1 task. Any other kind calls getServer, which may start the server on
 * that thread, and then calls startScheduler.
 */
package app.export;

import android.util.Log;

import com.lorronia.go.servermobile.Server;

/** 0: starts the upload scheduler on a daemon thread; otherwise: starts it here. */
public final class UploadSchedulerTask implements Runnable {
	public final int kind;
	public final GoServerHolder owner;
  public UploadSchedulerTask(GoServerHolder holder, int kindValue) {
		kind = kindValue;
		owner = holder;
  }

  @Override
  public final void run() {
			switch(kind) {
					case 0:
							Thread thread = new Thread(new UploadSchedulerTask(owner, 1));
							thread.setName("tff-upload-scheduler");
							thread.setDaemon(true);
							thread.start();
							return;
					default:
							Server goServer = owner.getServer();
							// If the server could not start, nothing runs. A scheduler exception
							// is logged and not rethrown.
							if (goServer != null)
									try {
											goServer.startScheduler();
									} catch (Exception e) {
											Log.w("TFFGo", "the upload scheduler did not start: " + e.getMessage());
									}
							return;
			}
	}
}
