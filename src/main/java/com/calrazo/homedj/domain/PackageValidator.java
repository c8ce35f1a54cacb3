/*
 * Admits a caller by uid first, then by package name against a fixed client list and this app's
 * own name; a null package name fails every name check.
 */
package com.calrazo.homedj.domain;

import android.content.Context;
import android.os.Process;

/**
 * Decides which apps may browse the media library: this app itself, the system, and the car and
 * voice-search clients that onGetRoot serves (Android Auto and the Google app).
 */
public class PackageValidator
{
	private static final String[] CLIENTS = { "com.google.android.projection.gearhead", "com.google.android.googlequicksearchbox" };

	private final String _packageName;

	public PackageValidator(Context context)
	{
		_packageName = context.getPackageName();
	}

	public boolean isCallerAllowed(Context context, String callingPackage, int callingUid)
	{
		// The own-process and system uids pass whatever package name is reported with them.
		if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID)
			return true;

		for (String client : CLIENTS)
			if (client.equals(callingPackage))
				return true;

		// A caller reporting this app's package name passes even from another uid.
		return _packageName.equals(callingPackage);
	}
}
