/*
 * Adapts one object to many small callback interfaces. The kind chosen at construction selects the
 * branch taken in the shared methods c, e and i, and target holds the object each method casts and
 * uses. The callbacks cover finishing a video export and publishing it to the shared Movies
 * collection, forwarding player, renderer and listener events, scoring codecs, listing tracks,
 * applying a media session's connection result and reporting cut-out progress. A kind and target
 * must be paired as the branch expects, since a mismatch fails at the cast.
 */
package app.cutout;

import kotlin.math.MathKt;

import app.archive.ProjectExporter;

import M.T_2;
import M.Y_2;
import M.q0_2;
import M.v0_2;
import M.y0_2;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.extractor.CeaUtil;
import androidx.media3.extractor.TrackOutput;

import S0.B1;
import S0.C1_2;
import S0.E1_2;
import S0.P_2;
import S0.c0_2;
import S0.i1_2;
import S0.k1_2;
import S0.l1_2;
import S0.n1_2;
import S0.u1_2;
import S0.y1_2;

import T.S_2;
import T.p0;

import U.u_2;

import U0.a0_2;
import U0.f0_2;
import U0.i0_2;

import U1.v;

import Z.w;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Surface;

import androidx.media3.common.util.Util;

import com.google.common.collect.ImmutableList;

import photo.export.PhotoExporter;

import i0.t_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

public final class MediaCallbackHandler implements P.g, Q.r_2, c0_2, k1_2, i1_2, p0, P.p_2, w, d0.k_2, i0.f_2, H2.l_2 {
   /**
    * Picks the branch taken by c, e and i; every other method ignores it.
    */
   public final int kind;
   /**
    * The single object each method casts and works on; its required type depends on kind and on
    * which interface method is called.
    */
   public final Object target;

