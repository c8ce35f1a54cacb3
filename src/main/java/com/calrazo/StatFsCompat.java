/*
 * Takes one StatFs snapshot of the path in the constructor; each getter uses the long API on
 * JELLY_BEAN_MR2 (API 18) and later and otherwise widens the int value.
 */
package com.calrazo;

import android.os.Build;
import android.os.StatFs;

/**
 * Block counts of a file system as longs; below API 18 they come from the int getters.
 */
public class StatFsCompat {

	private StatFs _stat;

	public StatFsCompat(String path) {
		_stat = new StatFs(path);
	}

	/**
	 * Multiply by getAvailableBlocksLong() in long arithmetic: 4096-byte blocks times 1,000,000
	 * blocks is 4,096,000,000 bytes, beyond Integer.MAX_VALUE.
	 */
	@SuppressWarnings("deprecation")
	public long getBlockSizeLong() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			return _stat.getBlockSizeLong();
		return _stat.getBlockSize();
	}

	@SuppressWarnings("deprecation")
	public long getAvailableBlocksLong() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			return _stat.getAvailableBlocksLong();
		return _stat.getAvailableBlocks();
	}

	@SuppressWarnings("deprecation")
	public long getBlockCountLong() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			return _stat.getBlockCountLong();
		return _stat.getBlockCount();
	}
}
