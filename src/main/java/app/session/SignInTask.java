/*
 * Runs one of several background jobs picked by an integer kind when invoked through
 * Producer.call. Kind 0 is the sign-in listener loop: it accepts loopback connections for a
 * SignInJob and passes each one to SignInManager.handleRequest until one settles the sign-in, the
 * job is cancelled or its deadline passes. Kind 1 generates a file if it is missing, kind 2
 * decodes an audio file and transcribes it, and any other kind transcribes a sample array. Any
 * exception, checked or not, propagates unchanged through rethrow.
 */
package app.session;

import app.api.FileGenerator;
import app.api.ForwardingFileProcessor;
import app.compat.AudioDecoder;
import app.compat.CloseUtils;
import app.functions.ActivityCallback;
import app.functions.Producer;
import kotlin.Unit;
import app.voice.VoiceEngine;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;

public final class SignInTask implements Producer {
   public final int kind;
	/**
	 * What owner and argument hold depends on kind: manager and job for 0, file and callback for
	 * 1, engine and path or samples otherwise.
	 */
	public final Object owner;
	public final Object argument;

	public SignInTask(Object owner, Object argument, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.argument = argument;
	}

   @Override
   public final Object call() {
		try {
			if(this.kind != 0) {
				if(this.kind == 1) {
					HashMap locks = FileGenerator.fileLocks;
					ForwardingFileProcessor processor = new ForwardingFileProcessor((ActivityCallback)this.argument, 0);
					File file = (File)this.owner;
					FileGenerator.generateIfMissing(file, processor);
					return file;
				} else if(this.kind == 2) {
					float[] samples = AudioDecoder.decodeAudioFile((String)this.argument);
					return ((VoiceEngine)this.owner).transcribe(samples);
				} else {
					float[] samples = (float[])this.argument;
					return ((VoiceEngine)this.owner).transcribe(samples);
				}
			} else {
				final SignInManager manager = (SignInManager)this.owner;
				final SignInJob job = (SignInJob)this.argument;
				try {
					// A 1-second accept timeout makes the loop recheck cancellation and the
					// deadline at least once a second.
					job.server.setSoTimeout(1000);

					// Serve callback requests until one finishes the sign-in, it is cancelled or it expires.
					while(true) {
						Socket socket = null;
						// The inner loop ends on an accepted socket, on a non-timeout IOException
						// such as a closed server socket, or on cancellation or expiry with socket
						// still null.
						while(!job.cancelled && System.currentTimeMillis() < job.deadline) {
							try {
								socket = job.server.accept();
								break;
							} catch(SocketTimeoutException timeout) {
							} catch(IOException ioException) {
								break;
							}
						}

						if(socket == null) {
							return Unit.INSTANCE;
						}

						boolean finished;
						try {
							// A false result, such as a 404 for another path, sends the loop back
							// to wait for the next connection.
							finished = manager.handleRequest(job, socket);
						} catch(Throwable thrown) {
							// The socket is closed on both the throwing and the normal path before
							// control moves on.
							CloseUtils.closeFinally(socket, thrown);
							throw thrown;
						}
						CloseUtils.closeFinally(socket, (Throwable)null);
						if(finished) {
							return Unit.INSTANCE;
						}
					}
				} finally {
					// The job is closed on every exit: return, exception or expiry.
					job.close();
				}
			}
		} catch(Throwable thrown) {
			throw rethrow(thrown);
		}
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T)thrown;
   }
}
