/*
 * Builds a single shared list of writable storage folders with display labels. The constructor
 * runs readVoldFile, testAndCleanList and setProperties in that order: the first collects
 * candidate folders into sVold and roots, the second keeps only writable directories, the third
 * copies the survivors into parallel paths and labels arrays and clears sVold. getDrives then
 * reads those arrays to report total and free bytes per folder.
 */
package com.calrazo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@SuppressLint("NewApi")
public class StorageOptions {

	/**
	 * Suffix appended to every candidate path in testAndCleanList before its access check.
	 */
	private String PrivatePath = "";

	/**
	 * Static, set in setProperties to the smaller of the labels and paths lengths.
	 */
	public static int count = 0;

	private Context sContext;
	private static StorageOptions _self;
	private String[] labels;
	private String[] paths;

	/**
	 * Working list: filled by readVoldFile, trimmed by testAndCleanList, emptied by setProperties
	 * after being copied into paths.
	 */
	private ArrayList<String> sVold = new ArrayList<String>();

	/**
	 * Keeps every candidate readVoldFile found, including folders testAndCleanList later drops
	 * from sVold.
	 */
	public ArrayList<String> roots = new ArrayList<String>();

	public List<String> Log = new ArrayList<String>();

	/**
	 * Singleton
	 */
	private StorageOptions(Context ctx) {
		// The application context is kept rather than ctx, so the shared instance does not hold
		// the caller's activity.
		sContext = ctx.getApplicationContext();
		readVoldFile();
		testAndCleanList();
		setProperties();
	}

	/**
	 * The first call's context decides the result; later calls return the same instance whatever
	 * they pass, and Current returns null before the first.
	 */
	public static StorageOptions getInstance(Context ctx) {
		if (_self == null) {
			_self = new StorageOptions(ctx);
		}
		return _self;
	}

	public static StorageOptions Current() {
		return _self;
	}

	private void addLog(String msg) {
		this.Log.add(msg);
	}

	public String[] getPaths() {
		return paths;
	}

	/**
	 * Pairs paths[i] with labels[i] by index. Only writable folders whose label is not already
	 * listed are added (duplicates are judged by label, not path). If reading stats throws, an
	 * entry with -1 sizes is added instead, skipping both checks.
	 */
	public List<StoragePathInfo> getDrives() {

		List<StoragePathInfo> items = new ArrayList<StoragePathInfo>();

		if (paths != null) {
			for (int i = 0; i < paths.length; i++) {
				File mntFile = new File(paths[i]);
				try {
					StatFsCompat stats = new StatFsCompat(mntFile.getPath());

					// Sizes are block counts times block size, e.g. 1,000 free blocks of 4,096
					// bytes give 4,096,000 available bytes; long math avoids int overflow on large
					// volumes.
					long blockSize = stats.getBlockSizeLong();
					long avail = stats.getAvailableBlocksLong() * blockSize;
					long total = stats.getBlockCountLong() * blockSize;

					if (mntFile.canWrite()) {
						StoragePathInfo info = new StoragePathInfo();
						info.Path = mntFile.getPath();
						info.TotalSpace = total;
						info.AvailableSpace = avail;
						info.Name = labels[i];
						if (!isDup(info, items)) {
							items.add(info);
						}
					}

					if (Logger.I.IsEnabled)
						Logger.I.Write("", String.format("Path: %s, Total:%d, Avail: %d", mntFile.getPath(), total, avail));

				} catch (Exception e) {
					e.printStackTrace();
					StoragePathInfo info = new StoragePathInfo();
					info.Path = mntFile.getPath();
					info.TotalSpace = -1;
					info.AvailableSpace = -1;
					info.Name = labels[i];
					items.add(info);
				}

			}
		}
		return items;
	}

	private static boolean isDup(StoragePathInfo info, List<StoragePathInfo> items) {
		boolean found = false;
		for (StoragePathInfo item : items) {
			if (item.Name.equals(info.Name)) {
				found = true;
				break;
			}
		}

		return found;

	}

