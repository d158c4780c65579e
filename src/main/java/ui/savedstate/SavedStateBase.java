package ui.savedstate;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

/**
 * Saved state that carries the superclass state; the framework's AbsSavedState does the work.
 */
public abstract class SavedStateBase extends AbsSavedState {

	protected SavedStateBase(final Parcelable superState) {
		super(superState);
	}

	protected SavedStateBase(final Parcel in, final ClassLoader loader) {
		super(in, loader);
	}
}