   public MediaCallbackHandler(int kind, Object target) {
      super();
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final Object c_3(Object value) {
      // Returns false when the session has no browserOpener; otherwise the opener's answer is
      // unboxed, so a null answer throws NullPointerException.
      String candidate = (String)value;
      com.lorronia.app.HandoffExchangeTask opener = ((app.session.AccountSession)this.target).browserOpener;
      return opener != null && (Boolean)opener.c_3(candidate);
   }

   /**
    * Sets kind 19 and keeps only the transformer; config is not stored.
    */
   public MediaCallbackHandler(waveform.Transformer transformer, a0_2 config) {
      this.kind = 19;
      this.target = transformer;
   }

   /**
    * Sets kind 22 with the counters as target, so c adds them into a running total; collector is
    * not stored.
    */
   public MediaCallbackHandler(V.a_2 collector, U.f_2 counters) {
      this.kind = 22;
      this.target = counters;
   }

   /**
    * Sets kind 23 and keeps only value. In c, kind 23 falls to the default branch.
    */
   public MediaCallbackHandler(V.a_2 collector, Object value, long time) {
      this.kind = 23;
      this.target = value;
   }

   @Override
   public final void c(Object arg) {
      try {
         // Kinds 12 to 17 hand target to one listener method each on the M.c0_2 passed in, kind 20
         // finishes an export job, kind 22 adds counters, and other kinds only cast and null-check
         // arg.
         switch (kind) {
            case 12:
               ((M.c0_2)arg).G((M.c_2)this.target);
               break;
            case 13:
               ((M.c0_2)arg).q((v0_2)this.target);
               break;
            case 14:
               ((M.c0_2)arg).m((O.c_2)this.target);
               break;
            case 15:
               ((M.c0_2)arg).w(((u_2)this.target).a.M_3);
               break;
            case 16:
               ((M.c0_2)arg).C((T_2)this.target);
               break;
            case 17:
               ((M.c0_2)arg).H((List)this.target);
               break;
            case 19:
               app.api.ExportContext context = (app.api.ExportContext)arg;
               waveform.CompositionSpec sequence = ((waveform.Transformer)this.target).r;
               context.getClass();
               U0.EditedMediaItem item = (U0.EditedMediaItem)((waveform.ItemSequence)sequence.sequences.get(0)).items.get(0);
               break;
            case 20:
               waveform.Transformer source = (waveform.Transformer)this.target;
               app.api.ExportContext exportContext = (app.api.ExportContext)arg;
               source.r.getClass();
               source.o.b();
               exportContext.getClass();
               ProjectExporter m = exportContext.exporter;
               app.api.ExportJob job = exportContext.job;
               m.getClass();
               // The size is read from the output file before any copy, so the reported megabytes
               // describe the export itself.
               long size = job.output.length();
               String location = null;
               // Only a toPhotos job is copied to shared storage. Otherwise the text points to the
               // app's own files.
               if (job.toPhotos) {
                  File file = job.output;
                  // Copies the export into the shared Movies collection on Android 10+.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                     ContentResolver resolver = null;
                     Uri uri = null;
                     try {
                        ContentValues values = new ContentValues();
                        values.put("_display_name", file.getName());
                        values.put("mime_type", "video/mp4");
                        values.put("relative_path", "Movies/Clip Vault");
                        // is_pending 1 keeps the new row hidden from other apps until the copy
                        // finishes and the flag is cleared below.
                        values.put("is_pending", 1);
                        resolver = ((Context)m.timestamps).getContentResolver();
                        // insert can return null, in which case nothing is copied and location
                        // stays null.
                        uri = resolver.insert(MediaStore.Video.Media.getContentUri("external_primary"), values);
                        if (uri != null) {
                           OutputStream stream = resolver.openOutputStream(uri);
                           if (stream != null) {
                              try {
                                 FileInputStream input = new FileInputStream(file);

                                 try {
                                    // Copies in 64 KiB chunks; if the copy throws, the input is
                                    // closed with that error attached and the error reaches the
                                    // catch below.
                                    ByteStreamsKt.copyTo(input, stream, 65536);
                                 } catch (Throwable copyError) {
                                    try {
                                       throw copyError;
                                    } finally {
                                       CloseableKt.closeFinally(input, copyError);
                                    }
                                 }

                                 CloseableKt.closeFinally(input, null);
                              } catch (Throwable writeError) {
                                 try {
                                    throw writeError;
                                 } finally {
                                    CloseableKt.closeFinally(stream, writeError);
                                 }
                              }

                              CloseableKt.closeFinally(stream, null);
                              values.clear();
                              values.put("is_pending", 0);
                              // Clearing is_pending makes the finished video visible in the shared
                              // collection; location is set only after this succeeds.
                              resolver.update(uri, values, (String)null, (String[])null);
                              location = "Movies/Clip Vault/" + file.getName();
                           }
                        }
                     } catch (Exception ignored) {
                        // location stays null and the fallback text is used below
                     }
                     // A row that was inserted but not published is removed, not left pending.
                     if (location == null && uri != null) {
                        try {
                           resolver.delete(uri, (String)null, (String[])null);
                        } catch (Exception ignored) {
                        }
                     }
                  }
               } else {
                  location = "the app's own files";
               }

               // Example: an output of 5,242,880 bytes gives 5.0, printed with one decimal by the
               // %.1f format.
               double mb = (double)size / 1048576.0;
               // Reached when the device is below Android 10, or when any step of the copy failed
               // or returned null.
               if (location == null) {
                  location = "the app's own files (this device's Android is too old for the Movies collection without a storage permission)";
               }

               Object[] args = new Object[]{job.output.getName(), mb, location};
               // The job's result is a done-stage progress record at 100 percent, with the
               // output's absolute path added.
               JSONObject result = ProjectExporter.progressJson(
                  job, "done", 100.0, job.duration, String.format("wrote %s (%.1f MB) to %s", Arrays.copyOf(args, args.length))
               )
               .put("path", job.output.getAbsolutePath());
               job.result = result;
               job.transformer = null;
               break;
            case 22:
               V.i_2 tot = (V.i_2)arg;
               U.f_2 counters = (U.f_2)this.target;
               // Accumulates into tot: counters.g goes into x and counters.e into y; the | 0
               // leaves the int sum unchanged.
               tot.x = tot.x + counters.g | 0;
               tot.y = tot.y + counters.e | 0;
               break;
            default:
               ((V.i_2)arg).getClass();
         }
      } catch (Throwable error) {
         // Any Throwable, checked or not, leaves c unchanged.
         throw sneakyThrow(error);
      }
   }

   @Override
   public final void a(u1_2 player, S0.p0 listener) {
      ((P.g)this.target).e(player);
   }

   @Override
   public final void b(y0_2 value) {
      // Passes value on to the renderer's e, replacing a null value with y0_2.a(null) first. The
      // getClass calls throw NullPointerException if the renderer or its f is null.
      i0_2 renderer = ((S_2)this.target).h;
      renderer.getClass();
      renderer.f.getClass();
      y0_2 transform = value == null ? y0_2.a(value) : value;
      renderer.e.b(transform);
   }

