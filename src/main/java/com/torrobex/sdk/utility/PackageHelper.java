/*
 * Reports whether a package is installed by asking PackageManager for its info. A null name gives
 * false, and NameNotFoundException signals absence.
 */
package com.torrobex.sdk.utility;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageHelper {
	public static boolean isPackageInstalled(Context context, String packageName)
	{
		if (packageName == null)
		{
			return false;
		}
		PackageManager packMgr = context.getPackageManager();
		boolean install = true;
		
		try
		{
			packMgr.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		}
		catch (PackageManager.NameNotFoundException ne)
		{
			install = false;
		}
		
		return install;
	}
}
