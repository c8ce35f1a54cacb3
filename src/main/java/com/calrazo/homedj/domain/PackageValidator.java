package com.calrazo.homedj.domain;

import android.content.Context;
import android.os.Process;

/**
 * Decides which apps may browse the media library: this app itself and the system.
 */
public class PackageValidator
{
	private final String _packageName;

	public PackageValidator(Context context)
	{
		_packageName = context.getPackageName();
	}

	public boolean isCallerAllowed(Context context, String callingPackage, int callingUid)
	{
		if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID)
			return true;

		return _packageName.equals(callingPackage);
	}
}