   @Override
   public final long d(long timestamp) {
      t_2 metadata = (t_2)this.target;
      // Multiplies the time by e, divides by 1,000,000, then clamps to 0..j-1. Example: 2,500,000
      // with e 30 gives 75; with j 60 that clamps to 59, and a negative time gives 0.
      return Util.constrainValue(timestamp * (long)metadata.e / 1000000L, 0L, (long)metadata.j - 1L);
   }

   @Override
   public final void e(Object arg) {
      switch (kind) {
         case 1: {
            F0.a_2 frame = (F0.a_2)arg;
            F0.h_2 sink = (F0.h_2)this.target;
            sink.getClass();
            // Each frame is stored in sink.c, even when it is not yet forwarded.
            F0.Sample entry = new F0.Sample(frame.b, PhotoExporter.marshalPictures(frame.a, frame.c));
            sink.c.add(entry);
            long limit = sink.j;
            // Forwarded at once when no limit is set (C.TIME_UNSET) or the frame's time has
            // reached it; earlier frames are only buffered.
            if (limit == C.TIME_UNSET || frame.b >= limit) {
               sink.b(entry);
            }
            break;
         }
         case 2: {
            F0.a_2 frame = (F0.a_2)arg;
            ((ImmutableList.Builder)this.target).add(frame);
            break;
         }
         case 7: {
            u1_2 player = (u1_2)arg;
            Y_2 renderer = (Y_2)this.target;
            // w0 runs on the player before its inner player receives the renderer, the same order
            // that kind 8 uses.
            player.w0();
            player.a.l0(renderer);
            break;
         }
         case 8: {
            u1_2 player = (u1_2)arg;
            Surface surface = (Surface)this.target;
            player.w0();
            U.x_2 internalPlayer = player.a;
            internalPlayer.s0();
            internalPlayer.m0(surface);
            // A null surface passes 0 by 0 to b0; any real surface passes -1 by -1.
            int height = surface == null ? 0 : -1;
            internalPlayer.b0(height, height);
            break;
         }
         default: {
            U0.J_2 camera = (U0.J_2)arg;
            ((f0_2)this.target).g(camera);
         }
      }

   }

   @Override
   public final int f(Object arg) {
      Z.n_2 candidate = (Z.n_2)arg;
      candidate.getClass();
      Format format = (Format)this.target;
      String expected = format.sampleMimeType;
      // A candidate qualifies when its MIME type equals the format's sample MIME type or the
      // alternative MediaCodecUtil gives. It then scores 1 only if c accepts the format; every
      // other case scores 0.
      if (candidate.b.equals(expected) || candidate.b.equals(MediaCodecUtil.getAlternativeCodecMimeType(format))) {
         return candidate.c(format, false) ? 1 : 0;
      }

      return 0;
   }

   @Override
   public final ImmutableList g(int rendererIndex, q0_2 group, int[] support) {
      ImmutableList.Builder builder = ImmutableList.builder();

      // Builds one entry per track of the group, group.a of them, so support needs at least that
      // many elements or the loop throws ArrayIndexOutOfBoundsException.
      for (int element = 0; element < group.a; ++element) {
         int trackSupport = support[element];
         d0.h_2 parameters = (d0.h_2)this.target;
         builder.add(new d0.ImageTrackInfo(rendererIndex, group, element, parameters, trackSupport));
      }

      return builder.build();
   }

   @Override
   public final void h(long timeUs, ParsableByteArray buffer) {
      CeaUtil.consume(timeUs, buffer, (TrackOutput[])((T0.SeiReader)this.target).i);
   }

