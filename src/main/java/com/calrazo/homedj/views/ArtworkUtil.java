/*
 * Serves album artwork bytes from a file cache under the app's cache directory, and queues missing
 * artwork for download by two background worker threads. On a cache miss, ImageProvider records
 * the caller's notify handler under the request's string key and puts the request on a shared
 * blocking queue. A worker takes the request, checks the cache again, and downloads through either
 * a web API or the service client. It writes the bytes to the cache file, then sends each recorded
 * handler a Message carrying only the request. The listener behind that handler reads the bytes
 * back from the cache, so each file must be written before notification is sent. The queue,
 * subscription record and retry record are static and shared by every caller.
 */
package com.calrazo.homedj.views;

import android.content.Context;
import android.os.Message;

import com.calrazo.BackgroundThread;
import com.calrazo.Logger;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.NotFoundException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.homedj.Exceptions.UnableToLocateHomeComputerConnectionException;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.api.WebApiCreative;
import com.calrazo.homedj.domain.Initializer;
import com.calrazo.homedj.wcf.Service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The static initializer runs when the class is first initialized, so the first use of ArtworkUtil
 * starts the worker threads, and Clear counts as a first use.
 */
public class ArtworkUtil {
    static {
        ImageProvider.initialize();
    }

    public static void Clear(String who){
        // Empties the shared queue, subscription record and retry record for every caller; who
        // only appears in the log line. A request a worker has already taken still downloads and
        // is cached, but finds no subscribers to notify.
        ImageProvider.clear(who);
    }

