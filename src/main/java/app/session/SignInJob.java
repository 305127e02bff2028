package app.session;

import java.io.IOException;
import java.net.ServerSocket;

// One browser sign-in in progress: its loopback server, PKCE state and verifier, and when it expires.
public final class SignInJob {
   public final ServerSocket server;
   public final String state;
   public final String verifier;
   public final String method;
   public final long deadline;
   public volatile boolean cancelled;

   public SignInJob(ServerSocket server, String state, String verifier, String method, long deadline) {
      this.server = server;
      this.state = state;
      this.verifier = verifier;
      this.method = method;
      this.deadline = deadline;
   }

   // Ends the accept loop and frees the port.
   public final void close() {
      this.cancelled = true;
      try {
         this.server.close();
      } catch (IOException ignored) {
      }
   }
}