	//Function to read the mounted drives
	private void readVoldFile() {
		/*
		 * Scan the /system/etc/vold.fstab file and look for lines like this:
		 * dev_mount sdcard /mnt/sdcard 1 /devices/platform/s3c-sdhci.0/mmc_host/mmc0 When one is found, split it into
		 * its elements and then pull out the path to the that mount point and add it to the arraylist
		 * 
		 * some devices are missing the vold file entirely so we add a path here to make sure the list always includes
		 * the path to the first sdcard, whether real or emulated.
		 */

		File[] dirs = ContextCompat.getExternalFilesDirs(sContext, null);
		// getExternalFilesDirs gives one app-specific folder per storage volume; null entries, for
		// volumes not available now, are logged and skipped.
		for (File item : dirs) {
			try {
				if (item != null && item.getPath() != null) {
					String itemPath = item.getPath();
					String msg = String.format("Adding to sVold (kk): '%s'", itemPath);
					Logger.Error.Write(this, "", msg);
					addLog(msg);
					sVold.add(itemPath);
					roots.add(itemPath);

				} else {
					String msg = String.format("(kk) Item is null? %b, getPath is null? %b", item == null, item != null && item.getPath() == null);
					addLog(msg);
				}

			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}

		// Fallback when no volume folder was found: a fixed subfolder under getExternalFilesDir on
		// API level 8 and up, or under the public external storage directory below it. Any path
		// added here makes sVold non-empty, so the fstab scan below is skipped.
		if (sVold.size() == 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				if (sContext.getExternalFilesDir(null) != null) {
					String rootPath = sContext.getExternalFilesDir(null).getPath();

					if (rootPath != null) {
						rootPath += "/Muzecast";
					}

					if (!sVold.contains(rootPath)) {
						String logMsg = String.format("Adding to sVold: '%s'", rootPath);
						Logger.Error.Write(this, "", logMsg);
						addLog(logMsg);
						sVold.add(rootPath);
						roots.add(rootPath);
					} else {
						String logMsg = String.format("Already added to sVold: '%s'", rootPath);
						Logger.V.Write(this, "", logMsg);
						addLog(logMsg);
					}

				}

			} else {
				if (Environment.getExternalStorageDirectory() != null) {
					String rootPath = Environment.getExternalStorageDirectory().getPath();

					if (rootPath != null) {
						rootPath += "/Muzecast";
					}

					if (!sVold.contains(rootPath)) {
						String logMsg = String.format("Adding to sVold (fro): '%s'", rootPath);
						Logger.Error.Write(this, "", logMsg);
						addLog(logMsg);
						sVold.add(rootPath);
						roots.add(rootPath);
					} else {
						String logMsg = String.format("Already added to sVold (fro): '%s'", rootPath);
						Logger.V.Write(this, "", logMsg);
						addLog(logMsg);
					}

				}
			}
		}

		Scanner scanner = null;

		if (sVold.size() == 0) {
			try {

				scanner = new Scanner(new File("/system/etc/vold.fstab"));

				while (scanner.hasNext()) {
					String line = scanner.nextLine();
					if (line.startsWith("dev_mount")) {
						// The third space-separated field of a dev_mount line is taken as the
						// mount point, then the fixed subfolder is appended.
						String[] lineElements = line.split(" ");
						String element = lineElements[2];
						element += "/Muzecast";

						String logMsg = String.format("Found to sVold (fstab): '%s'", element);
						Logger.V.Write(this, "", logMsg);
						addLog(logMsg);

						// This cut runs after the subfolder is appended, so a mount point
						// containing ':' loses everything from the colon on, subfolder included.
						if (element.contains(":")) {
							element = element.substring(0, element.indexOf(":"));
						}

						if (element.contains("usb")) {
							continue;
						}

						// don't add the default vold path
						// it's already in the list.
						if (!sVold.contains(element)) {
							logMsg = String.format("Adding to sVold (fstab): '%s'", element);
							Logger.Error.Write(this, "", logMsg);
							addLog(logMsg);
							sVold.add(element);
							roots.add(element);
						} else {
							String msg = String.format("Already added to sVold (fstab): '%s'", element);
							Logger.V.Write(this, "", msg);
							addLog(msg);
						}
					}
				}
			} catch (Throwable t) {
				;
			} finally {
				if (scanner != null) {
					scanner.close();
				}
			}
		}
	}

