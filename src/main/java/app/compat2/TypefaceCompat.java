/*
 * Builds a Typeface from either a provider-based or a file-resource font entry, and caches any
 * result obtained at once in a 16-entry LRU keyed by package, text, weight, id and style. A
 * provider entry first tries the system family by name. Otherwise it fetches either blocking,
 * waiting without limit or up to timeoutMs, or asynchronously, sharing one in-flight fetch per
 * cache id through FontLoader.pending under FontLoader.lock. A resource entry goes through the
 * implementation chosen by API level at class init. A null return means the font is pending or has
 * failed.
 */
package app.compat2;

import C1.BackgroundExecutor;
import E.DispatchRunnable;
import U1.MessageTask;
import app.analysis.JobRunner;
import app.compat.FontFetchWorker;
import app.compat.TypefaceProvider;
import app.editor.EditorBridge;
import app.upload.core.ServiceAdapter;
import t.ProviderSource;
import y.FetchTask;
import y.FontLoader;
import y.PendingMessage;
import y.TypefaceResult;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.content.res.FontResourcesParserCompat.FamilyResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.content.res.ResourcesCompat.FontCallback;
import androidx.core.os.TraceCompat;
import androidx.core.provider.FontRequest;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Creates and caches {@link android.graphics.Typeface} instances on all API levels.
 */
public abstract class TypefaceCompat {
  /**
   * Filled only by createTypeface when it has a non-null immediate result.
   */
  public static final LruCache CACHE;
  /**
   * Chosen once, by SDK level, in the static initializer.
   */
  public static TypefaceProvider IMPL;

  public static String createCacheKey(
      Resources resources, int id, String text, int weight, int style) {
    // Example: package "com.example", text "f", weight 400, id 12 and style 0 give
    // "com.example-f-400-12-0"; note that weight comes before id.
    return (resources.getResourcePackageName(id) + '-' + text) + '-' + weight + '-' + id + '-' +
            style;
  }

  /**
   * Creates a Typeface from a font source and caches it when one is available at once.
   *
   * @param context A {@link Context} instance.
   * @param source the font source, either provider based or resource based.
   *
   * @return A {@link Typeface} instance, or null when the font is still being fetched or failed.
   */
  public static Typeface createTypeface(Context context, FamilyResourceEntry source,
      Resources resources, int id, String text, int weight, int style,
      FontCallback listener) {
    Typeface result = null;
    if (source instanceof ProviderSource) {
      ProviderSource providerSource = (ProviderSource) source;

      Typeface query = null;
      final String familyName = providerSource.familyName;
      // A named family is tried on the system first. A result equal to the default typeface counts
      // as not found, so query is reset to null.
      if (familyName != null && !familyName.isEmpty()) {
        query = Typeface.create(familyName, 0);
        final Typeface font = Typeface.create(Typeface.DEFAULT, 0);
        if (query != null && query.equals(font)) query = null;
      }

      // A system match is posted to the listener on the main thread and returned before the
      // CACHE.put at the end, so it is never cached.
      if (query != null) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new JobRunner(listener, query, 1));
        return query;
      }

      // fetchMode 0 selects a blocking fetch; any other value selects an asynchronous one.
      final boolean blocking = providerSource.fetchMode == 0;
      final int timeoutMs = providerSource.timeoutMs;
      final Handler mainHandler = new Handler(Looper.getMainLooper());
      final ServiceAdapter adapter = new ServiceAdapter(24);
      adapter.target = listener;
      final ArrayList requestList = new ArrayList<>(2);
      // The primary request must be non-null, and any fallback goes after it, so the list holds
      // one or two requests.
      requestList.add(Objects.requireNonNull(providerSource.request));
      if (providerSource.fallbackRequest != null) requestList.add(providerSource.fallbackRequest);
      final List requests = Collections.unmodifiableList(requestList);
      final BackgroundExecutor executor = new BackgroundExecutor(4, mainHandler);
      final EditorBridge bridge = new EditorBridge(adapter, executor, 22, false);

