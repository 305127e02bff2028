package app.export;

import app.compat.ApiRouter;

import app.session.AccountSession;

import app.voice.VoiceEngine;

/** 0: the session's access token, or null when it can't be had.
 *  Otherwise: lets the language model go while nothing uses it, and says whether one was loaded. */
public final class SceneTask implements H2.a_2 {
  public final int kind;
  public final ApiRouter source;
  public SceneTask(ApiRouter runAnalysis, int kindValue) {
    kind = kindValue;
    source = runAnalysis;
  }

  @Override
  public final Object a() {
    // The kind fixed at construction picks the job: 0 reads the token, any other value releases
    // the model.
    switch(kind) {
      case 0:
        {
          AccountSession receiverCancel = (AccountSession) (source).accountService;
          String token = null;
          try {
            // Any exception from currentAccessToken leaves the result null.
            token = receiverCancel.currentAccessToken();
          } catch (Exception e) {}
          return token;
        }
      default:
        {
          VoiceEngine receiverVoice = ((app.voice.ApiRouter) (source).workspaceService).voice;
          boolean releasedSomething = false;
          // Nothing is unloaded while voice activity is counted or a turn handle is open; false
          // comes back then.
          if (receiverVoice.activeCount.get() <= 0
              && receiverVoice.turnHandle == 0L) {
            // Read before unloading, so the result says whether a model was loaded, not merely
            // that unload ran.
            releasedSomething = receiverVoice.llamaHandle != 0L;
            receiverVoice.unloadLlm();
            if (releasedSomething)
                VoiceEngine.logDiag("memory", "the language model is let go for the scene analysis — " + receiverVoice.memoryReport());
          }
          return releasedSomething;
        }
    }

  }
}
