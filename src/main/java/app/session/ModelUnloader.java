/*
 * Runs one of several small jobs picked by an integer kind when invoked through Producer.call.
 * Kind 0 returns the first API base, kinds 2 and 3 try to load a native runtime and report why it
 * failed, and kinds 1, 4 and 5 return fixed values. Any other kind, including the 6 set by the
 * router constructor, releases idle cutout models and names what it freed. The kind is fixed at
 * construction, so each instance always does the same job.
 */
package app.session;

import ai.onnxruntime.OrtSession;

import app.collections.CollectionUtils;
import app.compat.Registrar;
import app.cutout.CutoutRouter;
import app.cutout.SaliencyModel;
import app.cutout.SubjectSegmenter;
import app.functions.Producer;
import app.segmentation.Segmenter;

import com.lorronia.app.voice.LlmNative;
import com.lorronia.app.voice.SttNative;

import java.util.ArrayList;
import java.util.Set;

public final class ModelUnloader implements Producer {
   /**
    * Kinds 0 to 5 have their own cases; every other value runs the default model-release branch.
    */
   public final int kind;

   public ModelUnloader(int i) {
      this.kind = i;
   }

   /**
    * The router argument is not stored; kind 6 has no case of its own, so call() runs the default
    * branch.
    */
   public ModelUnloader(CutoutRouter router) {
      this.kind = 6;
   }

   @Override
   public final Object call() {
      // Result for kinds 2 and 3, where null means the library loaded; the default branch reuses
      // it for the saliency model's name.
      String string = null;
      switch(this.kind) {
         case 0:
            // SignInManager takes this value as the prefix of its sign-in URL.
            return (String)CollectionUtils.first(AccountSession.apiBases);
         case 1:
            // Reading the static field makes the JVM initialize CutoutRouter if it has not been;
            // the value is discarded and false is returned.
            Set set = CutoutRouter.ENDPOINTS;
            return false;
         case 2:
            // Touching the singleton initializes its class before the load attempt.
            LlmNative llm = LlmNative.INSTANCE;
            try { 
               System.loadLibrary("");
            } catch(Throwable throwable) { 
               // Throwable is caught so an Error from loading becomes a message rather than a
               // crash; a null message falls back to the class name, as in
               // "(UnsatisfiedLinkError)".
               String str = throwable.getMessage();
               if(str == null)
                  str = throwable.getClass().getSimpleName();
               string = Registrar.wrap("the language model runtime is not built for this device (", str, ")");
            }
         return string;
      case 3:
         // Same pattern as kind 2, for the speech runtime.
         SttNative stt = SttNative.INSTANCE;
            try {
               System.loadLibrary("");
            } catch(Throwable throwable) {
               String str = throwable.getMessage();
               if(str == null)
                  str = throwable.getClass().getSimpleName();
               string = Registrar.wrap("the speech runtime is not built for this device (", str, ")");
            }
         return string;
      case 4:
            return "";
      case 5:
            return false;
      default:
            // Close the cutout models that no job is using and name the ones that were released.
            String segmenterName = null;
            SubjectSegmenter subjectSegmenter = SubjectSegmenter.INSTANCE;
            // Checking the in-flight count and clearing the field under the singleton's monitor
            // makes them one step for any code that locks the same object; a count above zero
            // leaves the model loaded.
            synchronized(subjectSegmenter) {
               Segmenter segmenter = SubjectSegmenter.mlKitSegmenter;
               if(segmenter != null && SubjectSegmenter.inFlight.get() <= 0) {
                  // The field is cleared before close, so the model counts as released even if
                  // close throws; close errors are ignored.
                  SubjectSegmenter.mlKitSegmenter = null;
                  try {
                     segmenter.close();
                  } catch(Throwable ignored) {
                  }
                  segmenterName = "ML Kit's subject model";
               } 
            }

         SaliencyModel model = SaliencyModel.INSTANCE;
            synchronized(model) {
               OrtSession session = SaliencyModel.session;
               // Same rule for the saliency session: it is closed only when its counter is zero or
               // below.
               if(session != null && SaliencyModel.counter.get() <= 0) {
                  SaliencyModel.session = null;
                  try {
                     session.close();
                  } catch(Throwable ignored) {
                  }
                  string = "";
               } 
            }

         // A null entry means that model was not released. If both were freed, the result is the
         // two names joined by " and "; if only one was, it is that name alone.
         String[] strs = new String[]{segmenterName, string};
            ArrayList arraylist = new ArrayList();
            for(int i = 0; i < 2; ++i) { 
               Object obj = strs[i];
               if(obj != null)
                  arraylist.add(obj);
            }

            return CollectionUtils.joinToString(arraylist, " and ", null, null, null, 62);
      }
   }
}