      if (blocking) {
        // A blocking fetch accepts only the primary request.
        if (requests.size() > 1) {
          throw new IllegalArgumentException("Fallbacks with blocking fetches are not supported for performance reasons");
        }
        final FontRequest request = (FontRequest) requests.get(0);
        final String key = FontLoader.createCacheId(style, Collections.singletonList(request));
        final Typeface cached = (Typeface) FontLoader.cache.get(key);
        // A hit in FontLoader's cache is reported through the executor and returned at once.
        if (cached != null) {
          executor.execute(new MessageTask(adapter, cached, 17));
          result = cached;
        } else if (timeoutMs == -1) {
          final TypefaceResult fetched =
              FontLoader.getFontSync(key, context, Collections.singletonList(request), style);
          bridge.dispatchResult(fetched);
          result = fetched.typeface;
        } else {
          final FetchTask task = new FetchTask(key, context, request, style, 0);
          try {
            // In this case the fetch runs on FontLoader.executor and the caller waits up to
            // timeoutMs. A timeout is rethrown as InterruptedException so it reaches the catch
            // below, which dispatches code -3 and leaves result null. An ExecutionException
            // escapes as a RuntimeException.
            final Future future = FontLoader.executor.submit(task);
            final Object fetched;
            try {
              fetched = future.get(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
              throw new RuntimeException(e);
            } catch (TimeoutException e) {
              throw new InterruptedException("timeout");
            }
            final TypefaceResult fetchedResult = (TypefaceResult) fetched;
            bridge.dispatchResult(fetchedResult);
            result = fetchedResult.typeface;
          } catch (InterruptedException e) {
            ((BackgroundExecutor) bridge.secondary)
                .execute(new DispatchRunnable((ServiceAdapter) bridge.primary, -3));
          }
        }
      } else {
        final String key = FontLoader.createCacheId(style, requests);
        final Typeface cached = (Typeface) FontLoader.cache.get(key);
        if (cached != null) {
          executor.execute(new MessageTask(adapter, cached, 17));
          result = cached;
        } else {
          final PendingMessage consumer = new PendingMessage(0, bridge);
          // A fetch for this key already running only gets the new consumer attached.
          final boolean alreadyPending;
          // Checking and inserting under FontLoader.lock ensures that two callers with the same
          // key cannot both see no pending list.
          synchronized (FontLoader.lock) {
            final SimpleArrayMap pendingMap = FontLoader.pending;
            final ArrayList pending = (ArrayList) pendingMap.get(key);
            alreadyPending = pending != null;
            if (alreadyPending) {
              pending.add(consumer);
            } else {
              final ArrayList newPending = new ArrayList<>();
              newPending.add(consumer);
              pendingMap.put(key, newPending);
            }
          }
          // Only the first caller for a key starts a FontFetchWorker. On this path result stays
          // null, so nothing is cached and null is returned.
          if (!alreadyPending) {
            final FetchTask task = new FetchTask(key, context, requests, style, 1);
            final ThreadPoolExecutor fetchExecutor = FontLoader.executor;
            final PendingMessage reply = new PendingMessage(1, key);
            // The worker's handler uses the caller's looper when there is one, or else the main
            // looper, because new Handler() throws on a thread without a looper.
            final Handler callerHandler = Looper.myLooper() == null
                ? new Handler(Looper.getMainLooper()) : new Handler();
            final FontFetchWorker worker = new FontFetchWorker();
            worker.task = task;
            worker.callback = reply;
            worker.handler = callerHandler;
            fetchExecutor.execute(worker);
          }
        }
      }
    }

    else {
      // Resource fonts load synchronously. On failure the listener is told at once.
      result = IMPL.createFromFileResource(context, (FontFamilyFilesResourceEntry) source, resources, style);
      if (result != null) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new JobRunner(listener, result, 1));
      } else listener.onFontRetrievalFailed(-3);
    }

    // Only immediate results are cached, under the resource-based key rather than FontLoader's
    // cache id.
    if (result != null)
      CACHE.put(createCacheKey(resources, id, text, weight, style), result);
    return result;
  }

  static {
    // The static setup runs inside a trace section: it picks IMPL and creates the cache.
    TraceCompat.beginSection("TypefaceCompat static init");
    if (Build.VERSION.SDK_INT >= 29) IMPL = new TypefaceApi29();
    else if (Build.VERSION.SDK_INT >= 28) IMPL = new TypefaceApi28();
    else IMPL = new TypefaceBaseImpl();
    CACHE = new LruCache(16);
    Trace.endSection();
  }
}