   @Override
   public final void i(P_2 controller) {
      switch (kind) {
         case 5:
            // Kind 5 acts only when d() holds and j is empty. It then swaps in the requested value
            // only if its c is larger than the current one and n1_2.d accepts the pair.
            if (controller.d() && controller.j.isEmpty()) {
               B1 current = controller.n.c;
               B1 requested = (B1)this.target;
               if (current.c < requested.c && n1_2.d(requested, current)) {
                  controller.n = controller.n.e((B1)this.target);
               }
            }
            break;
         default:
            S0.k_2 state = (S0.k_2)this.target;
            S0.o_2 iMediaController = controller.v;
            S0.x_2 runnable = controller.a;
            // A second connection result is rejected: it is logged and s is called instead of
            // overwriting the stored state.
            if (iMediaController != null) {
               androidx.media3.common.util.Log.e("MCImplBase", "Cannot be notified about the connection result many times. Probably a bug or malicious app.");
               runnable.s();
               break;
            } else {
               controller.v = state.c;
               controller.r = state.e;
               // s and t are assigned first, and u and then q are derived from fields just set, so
               // this order must be kept.
               controller.u = P_2.M(controller.s = state.f, controller.t = state.g);
               controller.o = state.k;
               ImmutableList tracks = state.n;
               controller.q = P_2.U(controller.p = state.l, controller.o, controller.r, controller.u);
               C0.q_2 pair = new C0.q_2(6, false);

               for (int i = 0; i < tracks.size(); ++i) {
                  S0.b_2 button = (S0.b_2)tracks.get(i);
                  y1_2 command = button.a;
                  // Only buttons whose command has a equal to 0 are added, keyed by the command's
                  // b.
                  if (command != null && command.a == 0) {
                     pair.h(command.b, button);
                  }
               }

               pair.c();
               controller.n = state.j;
               E1_2 current = controller.e;
               MediaSession.Token token = state.m;
               // When the state carries no token, the one from the current E1_2 is used; with
               // neither, no MediaController is built.
               if (token == null) {
                  token = current.a.o();
               }

               if (token != null) {
                  Context appContext = controller.d;
                  controller.w = new MediaController(appContext, token);
               }

               try {
                  // If linking to the binder's death fails, s is called and no new E1_2 is stored,
                  // though the fields set above keep their new values.
                  state.c.asBinder().linkToDeath(controller.g_2, 0);
               } catch (RemoteException e) {
                  runnable.s();
                  break;
               }

               int uid = current.a.a();
               String packageName = current.a.h();
               int version = state.a;
               int interfaceVersion = state.b;
               S0.o_2 session = state.c;
               Bundle extras = state.h;
               controller.k = new E1_2(uid, version, interfaceVersion, packageName, session, extras, token);
               runnable.m();
            }
      }

   }

   public void reportProgress(Integer frameIndex, Integer totalFrames, Double msPerFrame) {
      // Unboxes both counts, so a null frameIndex or totalFrames throws NullPointerException.
      int frame = frameIndex;
      int of = totalFrames;
      CutoutJob job = (CutoutJob)this.target;
      double elapsed = (double)(SystemClock.elapsedRealtime() - job.startTime) / 1000.0;
      Double eta;
      // eta is the remaining frames times the mean seconds per frame, given only after 2 s and
      // once a frame is done. Example: 10 s after 20 of 100 frames gives 0.5 × 80 = 40 s;
      // otherwise it is -1.0.
      if (elapsed > 2.0 && frame > 0) {
         eta = elapsed / (double)frame * (double)Math.max(0, of - frame);
      } else {
         eta = -1.0;
      }

      // percent spans 12 to 82 across the frames. Frame 50 of 100 gives (0.35 + 0.12) * 1000 = 470
      // before MathKt.roundToInt and the division by 10.
      kotlin.Pair[] fields = new kotlin.Pair[]{
         new kotlin.Pair("stage", "tracing the edges"),
         new kotlin.Pair("frame", frameIndex),
         new kotlin.Pair("frames", totalFrames),
         new kotlin.Pair("msPerFrame", msPerFrame),
         new kotlin.Pair("eta", eta),
         new kotlin.Pair("percent", MathKt.roundToInt(((double)frame * 0.7 / (double)Math.max(1, of) + 0.12) * (double)100 * (double)10) / (double)10),
         new kotlin.Pair("message", "frame " + frame + " of " + of)
      };
      // A totalFrames of 0 divides by 1 instead, so percent becomes 12 + 70 × frame; frame equal
      // to totalFrames gives 82.0.
      job.update(fields);
   }

   @Override
   public final Object k(S0.y0_2 player, S0.p0 listener, int seq) {
      // When h() is false, the session goes to target and the listener is answered with C1_2(0)
      // under seq; either way v.h is returned.
      if (!player.h()) {
         u1_2 session = player.t;
         ((i1_2)this.target).a(session, listener);
         l1_2.N0(listener, seq, (C1_2)(new C1_2(0)));
      }

      return v.h;
   }

   // Rethrows checked exceptions without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
