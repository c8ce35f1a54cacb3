/*
 * Chooses, remembers and reports the storage root where music is cached. EnsureFolders drives
 * setup: it lists drives from StorageOptions, picks the one with the most free space when no
 * usable root is configured, requires MIN_SPACE_BYTES there, saves it, then checks the Music
 * subfolder from MusicFolder. The root is kept in static _cfgPath, loaded once from FILENAME, and
 * the subfolder in _cacheFolder, which setting a new root clears so it is rebuilt. Space figures
 * come from StatFsCompat and a walk of the root.
 */
package com.calrazo.homedj.Model;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.calrazo.Logger;
import com.calrazo.StatFsCompat;
import com.calrazo.StorageOptions;
import com.calrazo.StoragePathInfo;
import com.calrazo.StringUtil;
import com.calrazo.homedj.Exceptions.StorageNotAvailableException;
import com.calrazo.homedj.MyApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class Storage {


    /**
     * Writable Music subfolder, built lazily by MusicFolder under _lock and cleared when a new
     * root is set.
     */
    private static File _cacheFolder;
    private static Object _lock = new Object();
    /**
     * Read from FILENAME only while null; afterwards each lookup still checks that it exists and
     * is writable.
     */
    private static File _cfgPath;
    /**
     * Decimal units: EnsureFolders divides by 1,000,000 and reports it as 100 MB.
     */
    public final static long MIN_SPACE_BYTES = 100000000; // 100M
    public static final String MUSIC_PATH = "/Music";
    /**
     * App-private file whose first line is the root path; this String object is also the monitor
     * for configuration reads and writes.
     */
    private static String FILENAME = "storage2.cfg";

    /**
     * Copies sourceFile into destFolder under the same name with one transferTo over the whole
     * size. The destination is opened first, so it is created or truncated even if the source then
     * fails to open.
     */
    public static void copyFile(File sourceFile, File destFolder) throws IOException {
        File destFile = new File(destFolder, sourceFile.getName());
        FileChannel source = null;
        FileChannel destination = null;
        try {
            destination = new FileOutputStream(destFile).getChannel();
            source = new FileInputStream(sourceFile).getChannel();
            source.transferTo(0, source.size(), destination);
            source.close();
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Returns the configured root plus /Music, creating it when missing, or null when there is no
     * usable root or the folder is not writable. Holding _lock makes concurrent first calls build
     * the folder once.
     */
    public static File MusicFolder(Context ctx) {
        File returnValue = null;
        synchronized (_lock) {
            if (_cacheFolder == null) {
                File external = Storage.getExternalStorageConfiguredDirectory(ctx);
                if (external != null) {
                    _cacheFolder = new File(external.getPath() + "/Music");
                    if (!_cacheFolder.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        _cacheFolder.mkdirs();
                    }
                    // An unwritable folder is not cached, so later calls retry from the configured
                    // root.
                    if (!_cacheFolder.canWrite()) {
                        Logger.Error.Write("MusicFolder", String.format("Cache folder %s is not writable.", _cacheFolder.getPath()));
                        _cacheFolder = null;
                    }
                }
            }
            if (_cacheFolder == null) {
                Logger.Error.Write("MusicFolder", "Cache folder is null.");
            } else {
                // Recreates a cached folder deleted since it was built; mkdirs results are
                // ignored, so callers check exists and canWrite themselves.
                if (_cacheFolder != null && !_cacheFolder.exists())
                    //noinspection ResultOfMethodCallIgnored
                    _cacheFolder.mkdirs();
                returnValue = _cacheFolder;
            }
            return returnValue;
        }
    }

    /**
     * Walks the tree with an explicit stack rather than recursion and returns {fileCount,
     * totalBytes}; directories are not counted and unreadable ones are skipped. Example: a.mp3 of
     * 3,000 bytes plus sub/b.mp3 of 2,000 bytes gives {2, 5000}.
     */
    private static long[] dirSize(File dir) {

        long result = 0;
        long result2 = 0;
        Stack<File> dirlist = new Stack<File>();
        dirlist.clear();

        dirlist.push(dir);

        while (!dirlist.isEmpty()) {
            File dirCurrent = dirlist.pop();

            File[] fileList = dirCurrent.listFiles();
            if (fileList != null)
                for (int i = 0; i < fileList.length; i++) {
                    if (fileList[i] == null)
                        continue;
                    if (fileList[i].isDirectory())
                        dirlist.push(fileList[i]);
                    else {
                        result2++;
                        result += fileList[i].length();
                    }
                }
        }
        return new long[]{result2, result};
    }

    /**
     * Returns {availableBytes, usedBytes, fileCount} for the whole configured root, swapping
     * dirSize's order. No root, or any Throwable, gives {0, 0, 0}.
     */
    public static long[] getCacheSpaces() {
        // get available and used space
        try {
            File cacheFolder = Storage.getExternalStorageConfiguredDirectory(MyApp.GetApplicationContext());
            if (cacheFolder != null) {
                StatFsCompat stats = new StatFsCompat(cacheFolder.getPath());

                long blockSize = stats.getBlockSizeLong();
                // Free blocks times block size, e.g. 1,000 × 4,096 = 4,096,000 bytes.
                long availableSpace = stats.getAvailableBlocksLong() * blockSize;

                long[] info = dirSize(cacheFolder);
                return new long[]{availableSpace, info[1], info[0]};

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return new long[]{0, 0, 0};
    }

    /**
     * Any exception disables caching through MyApp.disableCache. The IOException for an empty list
     * is caught by the handler below, so callers receive the empty list and must check its size,
     * as EnsureFolders does. If getDrives itself throws, the initial empty list is returned.
     */
    public static List<StoragePathInfo> GetStorageLocations(Context ctx) throws IOException {
        List<StoragePathInfo> items = new ArrayList<StoragePathInfo>();
        try {
            items = StorageOptions.getInstance(ctx).getDrives();

            if (items.size() == 0)
                throw new IOException(String.format("Cannot access External Storage, because it is used by USB connection. (%s)",

                        Environment.getExternalStorageState()));

            for (String p : StorageOptions.getInstance(ctx).getPaths()) {
                Logger.Error.Write("", "PATH: " + p);
            }
        } catch (Exception ex) {
            MyApp.disableCache();
        }

        return items;
    }

    /**
     * Returns the configured root only if it exists and is writable, else null. A missing FILENAME
     * on first run is caught and logged, giving null; an empty first line leaves _cfgPath null, so
     * the file is read again next call.
     */
    public static File getExternalStorageConfiguredDirectory(Context ctx) {
        File returnValue = null;
        FileInputStream fis = null;
        synchronized (FILENAME) {
            try {
                if (_cfgPath == null) {
                    fis = (ctx.openFileInput(FILENAME));
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                    String sdCardPath = reader.readLine();
                    if (sdCardPath != null && sdCardPath.length() > 0) {
                        _cfgPath = new File(sdCardPath);
                    }
                }
                if (_cfgPath != null && _cfgPath.exists() && _cfgPath.canWrite()) {
                    returnValue = _cfgPath;
                }
            } catch (Throwable e) {
                Logger.Error.Write("", e.getMessage());
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * Updates the in-memory root and clears _cacheFolder before writing, so this process uses the
     * new path even if saving fails. MODE_PRIVATE replaces the old contents; the path has no
     * newline, which readLine still returns whole.
     */
    public static void setExternalStorageConfiguredDirectory(Context ctx,
                                                             String sdCardPath) {
        synchronized (FILENAME) {
            _cfgPath = new File(sdCardPath);
            _cacheFolder = null;
            FileOutputStream fos = null;
            try {
                fos = ctx.openFileOutput(FILENAME, Context.MODE_PRIVATE);
                fos.write(sdCardPath.getBytes());
            } catch (FileNotFoundException e) {
                Logger.Error.Write("", e.getMessage());
            } catch (IOException e) {
                Logger.Error.Write("", e.getMessage());
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    public static void EnsureFolders(Context ctx) throws StorageNotAvailableException, IOException {

        List<StoragePathInfo> locations = GetStorageLocations(ctx);

        if (locations.size() == 0)
            throw new StorageNotAvailableException("No available storage found.");

        // Null covers first run and a saved root that is gone or unwritable; the location with the
        // most AvailableSpace is then chosen, the first winning ties.
        File f = getExternalStorageConfiguredDirectory(ctx);
        if (f == null) {
            // 1. Search for the bigest SD Card
            long currentBiggest = -1;
            StoragePathInfo biggestInfo = null;
            for (StoragePathInfo info : locations) {
                if (info.AvailableSpace > currentBiggest) {
                    currentBiggest = info.AvailableSpace;
                    biggestInfo = info;
                }
            }

            // 2. We need more than MIN_SPACE_BYTES:
            if (currentBiggest < MIN_SPACE_BYTES) {
                // Example: 80,000,000 bytes free of 32,000,000,000 reports 80 MB left out of 32000
                // MB, against 100 MB required.
                MyApp.disableCache();
                // We provide a specific error message if possible:
                if (biggestInfo != null) {
                    throw new IOException(String.format(
                            "Not enough space on SD Card (%s)." + StringUtil.CRLF2 +
                                    "At least %d MB is required to support caching and internal database." + StringUtil.CRLF2 +
                                    "You have only %d MB left out of %d MB." + StringUtil.CRLF2 +
                                    "Caching will be disabled.",

                            biggestInfo.Path,
                            MIN_SPACE_BYTES / 1000000,
                            biggestInfo.AvailableSpace / 1000000,
                            biggestInfo.TotalSpace / 1000000
                    ));
                }
                // Reached only when no location reports AvailableSpace above -1.
                throw new IOException("No SD Card found to cache songs.");
            }
            // 3. We got the bigest SD Card:
            // We save it as the current Cache path:
            setExternalStorageConfiguredDirectory(ctx, biggestInfo.Path);
        }

        // 4. We make sure the cache SD Card is still available:
        f = Storage.getExternalStorageConfiguredDirectory(ctx);
        // Re-reads the root so a freshly saved path is also checked for existence and write
        // access.
        if (f == null)
            throw new StorageNotAvailableException("No available storage found.");

        // 5. We make sure our cache folder exists:
        Logger.I.Write("EnsureFolders", String.format("Cache located: %s", f));
        // MusicFolder may return null or a cached folder, so all three conditions are checked.
        f = Storage.MusicFolder(ctx);
        if (f == null || !f.exists() || !f.canWrite())
            throw new StorageNotAvailableException("Cache folder is not available");
        // 6. Everything is fine:
        Logger.I.Write("EnsureFolders", String.format("Storing music on: %s", f.getPath()));
    }

    /**
     * Free bytes on the configured root, or 0 when no usable root exists.
     */
    public static long getAvailBytes() throws StorageNotAvailableException {
        File f = Storage.getExternalStorageConfiguredDirectory(MyApp.GetApplicationContext());
        long returnValue = 0;
        if (f != null) {
            StatFsCompat stats = new StatFsCompat(f.getPath());
            long blockSize = stats.getBlockSizeLong();
            long availableSpace = stats.getAvailableBlocksLong() * blockSize;
            returnValue = availableSpace;
        }
        return returnValue;
    }

    /**
     * Total block count times block size; 0 when no usable root exists.
     */
    public static long getTotalBytes() throws StorageNotAvailableException {
        File f = Storage.getExternalStorageConfiguredDirectory(MyApp.GetApplicationContext());
        long returnValue = 0;
        if (f != null) {
            StatFsCompat stats = new StatFsCompat(f.getPath());
            long blockSize = stats.getBlockSizeLong();
            long availableSpace = stats.getBlockCountLong() * blockSize;
            returnValue = availableSpace;
        }
        return returnValue;
    }

    /**
     * Given a file path, try to return a File pointing to its real location
     *
     * @throws NullPointerException when parameter path is null
     */
    public static File resolveFilePath(String path) {
        // An empty string is rejected with the same NullPointerException as null.
        if (TextUtils.isEmpty(path))
            throw new NullPointerException("Parameter path is null");

        File f = new File(path);
        // check if path exist, if so return immediately:
        if (f.exists())
            return f;

        // search for local storage:
        int androidDataIndex = path.indexOf("/Android/data");
        // Paths without /Android/data are returned as given. Otherwise the tail from /Android/data
        // is grafted onto each root, e.g. /mnt/a/Android/data/x.mp3 with root /mnt/b becomes
        // /mnt/b/Android/data/x.mp3.
        if (androidDataIndex < 0)
            return f;
        String androidDataPath = path.substring(androidDataIndex);
        // The first existing candidate wins, in roots order; if none exists, the original File is
        // returned.
        for (String root : StorageOptions.Current().roots) {
            String localFilePath = root + androidDataPath;
            File newFile = new File(localFilePath);
            Logger.Error.Write("resolveFilePath", "Resolving local file: " + localFilePath);
            if (newFile.exists())
                return newFile;
        }

        return f;
    }
}
