package integrity;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Passes only when the app came from the Play Store, is not debuggable and no su binary is found.
 * The first answer is stored in the shared reference and reused by every checker.
 */
@Deprecated
public final class RuntimeChecker implements Checker {
	private static final String STORE = "com.android.vending";
	private final Context context;
	private final Runtime runtime;
	private final InstallerInfo installerInfo;
	private final AtomicReference result;

	public RuntimeChecker(final Context context, final Runtime runtime, final InstallerInfo installerInfo, final AtomicReference result) {
		this.context = context;
		this.runtime = runtime;
		this.installerInfo = installerInfo;
		this.result = result;
	}

	@Override
	public boolean check() {
		Object cached = result.get();
		if (cached instanceof Boolean) {
			return ((Boolean) cached).booleanValue();
		}
		boolean passed = STORE.equals(installerInfo.getInstallerPackageName())
				&& (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0
				&& !hasSu();
		result.compareAndSet(null, Boolean.valueOf(passed));
		return passed;
	}

	/**
	 * True when "which su" finds the binary on the path.
	 */
	private boolean hasSu() {
		try {
			Process process = runtime.exec(new String[] {"which", "su"});
			try {
				return process.waitFor() == 0;
			} finally {
				process.destroy();
			}
		} catch (Exception e) {
			return false;
		}
	}
}
