package integrity;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells which store installed this app, as the package manager reports it.
 */
@Deprecated
public final class InstallerInfo {
	private final Context context;
	private final PackageManager packageManager;

	public InstallerInfo(final Context context, final PackageManager packageManager) {
		this.context = context;
		this.packageManager = packageManager;
	}

	/**
	 * The installer's package name, or null for a side-loaded app or an unknown package.
	 */
	public String getInstallerPackageName() {
		try {
			return packageManager.getInstallerPackageName(context.getPackageName());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
