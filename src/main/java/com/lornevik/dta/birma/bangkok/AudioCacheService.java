/*
 * Runs an Android service that holds an in-memory audio cache map and implements AudioCache by
 * passing each query and update to that map, returning fixed defaults while no map is present.
 * Downloads, saves and loads are handed to the FileDownloader, AudioCacheSaver and
 * AudioCacheLoader services by intent. Their result broadcasts come back through three inner
 * receivers, which are registered in onCreate and unregistered in onDestroy. The receivers turn
 * those results into item status changes and re-broadcast them under AudioCache actions. Saves and
 * loads are matched by pending file names. requestLoad saves the current map first, and the saver
 * receiver then starts the queued load.
 */
package com.lornevik.dta.birma.bangkok;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service
implements AudioCache
{
   /**
    * The map every AudioCache call goes to. A completed load replaces it and onDestroy sets it to
    * null, which is why each delegating method checks for null before using it.
    */
   private AudioCache cache = new AudioCacheMap();
   /**
    * External listener; it receives each status change after the service has broadcast that change
    * itself.
    */
   private AudioCache.CacheListener listener;
   private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
   private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
   private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
   /**
    * Name of the save in flight. Saver broadcasts are acted on only when their FILENAME equals
    * this, and saveCache ignores a repeat request for the same name until it is cleared.
    */
   private String pendingSaveName;
   private boolean saving;
   /**
    * Name of the load in flight, matched against loader broadcasts in the same way as
    * pendingSaveName.
    */
   private String pendingLoadName;
   private boolean loading;
   /**
    * File the current map came from. It stays empty until a matching LOADED broadcast arrives, and
    * onDestroy saves the map back to this name.
    */
   private String loadedFileName = "";
   /**
    * Load queued by requestLoad, to be started by the saver receiver once the save of the current
    * map ends in any outcome.
    */
   private String nextLoadName = "";

   private final Handler handler = new Handler();

   public AudioCacheService()
   {
   }

   /**
    * Returns CacheItem.empty() once the map is gone, for example after onDestroy, so callers never
    * receive null from this path.
    */
   @Override
   public final CacheItem getItem (String filePath)
   {
      if (cache != null)
         return cache.getItem(filePath);
      return CacheItem.empty();
   }

   @Override
   public final String getCacheDirectory()
   {
      if (cache != null)
         return cache.getCacheDirectory();
      return "";
   }

   @Override
   public final void setListener (AudioCache.CacheListener listener)
   {
      this.listener = listener;
   }

   @Override
   public final void setItemProgress (final String filePath, final int progress)
   {
      if (cache != null)
         cache.setItemProgress(filePath, progress);
   }

   @Override
   public final void setItemProgressAndStatus (final String filePath, final int progress, final CacheItem.CacheStatus status)
   {
      if (cache != null)
         cache.setItemProgressAndStatus(filePath, progress, status);
   }

   @Override
   public final void setItemStatus (final String filePath, final CacheItem.CacheStatus status)
   {
      if (cache != null)
         cache.setItemStatus(filePath, status);
   }

   @Override
   public final void setItemPath (final String filePath, final String cacheFilePath)
   {
      if (cache != null)
         cache.setItemPath(filePath, cacheFilePath);
   }

   @Override
   public final void setItemDownloaded (final String filePath, boolean isDownloaded)
   {
      if (cache != null)
         cache.setItemDownloaded(filePath, isDownloaded);
   }

   /**
    * Enqueues a download task.
    *
    * @param filePath   file to obtain
    * @param overwrite  if <b>true</b>, an existing file will be replaced even if it occurs in the cache map;
    *                   if <b>false</b>, the operation terminates early if the file is listed in the cache map
    *                   and exists on disk
    * @param autoplay   if <b>true</b>, the downloaded file is played
    * @return true if the task was submitted, or the file was already cached
    */
   public final boolean download (
      String filePath,
      boolean overwrite,
      final boolean autoplay
   )
   {
      // Without a map there is nowhere to record the item's status, so the request is refused.
      if (cache == null)
         return false;

      if ((filePath == null) || (filePath.length() <= 0))
         return false;

      // With overwrite false, an entry listed as cached whose file still exists ends the call
      // early. Its status becomes READY, and an ALREADY_IN_CACHE broadcast carries the source, the
      // cached path and autoplay. An entry that is listed but whose file has gone falls through to
      // a fresh download.
      if (!overwrite)
      {
         if (cache.isCached(filePath))
         {
            final String cachePath = cache.getItemPath(filePath);
            File cacheFile = new File(cachePath);
            if (cacheFile.exists())
            {
               cache.setItemStatus(filePath, CacheItem.CacheStatus.READY);

               final Intent intent = new Intent();
               intent.setAction("com.lornevik.dta.birma.bangkok.AudioCache.broadcast.ALREADY_IN_CACHE");
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI", filePath);
               intent.putExtra("com.lornevik.dta.birma.bangkok.extra.TO_PATH", cachePath);
               intent.putExtra("com.lornevik.dta.birma.bangkok.extra.AUTOPLAY", autoplay);
               sendBroadcast(intent);
               return true;
            }
         }
      }

      // The download starts only when connectivity is reported available. Otherwise the method
      // returns false, leaves the item status untouched and sends no broadcast.
      if (ConnectivityUtils.isAvailable())
      {
         // The item is marked QUEUED before the downloader starts. cancelDownload ignores QUEUED
         // items, so a cancel in this window has no effect until the downloader reports
         // DOWNLOADING.
         cache.setItemStatus(filePath, CacheItem.CacheStatus.QUEUED);

         // insure that the cache has a disk location
         File cacheDir = new File(cache.getCacheDirectory());
         // The result of mkdirs is not checked; an existing directory simply makes it return
         // false.
         cacheDir.mkdirs();

         // create a cache key and save it as the item path
         String cacheKey = cache.createItemPath(filePath);
         // TO_PATH is read back from the map just below, so the downloader writes to exactly the
         // path the map records for this item.
         cache.setItemPath(filePath, cacheKey);

         Intent intent = new Intent(this, FileDownloader.class);
         intent.putExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI", filePath);
         intent.putExtra("com.lornevik.dta.birma.bangkok.extra.TO_PATH", cache.getItemPath(filePath));
         intent.putExtra("com.lornevik.dta.birma.bangkok.extra.ACCEPT_HEADER", "audio/*");
         intent.putExtra("com.lornevik.dta.birma.bangkok.extra.AUTOPLAY", autoplay);
         intent.putExtra("com.lornevik.dta.birma.bangkok.extra.OVERWRITE", overwrite);

         ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
         unacceptableMimeTypes.add("text/html");
         intent.putStringArrayListExtra ("com.lornevik.dta.birma.bangkok.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

         // Returns true as soon as the downloader is started; the outcome arrives later through
         // FileDownloaderReceiver.
         startService(intent);
         return true;
      }

      return false;
   }

   /**
    * Sends a generic ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE. It is used by
    * the save and load receivers, and by the download receiver when the downloader gave no
    * message.
    */
   final void broadcastError()
   {
      final Intent intent = new Intent();
      intent.setAction("com.lornevik.dta.birma.bangkok.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.lornevik.dta.birma.bangkok.extra.FILE", "");
      sendBroadcast(intent);
   }

   /**
    * STATUS carries the enum's name(), so receivers can turn it back into a value with
    * CacheItem.CacheStatus.valueOf.
    */
   final void broadcastStatusChange (final String filePath, final CacheItem.CacheStatus status)
   {
      final Intent intent = new Intent();
      intent.setAction("com.lornevik.dta.birma.bangkok.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.lornevik.dta.birma.bangkok.extra.STATUS", status.name());
      intent.putExtra("com.lornevik.dta.birma.bangkok.extra.FILE", filePath);
      sendBroadcast(intent);
   }

   @Override
   public final boolean hasItem (String filePath)
   {
      if (cache != null)
         return cache.hasItem(filePath);
      return false;
   }

   @Override
   public final boolean isCached (String filePath)
   {
      if (cache != null)
         return cache.isCached(filePath);
      return false;
   }

   @Override
   public final CacheItem.CacheStatus getItemStatus (final String filePath)
   {
      if (cache != null)
         return cache.getItemStatus(filePath);
      return CacheItem.CacheStatus.NONE;
   }

   @Override
   public final String getItemPath (String filePath)
   {
      if (cache != null)
         return cache.getItemPath(filePath);
      return "";
   }

   @Override
   public final String getItemTempPath (String filePath)
   {
      if (cache != null)
         return cache.getItemTempPath(filePath);
      return "";
   }

   @Override
   public final String createItemPath (String filePath)
   {
      if (cache != null)
         return cache.createItemPath(filePath);
      return "";
   }

   /**
    * Starts AudioCacheLoader unless a load of the same name is already pending. A different name
    * overwrites pendingLoadName, so the earlier load's result no longer matches in the loader
    * receiver and is ignored.
    */
   final void loadCache (String fileName)
   {
      if ((fileName != null) && (fileName.length() > 0) && (cache != null))
      {
         if (!fileName.equals(pendingLoadName))
         {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lornevik.dta.birma.bangkok.extra.FILENAME", fileName);
            loading = true;
            pendingLoadName = fileName;
            startService(intent);
            // Clearing a queued load of this same name stops the saver receiver from starting it a
            // second time.
            if (fileName.equals(nextLoadName))
               nextLoadName = "";
         }
      }
   }

   /**
    * Sends the current map as a Parcelable extra, which relies on the map being an AudioCacheMap,
    * as every assignment here makes it. A request for a name already pending is skipped. A new
    * name replaces pendingSaveName, so the older save's result is ignored.
    */
   final void saveCache (String fileName)
   {
      if ((fileName != null) && (fileName.length() > 0) && (cache != null))
      {
         if (!fileName.equals(pendingSaveName))
         {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.lornevik.dta.birma.bangkok.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.lornevik.dta.birma.bangkok.extra.FILENAME", fileName);
            saving = true;
            pendingSaveName = fileName;
            startService(intent);
         }
      }
   }

   /**
    * Expects a non-null name; an empty name is ignored. With nothing loaded yet, the load starts
    * at once. Example: if "a.dat" is loaded and "b.dat" is requested, nextLoadName becomes "b.dat"
    * and "a.dat" is saved. The saver receiver then loads "b.dat" when the save succeeds, is
    * cancelled or fails. Requesting "a.dat" again only clears any queued load.
    */
   public final void requestLoad (String fileName)
   {
      if (fileName.length() > 0)
      {
         if ((loadedFileName == null) || (loadedFileName.length() == 0))
            loadCache(fileName);
         else
         {
            if (!fileName.equals(loadedFileName))
            {
               nextLoadName = fileName;
               saveCache(loadedFileName);
            }
            else
               nextLoadName = "";
         }
      }
   }

   /**
    * Only a DOWNLOADING item gets a cancel request; QUEUED and every other status are left alone.
    * The resulting CANCELLED status comes back through FileDownloaderReceiver.
    */
   public final void cancelDownload (String filePath)
   {
      if (cache == null)
         return;

      if ((filePath == null) || (filePath.length() <= 0))
         return;

      CacheItem.CacheStatus status = cache.getItemStatus(filePath);
      if (status != CacheItem.CacheStatus.QUEUED)
      {
         if (status == CacheItem.CacheStatus.DOWNLOADING)
         {
            // Sends an explicit intent with the CANCEL action to FileDownloader, with the item
            // identified by its FROM_URI.
            final Intent intent = new Intent(
               "com.lornevik.dta.birma.bangkok.FileDownloader.action.CANCEL",
               null,
               getApplicationContext(),
               FileDownloader.class
            );
            intent.putExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI", filePath);
            startService(intent);
         }
      }
   }

   /**
    * Returns true whenever the item is listed as cached and connectivity is available, whether or
    * not a file deletion was started. It returns false with no map, an empty path, no
    * connectivity, or an uncached item. A listed item with an empty cached path returns true and
    * nothing changes.
    */
   public final boolean deleteItem (final String filePath)
   {
      if (cache == null)
         return false;

      if ((filePath == null) || (filePath.length() <= 0))
         return false;

      if (ConnectivityUtils.isAvailable())
      {
         if (cache.isCached(filePath))
         {
            final String cacheFilePath = cache.getItemPath(filePath);
            if ((cacheFilePath != null) && (cacheFilePath.length() > 0))
            {
               File cacheFile = new File(cacheFilePath);
               if (cacheFile.exists())
               {
                  // Deletion runs in FileDeleteTask, and this callback updates state once it
                  // finishes. Success clears the downloaded flag, sets READY and sends DELETED
                  // with both paths. Failure sends ERROR with a localized message naming the
                  // cached path.
                  FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                  {
                     @Override
                     public final void onComplete(boolean deleted)
                     {
                        if (deleted)
                        {
                           // clear download status
                           cache.setItemDownloaded(filePath, false);
                           cache.setItemStatus(filePath, CacheItem.CacheStatus.READY);

                           Intent intent = new Intent();
                           intent.setAction("com.lornevik.dta.birma.bangkok.AudioCache.broadcast.DELETED");
                           intent.addCategory(Intent.CATEGORY_DEFAULT);
                           intent.putExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI", filePath);
                           intent.putExtra("com.lornevik.dta.birma.bangkok.extra.TO_PATH", cacheFilePath);
                           sendBroadcast(intent);
                        }
                        else
                        {
                           // oops, can't delete
                           Intent intent = new Intent();
                           intent.setAction("com.lornevik.dta.birma.bangkok.AudioCache.broadcast.ERROR");
                           intent.addCategory(Intent.CATEGORY_DEFAULT);
                           intent.putExtra("com.lornevik.dta.birma.bangkok.extra.ERROR_MESSAGE", getString(R.string.unable_to_delete_file, cacheFilePath));
                           intent.putExtra("com.lornevik.dta.birma.bangkok.extra.FILE", filePath);
                           sendBroadcast(intent);
                        }
                     }
                  });
                  deleteTask.execute(cacheFilePath);
                  return true;
               }
               else
               {
                  // clear download status; cache file doesn't exist, but is listed in map
                  cache.setItemDownloaded(filePath, false);
                  cache.setItemStatus(filePath, CacheItem.CacheStatus.READY);
               }
            }
            return true;
         }
      }
      return false;
   }

   /**
    * Shared by the saver and loader receivers; the extra identifies the cache file by FILENAME,
    * not by an item path.
    */
   final void broadcastCancelled (final String fileName)
   {
      final Intent intent = new Intent();
      intent.setAction("com.lornevik.dta.birma.bangkok.AudioCache.broadcast.CANCELLED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.lornevik.dta.birma.bangkok.extra.FILENAME", fileName);
      sendBroadcast(intent);
   }

   @Override
   public IBinder onBind (Intent intent)
   {
      // Each bind creates a new ServiceBinder around this service instance.
      return new ServiceBinder<AudioCache>(this);
   }

   @Override
   public void onCreate()
   {
      // A missing map or the shared EMPTY instance is replaced before the listener is attached, so
      // the listener is never set on EMPTY.
      if ((cache == null) || (cache == AudioCacheMap.EMPTY))
         cache = new AudioCacheMap();

      AudioCache cacheMap = cache;
      // Each status change is broadcast first and then passed to the external listener. The loader
      // receiver repeats this wiring whenever a loaded map replaces this one.
      cacheMap.setListener(new AudioCache.CacheListener() {
         @Override
         public final void onStatusChanged (final String filePath, CacheItem.CacheStatus status)
         {
            broadcastStatusChange (filePath, status);
            if (listener != null)
               listener.onStatusChanged(filePath, status);
         }
      });

      // Each receiver is registered only once. Save and load bookkeeping is reset when its
      // receiver is registered, so no pending name is left over from before the receiver could
      // hear results.
      if (downloaderReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.lornevik.dta.birma.bangkok.FileDownloader.broadcast.DOWNLOADED");
         intentFilter.addAction("com.lornevik.dta.birma.bangkok.FileDownloader.broadcast.DOWNLOADING");
         intentFilter.addAction("com.lornevik.dta.birma.bangkok.FileDownloader.broadcast.CANCELLED");
         intentFilter.addAction("com.lornevik.dta.birma.bangkok.FileDownloader.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         downloaderReceiver = new FileDownloaderReceiver();
         if (downloaderReceiver != null)
            registerAppReceiver(downloaderReceiver, intentFilter);
      }

      if (saverReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.lornevik.dta.birma.bangkok.AudioCacheSaver.broadcast.SAVED");
         intentFilter.addAction("com.lornevik.dta.birma.bangkok.AudioCacheSaver.broadcast.CANCELLED");
         intentFilter.addAction("com.lornevik.dta.birma.bangkok.AudioCacheSaver.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         saverReceiver = new AudioCacheSaverReceiver();
         if (saverReceiver != null)
         {
            registerAppReceiver(saverReceiver, intentFilter);
            saving = false;
            pendingSaveName = "";
         }
      }

      if (loaderReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.lornevik.dta.birma.bangkok.AudioCacheLoader.broadcast.LOADED");
         intentFilter.addAction("com.lornevik.dta.birma.bangkok.AudioCacheLoader.broadcast.CANCELLED");
         intentFilter.addAction("com.lornevik.dta.birma.bangkok.AudioCacheLoader.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         loaderReceiver = new AudioCacheLoaderReceiver();
         if (loaderReceiver != null)
         {
            registerAppReceiver(loaderReceiver, intentFilter);
            loading = false;
            pendingLoadName = "";
         }
      }
   }

   /**
    * From Android 13 on, a receiver registered at runtime must declare whether it is exported.
    * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
    */
   private void registerAppReceiver (BroadcastReceiver receiver, IntentFilter intentFilter)
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
         registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
      else
         registerReceiver(receiver, intentFilter);
   }

   @Override
   public boolean onUnbind (Intent intent)
   {
      // Returning true makes the system call onRebind when clients bind again after all have
      // unbound.
      return true;
   }

   /**
    * Receivers are unregistered before the map is cleared, because they use the map without a null
    * check. Clearing pendingSaveName first keeps the final saveCache from being skipped. If
    * nothing was loaded, that final call does nothing because loadedFileName is empty. The final
    * save must also run before the map is set to null, since saveCache needs the map.
    */
   @Override
   public void onDestroy()
   {
      if (downloaderReceiver != null)
      {
         unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }

      if (saverReceiver != null)
      {
         unregisterReceiver(saverReceiver);
         saverReceiver = null;
         saving = false;
         pendingSaveName = "";
      }

      if (loaderReceiver != null)
      {
         unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loading = false;
         pendingLoadName = "";
      }

      // The saver receiver is already unregistered, so the outcome of this final save is not
      // observed.
      saveCache(loadedFileName);

      if (cache != null)
         cache.setListener((AudioCache.CacheListener) null);

      cache = null;
   }

   @Override
   public int onStartCommand (Intent intent, int flags, int startId)
   {
      // Each action is compared in turn against the intent's action. The START and SET_ITEM
      // branches do nothing.
      String action = intent.getAction();

      if (action.equals("com.lornevik.dta.birma.bangkok.AudioCache.action.START"))
      { /* service started */ }
      if (action.equals("com.lornevik.dta.birma.bangkok.AudioCache.action.SAVE_CACHE"))
      {
         String fileName = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.FILENAME");
         if ((fileName == null) || (fileName.length() == 0))
            fileName = "com.lornevik.dta.birma.bangkok_cache.dat";
         saveCache(fileName);
      }
      if (action.equals("com.lornevik.dta.birma.bangkok.AudioCache.action.LOAD_CACHE"))
      {
         String fileName = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.FILENAME");
         if ((fileName == null) || (fileName.length() == 0))
            fileName = "com.lornevik.dta.birma.bangkok_cache.dat";
         loadCache(fileName);
      }
      if (action.equals("com.lornevik.dta.birma.bangkok.AudioCache.action.SET_ITEM"))
      { /* set item properties */ }
      if (action.equals("com.lornevik.dta.birma.bangkok.AudioCache.action.DOWNLOAD"))
      {
         final String fromUri = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI");
         final boolean overwrite = intent.getBooleanExtra("com.lornevik.dta.birma.bangkok.extra.OVERWRITE", false);
         final boolean autoplay = intent.getBooleanExtra("com.lornevik.dta.birma.bangkok.extra.AUTOPLAY", false);
         // Overwrite and autoplay default to false. The result of download is dropped, so a
         // refused request, such as one with no connectivity, produces no broadcast here.
         download(fromUri, overwrite, autoplay);
      }
      if (action.equals("com.lornevik.dta.birma.bangkok.AudioCache.action.DELETE"))
      {
         final String fromUri = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI");
         deleteItem(fromUri);
      }
      // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
      // intents are still waiting to be delivered.
      return Service.START_NOT_STICKY;
   }

   /**
    * Turns FileDownloader broadcasts into status updates and AudioCache broadcasts. It does this
    * only for items already in the map; broadcasts for unknown paths are ignored.
    */
   public class FileDownloaderReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         final String action = intent.getAction();
         if ("com.lornevik.dta.birma.bangkok.FileDownloader.broadcast.DOWNLOADING".equals(action))
         {
            final String filePath = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI");
            if ((filePath != null) && (filePath.length() > 0))
            {
               if (cache.hasItem(filePath))
               {
                  final String cacheFilePath = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.TO_PATH");
                  // The cached path is taken from the downloader's broadcast rather than the map,
                  // and passed on unchanged.
                  cache.setItemStatus(filePath, CacheItem.CacheStatus.DOWNLOADING);

                  final Intent outIntent = new Intent();
                  outIntent.setAction("com.lornevik.dta.birma.bangkok.AudioCache.broadcast.DOWNLOADING");
                  outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  outIntent.putExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI", filePath);
                  outIntent.putExtra("com.lornevik.dta.birma.bangkok.extra.TO_PATH", cacheFilePath);
                  AudioCacheService.this.sendBroadcast(outIntent);
               }
            }
         }

         if ("com.lornevik.dta.birma.bangkok.FileDownloader.broadcast.DOWNLOADED".equals(action))
         {
            final String filePath = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI");
            if ((filePath != null) && (filePath.length() > 0))
            {
               if (cache.hasItem(filePath))
               {
                  final String cacheFilePath = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.TO_PATH");
                  // The downloaded flag is set before the status changes, so code reacting to the
                  // DOWNLOADED status finds the flag already true.
                  cache.setItemDownloaded(filePath, true);
                  cache.setItemStatus(filePath, CacheItem.CacheStatus.DOWNLOADED);

                  // Autoplay is read from the downloader's broadcast, defaulting to false, and
                  // passed on so a listener can start playback.
                  final boolean autoplay = intent.getBooleanExtra("com.lornevik.dta.birma.bangkok.extra.AUTOPLAY", false);

                  final Intent outIntent = new Intent();
                  outIntent.setAction("com.lornevik.dta.birma.bangkok.AudioCache.broadcast.DOWNLOADED");
                  outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  outIntent.putExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI", filePath);
                  outIntent.putExtra("com.lornevik.dta.birma.bangkok.extra.TO_PATH", cacheFilePath);
                  outIntent.putExtra("com.lornevik.dta.birma.bangkok.extra.AUTOPLAY", autoplay);
                  AudioCacheService.this.sendBroadcast(outIntent);
               }
            }
            return;
         }

         if ("com.lornevik.dta.birma.bangkok.FileDownloader.broadcast.CANCELLED".equals(action))
         {
            final String filePath = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI");
            if ((filePath != null) && (filePath.length() > 0))
            {
               // A cancelled download only changes the item's status; no AudioCache broadcast is
               // sent from this branch.
               if (cache.hasItem(filePath))
                  cache.setItemStatus(filePath, CacheItem.CacheStatus.CANCELLED);
            }
            return;
         }

         if ("com.lornevik.dta.birma.bangkok.FileDownloader.broadcast.ERROR".equals(action))
         {
            final String filePath = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.FROM_URI");
            if ((filePath != null) && (filePath.length() > 0))
            {
               if (cache.hasItem(filePath))
               {
                  cache.setItemStatus(filePath, CacheItem.CacheStatus.ERROR);
                  String errorMessage = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.ERROR_MESSAGE");
                  // The downloader's message is forwarded along with the item path. Without a
                  // message, the generic error is sent, and its FILE extra is empty.
                  if ((errorMessage != null) && (errorMessage.length() > 0))
                  {
                     final Intent outIntent = new Intent();
                     outIntent.setAction("com.lornevik.dta.birma.bangkok.AudioCache.broadcast.ERROR");
                     outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     outIntent.putExtra("com.lornevik.dta.birma.bangkok.extra.ERROR_MESSAGE", errorMessage);
                     outIntent.putExtra("com.lornevik.dta.birma.bangkok.extra.FILE", filePath);
                     AudioCacheService.this.sendBroadcast(outIntent);
                  }
                  else
                     AudioCacheService.this.broadcastError();
               }
            }
         }
      }
   }

   /**
    * Any of the three outcomes whose FILENAME matches pendingSaveName ends the save and then
    * starts the queued load. A requested switch of cache file therefore goes ahead even if the
    * save failed or was cancelled.
    */
   public class AudioCacheSaverReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         final String action = intent.getAction();

         if ("com.lornevik.dta.birma.bangkok.AudioCacheSaver.broadcast.SAVED".equals(action))
         {
            final String fileName = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.FILENAME");
            if ((fileName != null) && (fileName.equals(pendingSaveName)))
            {
               final Intent outIntent = new Intent();
               outIntent.setAction("com.lornevik.dta.birma.bangkok.AudioCache.broadcast.SAVED");
               outIntent.addCategory(Intent.CATEGORY_DEFAULT);
               outIntent.putExtra("com.lornevik.dta.birma.bangkok.extra.FILENAME", fileName);
               AudioCacheService.this.sendBroadcast(outIntent);
               saving = false;
               pendingSaveName = "";
               if ((AudioCacheService.this.nextLoadName != null) && (AudioCacheService.this.nextLoadName.length() > 0))
               {
                  // loadCache ignores a name already being loaded; nextLoadName is cleared
                  // afterwards in every case.
                  AudioCacheService.this.loadCache (nextLoadName);
                  AudioCacheService.this.nextLoadName = "";
               }
            }
            return;
         }
         if ("com.lornevik.dta.birma.bangkok.AudioCacheSaver.broadcast.CANCELLED".equals(action))
         {
            final String fileName = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.FILENAME");
            if ((fileName != null) && (fileName.equals(pendingSaveName)))
            {
               AudioCacheService.this.broadcastCancelled(fileName);
               saving = false;
               pendingSaveName = "";
               if ((AudioCacheService.this.nextLoadName != null) && (AudioCacheService.this.nextLoadName.length() > 0))
               {
                  AudioCacheService.this.loadCache (nextLoadName);
                  AudioCacheService.this.nextLoadName = "";
               }
            }
            return;
         }
         if ("com.lornevik.dta.birma.bangkok.AudioCacheSaver.broadcast.ERROR".equals(action))
         {
            final String fileName = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.FILENAME");
            if ((fileName != null) && (fileName.equals(pendingSaveName)))
            {
               AudioCacheService.this.broadcastError();
               saving = false;
               pendingSaveName = "";
               if ((AudioCacheService.this.nextLoadName != null) && (AudioCacheService.this.nextLoadName.length() > 0))
               {
                  AudioCacheService.this.loadCache (nextLoadName);
                  AudioCacheService.this.nextLoadName = "";
               }
            }
            return;
         }
      }
   }

   /**
    * A matching LOADED result replaces the whole map and records its file name. CANCELLED and
    * ERROR only end the pending load, keeping the current map and loadedFileName. Results for
    * other names are ignored.
    */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver
   {

      @Override
      public void onReceive(final Context context, final Intent intent)
      {
         final String action = intent.getAction();

         if ("com.lornevik.dta.birma.bangkok.AudioCacheLoader.broadcast.LOADED".equals(action))
         {
            final String fileName = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.FILENAME");
            if ((fileName != null) && (fileName.equals(pendingLoadName)))
            {
               loadedFileName = fileName;
               // The old map is dropped without a save; requestLoad is the path that saves it
               // before loading another file.
               cache = (AudioCacheMap) intent.getParcelableExtra("com.lornevik.dta.birma.bangkok.extra.AUDIO_CACHE");
               if (fileName.equals(nextLoadName))
                  nextLoadName = "";
               // The new map arrives without this service's listener, so it is attached again.
               // Without it, status changes would no longer be broadcast or forwarded.
               cache.setListener(new AudioCache.CacheListener() {
                  @Override
                  public final void onStatusChanged (final String filePath, CacheItem.CacheStatus status)
                  {
                     broadcastStatusChange(filePath, status);
                     if (listener != null)
                        listener.onStatusChanged(filePath, status);
                  }
               });
               final Intent outIntent = new Intent();
               outIntent.setAction("com.lornevik.dta.birma.bangkok.AudioCache.broadcast.LOADED");
               outIntent.addCategory(Intent.CATEGORY_DEFAULT);
               outIntent.putExtra("com.lornevik.dta.birma.bangkok.extra.FILENAME", fileName);
               AudioCacheService.this.sendBroadcast(outIntent);
               loading = false;
               pendingLoadName = "";
            }
            return;
         }
         if ("com.lornevik.dta.birma.bangkok.AudioCacheLoader.broadcast.CANCELLED".equals(action))
         {
            final String fileName = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.FILENAME");
            if ((fileName != null) && (fileName.equals(pendingLoadName)))
            {
               AudioCacheService.this.broadcastCancelled(fileName);
               loading = false;
               pendingLoadName = "";
            }
            return;
         }
         if ("com.lornevik.dta.birma.bangkok.AudioCacheLoader.broadcast.ERROR".equals(action))
         {
            final String fileName = intent.getStringExtra("com.lornevik.dta.birma.bangkok.extra.FILENAME");
            if ((fileName != null) && (fileName.equals(pendingLoadName)))
            {
               AudioCacheService.this.broadcastError();
               loading = false;
               pendingLoadName = "";
            }
            return;
         }
      }
   }
}
