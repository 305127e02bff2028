package app.session;

/**
 * A checked exception whose message is always "signed out".
 */
public final class SignedOutException extends Exception {
   public SignedOutException() {
      super("signed out");
   }
}