    /** Gets image from cache or downloads from web. **/
    public byte[] GetBitmap(Context ctx, boolean onlyGetCachedResult, ArtworkRequest entry, OnDrawableReceived listener) {
        // With onlyGetCachedResult true, a hit is read and returned here. A miss falls through to
        // the same queuing path used when the flag is false. With a null listener nothing is
        // queued, and a miss returns null. Any Throwable, including a failure while reading the
        // cache file, is printed and yields null.
        byte[] result = null;
        try {
            // Check Cache first
            if(onlyGetCachedResult){
                String filename = entry.getCacheFileName();
                File cacheFile = new File(MyApp.CacheDir(), filename);
                if(Logger.V.IsEnabled)  Logger.V.Write("GetBitmap", String.format("Cache File%s", cacheFile.getPath()));
                // A zero-length file counts as a miss and goes on to the download path.
                if(cacheFile.exists() && cacheFile.length() > 0){
                    if(Logger.D.IsEnabled) Logger.D.Write("GetBitmap", String.format("CACHE HIT of %d bytes for %s", cacheFile.length(), cacheFile.getPath()));                                   
                    FileInputStream input = null;                            
                    try {
                        input = new FileInputStream(cacheFile);
                        result = new byte[(int) cacheFile.length()];
                        input.read(result);
                    }finally{
                        if(input != null) input.close();
                    }
                    return result;
                }
                
            }
            // Not cached first
            if(listener!= null) {
                // The activity name is fixed here, so calls from this method always pass the same
                // page name to ImageProvider's page-change check. It returns cached bytes at once
                // if present; otherwise it returns null and queues the download, and the listener
                // gets the bytes later through the handler.
                result = ImageProvider.getBitmap(entry,
                        new ImageNotifyHandler(new OnImageUpdateListener() {
                            
                            @Override
                            public void onImageUpdate(ArtworkRequest request) {
                                // The notification carries only the request, so the bytes are read
                                // back from the cache file the worker wrote before sending. If
                                // that read returns null, the listener is not called.
                                byte[] bitmap = ImageProvider.getBitmapFromCache(request);
                                
                                
                                if (bitmap != null) {
                                    try {
                                        if(listener != null){
                                            // This should only be called after the result is cached.
                                            listener.Received(request, bitmap);
                                        }
                                    }catch(Throwable ex){
                                        // An exception from the listener is printed and goes no
                                        // further than onImageUpdate.
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }),
                        "DefaultActivity");
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            return null;
        }
        return result;
    }
    
    /** Queues artwork downloads and serves artwork from the cache. **/
    private static final class ImageProvider {
        /** An interface that provides a callback mechanism for threads. Allows external code to do operations with each download thread slot. **/
        public static interface ThreadStackAction{
            /**
             * Called once per slot with that slot's thread, which is null for an empty slot, and
             * the slot index, 0 or 1.
             */
            public void onThreadStack(GetThread thread, int threadIndex);
        }
        /**
         * Marking for daemon thread shutdown. Exit application when main thread dies. This variable hooks-up to the setDaemon (marks as background thread). Everytime a new thread is created we ensure this gets applied so our octopus threads aren't around after the main thread dies.
         **/
        private static final boolean EXIT_THREADS_UPON_APPLICATION_EXIT = true;

        /**
         * Sets both the worker count and the slot count. TakeThreadStackAction loops to this
         * count, not to the array length, so the array must hold at least this many entries.
         */
        private static final int PRESCRIBED_DOWNLOAD_THREAD_COUNT = 2;

        /**
         * The queue is unbounded, so put in getBitmap does not wait for space, while workers block
         * in take until a request arrives.
         */
        private static LinkedBlockingQueue<ArtworkRequest> _downloadQueue = new LinkedBlockingQueue<ArtworkRequest>();

        /**
         * Record of what ArtworkRequests we have already subscribed to. (So the subscription handler can be applied to the request when complete).
         **/
        private static ConcurrentHashMap<String, ConcurrentLinkedQueue<ImageNotifyHandler>> _downloadSubscriptions = new ConcurrentHashMap<String, ConcurrentLinkedQueue<ImageNotifyHandler>>();

        /**
         * Holds the keys (request.toString()) of requests that failed once with an unexpected
         * exception and were queued again. A key already in this set is not queued a third time.
         * Only clear empties it.
         */
        private static HashSet<String> _timedOutCache = new HashSet<String>();

        /**
         * Download worker threads, one per slot.
         */
        private static GetThread[] _subscribedThreads = null;

        /**
         * The empty string means no page has been recorded yet, so the first getBitmap call only
         * records its name.
         */
        private static String _currentActivity = "";

        private static Object _serviceLock = new Object();

        /**
         * Clears the subscription record first. Empty slots are filled only while the slot array
         * has not yet been created, and then every thread that is not alive is started. A second
         * call keeps the existing slot array and starts only threads that are not yet alive.
         */
        public static void initialize() {
            if (_downloadSubscriptions != null) {
                _downloadSubscriptions.clear();
            }
            if (_subscribedThreads == null) {
                _subscribedThreads = new GetThread[PRESCRIBED_DOWNLOAD_THREAD_COUNT];
                TakeThreadStackAction(new ThreadStackAction() {
                    @Override
                    public void onThreadStack(GetThread thread, int index) {
                        // The index check keeps writes inside the array when the slot count
                        // exceeds its length.
                        if (thread == null
                                && ImageProvider._subscribedThreads != null
                                && index < ImageProvider._subscribedThreads.length) {
                            String requestName = "Subscribed Thread: "
                                    + String.valueOf(index);
                            ImageProvider._subscribedThreads[index] = new GetThread(requestName);
                        }
                    }
                });
            }
            TakeThreadStackAction(new ThreadStackAction() {
                @Override
                public void onThreadStack(GetThread thread, int index) {
                    if (thread != null && !thread.isAlive()) {
                        // Thread accepts setDaemon only before start. The constructor has already
                        // set the same value.
                        thread.setDaemon(EXIT_THREADS_UPON_APPLICATION_EXIT);
                        thread.start();
                    }
                }
            });
        }

        /**
         * Runs the action for each download thread slot, passing the thread
         * (which may be null) and its index.
         */
        public static void TakeThreadStackAction(ThreadStackAction action) {
            // Needs _subscribedThreads to be non-null; initialize creates the array before its
            // first call here.
            for (int index = 0; index < PRESCRIBED_DOWNLOAD_THREAD_COUNT; index++) {
                GetThread workThread = _subscribedThreads[index];
                action.onThreadStack(workThread, index);
            }
        }

        public static void clear(String who) {
            if(Logger.D.IsEnabled) Logger.D.Write("getBitmap", who + " CLEARING ARTWORK REQUEST QUEUE");
            // Each collection is cleared in its own try, so an exception from one does not skip
            // the others.
            try {
                if (_timedOutCache != null) {
                    _timedOutCache.clear();
                }
            } catch (Exception e) {
            }
            try {
                if (_downloadSubscriptions != null) {
                    _downloadSubscriptions.clear();
                }
            } catch (Exception e) {
            }
            try {
                // clear ArtworkRequest queue when changing pages. We will
                // get these back as the page loads up.
                if (_downloadQueue != null) {
                    if(Logger.D.IsEnabled) Logger.D.Write("clear", "Clearing download queue.");
                    _downloadQueue.clear();
                }
            } catch (Exception e) {
            }
        }
        
        public static void setCurrentActivity(String activityName){
            _currentActivity = activityName;
        }

        /**
         * Counts requests still waiting in the queue, not those a worker is already downloading.
         */
        public static int getUnresolvedCount(){
            return _downloadQueue.size();
        }
        public static int getTimeoutCount(){
            return _timedOutCache.size();
        }

        /** Returns the cached image, or adds the ArtworkRequest to a queue to be downloaded. **/
        public static byte[] getBitmap(ArtworkRequest request,
                ImageNotifyHandler subscription, String activityName) {
            // clear ArtworkRequest queue when changing pages.
            if (ImageProvider._currentActivity != null
                    && !ImageProvider._currentActivity.equalsIgnoreCase("")) {
                // Worked example: if the current name is "DefaultActivity" and this call passes
                // "Player", everything queued or subscribed for the earlier page is dropped.
                // "Player" then becomes current, and this request is subscribed and queued fresh
                // below.
                if (!ImageProvider._currentActivity
                        .equalsIgnoreCase(activityName)) {
                    Logger.Warn.Write("getBitmap", "Clearing queue. "
                            + "Current Activity: "
                            + ImageProvider._currentActivity
                            + ", Prior Activity: " + activityName);
                    ImageProvider
                            .clear("getBitmap activity mismatch");
                    ImageProvider
                            .setCurrentActivity(activityName);
                }
            } else {
                ImageProvider
                        .setCurrentActivity(activityName);
            }




            // A hit returns the bytes synchronously and records no subscription, so the handler is
            // never called for this request.
            byte[] bitmap = ImageProvider.getBitmapFromCache(request);

            if (bitmap == null) {
                if (Logger.D.IsEnabled)
                    Logger.D.Write("getBitmap",
                            String.format("CACHE MISS: %s", request.toString()));
                
                // Duplicates are detected by toString, so two request objects with equal strings
                // share one download and one handler list.
                ConcurrentLinkedQueue<ImageNotifyHandler> subscribedHandlers = ImageProvider._downloadSubscriptions
                        .get(request.toString());
                // Item already in queue, subscribing to result:
                if (subscribedHandlers != null) {
                    // same subscriber (Views get recycled), its ok.
                    if (subscription == null) {
                        // no handler to add
                        return null;
                    } else if (subscribedHandlers.contains(subscription)) {
                        // ok
                        return null;
                    } else {
                        // 'lock the subscription list down
                        // add new subscriber to list.
                        // release the lock
                        synchronized (ImageProvider._downloadSubscriptions) {
                            // Re-read under the lock because a worker may have removed the entry
                            // after the first get. Either the handler joins the list before the
                            // worker takes it, or this call sees the entry gone and falls through
                            // to start a new subscription.
                            subscribedHandlers = ImageProvider._downloadSubscriptions
                                    .get(request.toString());

                            if (subscribedHandlers != null) {
                                // add it to the list then
                                subscribedHandlers.add(subscription);
                                // The caller now waits for the notification, and the request is
                                // not queued a second time.
                                return null;
                            }
                        }
                    }
                }
                // New Subscription.
                subscribedHandlers = new ConcurrentLinkedQueue<ImageNotifyHandler>();
                // A null subscription still creates an entry, so a later caller with the same key
                // subscribes to this download instead of queuing another.
                if (subscription != null) {
                    subscribedHandlers.add(subscription);
                }
                // The entry is recorded before the request is queued, so a worker that finishes
                // quickly finds the handlers to notify.
                ImageProvider._downloadSubscriptions.put(request.toString(),
                        subscribedHandlers);
                // Begin Download
                try {
                    if (Logger.D.IsEnabled)
                        Logger.D.Write("getBitmap",
                                "Inserting into Download Queue: "
                                        + request.toString());
                    ImageProvider._downloadQueue.put(request);
                } catch (InterruptedException e) {
                }
                return null;
            }
            return bitmap;
        }

        /**
         * Reads the whole cache file for the request and returns null for a missing or empty file
         * or for any error while reading. The read in GetBitmap differs: it lets read errors reach
         * its outer catch.
         */
        public static byte[] getBitmapFromCache(ArtworkRequest request) {
            byte[] bitmap = null;
            if (bitmap == null) {
                // Check Cache first
                String filename = request.getCacheFileName();
                File cacheFile = new File(MyApp.CacheDir(), filename);
                if (Logger.V.IsEnabled)
                    Logger.V.Write("GetBitmap", String.format("Cache File: %s",
                            cacheFile.getPath()));
                if (cacheFile.exists() && cacheFile.length() > 0) {
                    if (Logger.I.IsEnabled)
                        Logger.I.Write("GetBitmap", String.format(
                                "CACHE HIT of %d bytes for %s", cacheFile
                                        .length(), cacheFile.getPath()));
                    FileInputStream input = null;
                    try {
                        input = new FileInputStream(cacheFile);
                        bitmap = new byte[(int) cacheFile.length()];
                        input.read(bitmap);
                    } catch (Throwable ex) {
                        bitmap = null;
                    } finally {
                        if (input != null)
                            try {
                                input.close();
                            } catch (IOException ex) {
                            }
                    }
                }
            }
            return bitmap;
        }

        /**
         * Each worker takes the name of its slot, runs at maximum priority and is a daemon thread.
         */
        static class GetThread extends BackgroundThread {
            public GetThread(String threadName) {
                super("Fetch Artwork");
                this.setName(threadName);
                this.setPriority(Thread.MAX_PRIORITY);
                this
                        .setDaemon(ImageProvider.EXIT_THREADS_UPON_APPLICATION_EXIT);
            }

            // this service is shared across pages.

            @Override
            protected void OnRun() {
                // The loop ends only when take throws, for example on an interrupt, and that ends
                // the thread. Any other Exception during a request is logged, and the worker moves
                // on to the next request.
                while (true) {
                    try {

                        ArtworkRequest request = null;

                        try {
                            if (Logger.I.IsEnabled)
                                Logger.I.Write(this, "",
                                        "Getting item from download queue...");
                            request = ImageProvider._downloadQueue.take();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            break;
                        }

                        final boolean canDownloadFlag = (request != null);

                        if (Logger.I.IsEnabled)
                            Logger.I.Write(this, "",
                                    "Found download request in the queue? "
                                            + canDownloadFlag);

                        if (canDownloadFlag) {
                            byte[] responseBitmap = null;

                            // bitmap could be null or successful.
                            responseBitmap = downloadBitmap(request);
                            if (Logger.I.IsEnabled) {
                                Logger.I
                                        .Write(
                                                this,
                                                "",
                                                String
                                                        .format(
                                                                "Downloaded? %b from %s",
                                                                (responseBitmap != null),
                                                                request
                                                                        .toString()));
                            }

                            // The subscription for the key is removed after every attempt, whether
                            // it succeeded or not. A later getBitmap for that key therefore
                            // creates a new entry and queues the request again. On failure the
                            // removed handlers are dropped without a message.
                            ConcurrentLinkedQueue<ImageNotifyHandler> subscribedHandlers = ImageProvider._downloadSubscriptions
                                    .remove(request.toString());

                            // only notify subscribers when the download succeeded.
                            if (responseBitmap != null
                                    && ImageProvider._downloadSubscriptions != null) {

                                // Notifying under the lock that getBitmap uses to add late
                                // subscribers keeps handler additions and this iteration from
                                // interleaving.
                                synchronized (ImageProvider._downloadSubscriptions) {
                                    if (subscribedHandlers != null) {
                                        for (ImageNotifyHandler handler : subscribedHandlers) {
                                            if (handler != null) {
                                                if (Logger.D.IsEnabled)
                                                    Logger.D.Write(this, "",
                                                            "Finished Downloading: "
                                                                    + request
                                                                            .toString());
                                                // Each handler gets its own Message whose obj is the
                                                // request. The bytes are not attached, so receivers
                                                // read them from the cache.
                                                Message msg = new Message();
                                                msg.obj = request;
                                                handler
                                                        .sendMessage(msg);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Logging here rather than rethrowing keeps one bad request from stopping
                        // the worker.
                        Logger.Error.Write(this, "", ex.getMessage());
                    }
                }
            }

            /**
             * Fetch bitmap image for the specified request, from the cache
             * or the server.
             * 
             * Returns null if the image could not be retrieved. Requests that
             * fail with an unexpected error are queued once more.
             **/
            private byte[] downloadBitmap(ArtworkRequest request) {
                
                
                
                //Fetches an image from the server.
                //If the image is not found on the server, returns null.
                //If we are offline and need to get from the server, return null.
                
                byte[] result = null;
                // Before app startup and initialization finish, requests are dropped with a null
                // result rather than waiting; OnRun then removes their subscribers without
                // notifying them.
                if (!MyApp.IsStarted() || !Initializer.IsComplete()) {
                    return result;
                }
                
                
                
                Service srv = null;

                try {

                    // Cache Check:
                    byte[] bitmap = null;
                    // The cache is checked again because the file may have been written after this
                    // request was queued, for instance by an earlier download of the same key. A
                    // hit returns the bytes, so OnRun notifies the subscribers.
                    String filename = request.getCacheFileName();
                    File cacheFile = new File(MyApp.CacheDir(), filename);
                    if (Logger.V.IsEnabled)
                        Logger.V.Write(this, "", String.format(
                                "Cache File: %s", cacheFile.getPath()));
                    if (cacheFile.exists() && cacheFile.length() > 0) {
                        if (Logger.I.IsEnabled)
                            Logger.I.Write(this, "", String.format(
                                    "CACHE HIT %s", cacheFile.getPath()));
                        FileInputStream input = null;
                        try {
                            input = new FileInputStream(cacheFile);
                            result = new byte[(int) cacheFile.length()];
                            input.read(result);
                        } finally {
                            if (input != null)
                                input.close();
                        }
                        return result;
                    }
                    // *************************************************
                    // ** THIS DOES THE WEB DOWNLOAD */
                    // *************************************************

                    // We allow download under the following conditions,
                    // as long as the client is not offline:
                    // * The device is connected to WiFi and WiFiOnly is
                    // true
                    // * The device is connected to WiFi or Mobile and
                    // WiFiOnly is false
                    //
                    // bacically, make sure we do not allow the artwork
                    // manager to downgrade the client from Wi-Fi mode into
                    // mobile mode

                    if ((!WCFClient.WiFiOnly || WCFClient.isWiFiAvailable(MyApp.GetApplicationContext())) 
                            && !WCFClient.IsOffline()) 
                    {

                        // The name "_CREATIVE_" sends the request to WebApiCreative with album
                        // key, size and quality. Any other name, null included, goes to the
                        // service client with all request fields. srv is set only on that path, so
                        // finally disposes it only when it was created.
                        if ((request.Name != null) && (request.Name.equals("_CREATIVE_"))) {
                            bitmap = WebApiCreative.load(request.AlbumKey, request.Size, request.Quality);
                        } else {
                            srv = new Service();
                            bitmap = srv.GetArtwork2(request.Id, request.Artist, request.AlbumKey, request.Name, request.Size, request.Quality);
                        }
                                
                        // A null or empty response leaves the result null, so nothing is cached
                        // and no one is notified.
                        if (bitmap != null && bitmap.length > 0) {
                            if (Logger.I.IsEnabled)
                                Logger.I.Write(this, "", String
                                        .format("Loaded %d bytes from server for drawable",
                                                bitmap.length));
                            FileOutputStream writer = null;
                            try {
                                // The bytes are returned only after the cache file holds them,
                                // since the listeners' read-back depends on that. A write failure
                                // is caught as IOException and the method returns null.
                                cacheFile.createNewFile();
                                writer = new FileOutputStream(cacheFile);
                                writer.write(bitmap);
                            } finally {
                                if (writer != null) {
                                    writer.close();
                                }
                            }
                            result = bitmap;
                        }
                    }
                    // When the Wi-Fi or offline checks block the download, null is returned
                    // without an exception, so the request is not retried.
                    return result;
                } catch (LoginException ex) {
                    // The named exceptions are logged, or ignored in the case of
                    // NotFoundException. They return null and are not retried.
                    ex.printStackTrace();
                } catch (NotFoundException ex) {
                } catch (WCFException ex) {
                    ex.printStackTrace();
                } catch (UnableToLocateHomeComputerConnectionException ex) {
                    ex.printStackTrace();
                } catch (InvalidOperationInOfflineModeException ex) {
                    Logger.Warn.Write(this, "", "Offline Mode. No artwork can be retreived.");
                } catch (OutOfMemoryError ex) {
                    Logger.Error.Write(ex);
                } catch (IOException ex) {
                    Logger.Error.Write(ex);
                } catch (Exception ex) {
                    // Means no response from service.
                    ex.printStackTrace();

                    // Re-add the request to the queue so it can be re-tried once.
                    if (!ImageProvider._timedOutCache.contains(request.toString())) {
                        // Worked example: on the first unexpected failure of key K, K is not in
                        // the set, so the request goes to the back of the queue and K is recorded.
                        // On a second failure of K only "failed twice" is logged and null is
                        // returned. K stays recorded until clear, so a later failure of K is not
                        // retried either.
                        ImageProvider._downloadQueue.add(request);
                        if (Logger.I.IsEnabled)
                            Logger.I.Write(this, "",
                                    "Image Provider Failed ---- adding to timedoutcache");
                        ImageProvider._timedOutCache.add(request.toString());
                    } else {
                        if (Logger.I.IsEnabled)
                            Logger.I.Write(this, "",
                                    "Image Provider ---- failed twice");
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                } finally {
                    // Disposes the service client whether the download succeeded or threw.
                    if (srv != null)
                        srv.dispose();
                }
                return result;
            }
        }

    }
}