	// tests each list item for write access and removes the inaccessible ones
	private void testAndCleanList() {
		for (int i = 0; i < sVold.size(); i++) {
			String voldPath = sVold.get(i);
			voldPath += PrivatePath;

			Logger.Error.Write(this, "", "Checking access to: " + voldPath);
			addLog("Checking access to: " + voldPath);

			File f = new File(voldPath);
			// A missing or read-only folder gets one mkdirs attempt; the result is re-checked
			// below because mkdirs also returns false when the folder already exists.
			if (!f.exists() || !f.canWrite()) {
				Logger.V.Write(this, "", "Trying to create folder structure" + voldPath);
				addLog("Trying to create folder structure: " + voldPath);
				if (!f.mkdirs()) {
					Logger.Error.Write(this, "", "Failed to create folder structure" + voldPath);
					addLog("ERROR: Failed to create folder structure" + voldPath);
				}
			}

			if (f.exists() && f.isDirectory() && f.canWrite()) {
				String msg = String.format("SUCCESS: Path '%s' is added", voldPath);
				Logger.I.Write(this, "", msg);
				addLog(msg);
				sVold.set(i, voldPath);
			} else {

				String msg = String.format("Exists? %b, IsDir? %b, CanWrite? %b. Removing path: %s ", f.exists(), f.isDirectory(), f.canWrite(), f.getPath());
				addLog("ERROR: " + msg);
				Logger.Error.Write(this, "", msg);
				// The index steps back after removal so the element that slides into slot i is
				// checked next instead of skipped.
				sVold.remove(i--);
			}
		}
	}

	// setProperties sets the labels and paths arrays
	private void  setProperties(){
		// Entry 0 is named from the primary external storage state; the rest get the external
		// label numbered on from it, so labels match sVold by index.
		ArrayList<String> labelList = new ArrayList<String>();
		int labelOffset = 0;
		if(sVold.size() > 0) {
			// Below API level 9 the first entry is internal; at 9 and 10 it is external when
			// primary storage is removable; from 11 it must also not be emulated.
			if(Build.VERSION.SDK_INT < 9){
				labelList.add(sContext.getString(R.string.text_internal_storage));
			} else if(Build.VERSION.SDK_INT < 11){
				if(Environment.isExternalStorageRemovable()){
					labelList.add(sContext.getString(R.string.text_external_storage) + " 1");
					labelOffset = 1;
				} else {
					labelList.add(sContext.getString(R.string.text_internal_storage));
				}
			} else {
				if(Environment.isExternalStorageRemovable() && !Environment.isExternalStorageEmulated()){
					labelList.add(sContext.getString(R.string.text_external_storage) + " 1");
					labelOffset = 1;
				} else {
					labelList.add(sContext.getString(R.string.text_internal_storage));
				}
			}

			// Example with three paths: an internal first entry gives internal, external 1,
			// external 2; with labelOffset 1 they become external 1, 2 and 3.
			if(sVold.size() > 1){
				for(int i = 1 ; i < sVold.size(); i++){
					labelList.add(sContext.getString(R.string.text_external_storage) + " " + (i + labelOffset));
				}
			}
		}

		labels = new String[labelList.size()];
		labelList.toArray(labels);

		paths = new String[sVold.size()];
		sVold.toArray(paths);

		// Both arrays have sVold's length here, so count equals the number of kept folders.
		count = Math.min(labels.length, paths.length);

		//save some memory
		sVold.clear();
	}
}
