package app.export;

import app.compat.ApiRouter;

import app.session.AccountSession;

import app.voice.VoiceEngine;

/** 0: the session's access token, or null when it can't be had.
 *  Otherwise: lets the language model go while nothing uses it, and says whether one was loaded. */
public final class SceneTask implements H2.a_2 {
  public final int kind;
  public final ApiRouter source;
  public SceneTask(ApiRouter router, int kindValue) {
    kind = kindValue;
    source = router;
  }

  @Override
  public final Object a() {
    // The kind fixed at construction picks the job: 0 reads the token, any other value releases
    // the model.
    switch(kind) {
      case 0:
        {
          AccountSession account = (AccountSession) (source).accountService;
          String token = null;
          try {
            // Any exception from currentAccessToken leaves the result null.
            token = account.currentAccessToken();
          } catch (Exception e) {}
          return token;
        }
      default:
        {
          VoiceEngine voice = ((app.voice.ApiRouter) (source).workspaceService).voice;
          boolean releasedSomething = false;
          // Nothing is unloaded while voice activity is counted or a turn handle is open; false
          // comes back then.
          if (voice.activeCount.get() <= 0
              && voice.turnHandle == 0L) {
            // Read before unloading, so the result says whether a model was loaded, not merely
            // that unload ran.
            releasedSomething = voice.llamaHandle != 0L;
            voice.unloadLlm();
            if (releasedSomething)
                VoiceEngine.logDiag("memory", "the language model is let go for the scene analysis — " + voice.memoryReport());
          }
          return releasedSomething;
        }
    }

  }
}
