/*
 * Saved view state that carries, besides its superclass state, a map from string keys to Bundles.
 * Writing stores the superclass data first, then the entry count, a key array and a typed Bundle
 * array in map order. The private parcel constructor reads these back in the same order and
 * rebuilds the map pair by pair. CREATOR hands that constructor to the Parcelable machinery, with
 * or without a class loader.
 */
package ui.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import ui.savedstate.SavedStateBase;
import util.collection.ArrayMap;

public class ExtendableSavedState extends SavedStateBase {
    public final ArrayMap<String, Bundle> states;

    @Override
    public String toString() {
        return "ExtendableSavedState{"
                + Integer.toHexString(System.identityHashCode(this))
                + " states=" + states + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // The count is written first so the reader can size its arrays before reading the keys and
        // bundles.
        int size = this.states.size();
        dest.writeInt(size);
        String[] keys = new String[size];
        Bundle[] states = new Bundle[size];

        for (int i = 0; i < size; i++) {
            // Keys and bundles are copied by the same index, so position i in both arrays forms
            // one map entry.
            keys[i] = this.states.keyAt(i);
            states[i] = this.states.valueAt(i);
        }
        dest.writeStringArray(keys);
        // Writing with flags 0 adds no extra parcelable flags to the bundles.
        dest.writeTypedArray(states, 0);
    }

    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        states = new ArrayMap<>();
    }

    public static final Creator<ExtendableSavedState> CREATOR =
            new ClassLoaderCreator<ExtendableSavedState>() {
                @Override
                public ExtendableSavedState createFromParcel(Parcel in) {
                    // Without a loader, null is passed on to the superclass constructor.
                    return new ExtendableSavedState(in, null);
                }

                @Override
                public ExtendableSavedState createFromParcel(Parcel in, ClassLoader loader) {
                    return new ExtendableSavedState(in, loader);
                }

                @Override
                public ExtendableSavedState[] newArray(int size) {
                    return new ExtendableSavedState[size];
                }
            };

    private ExtendableSavedState(Parcel in, ClassLoader loader) {
        super(in, loader);

        // Reads must mirror writeToParcel exactly: superclass data, count, keys, then bundles. Any
        // change to one side must be made on the other.
        int size = in.readInt();
        String[] keys = new String[size];
        in.readStringArray(keys);
        Bundle[] states = new Bundle[size];
        in.readTypedArray(states, Bundle.CREATOR);

        // The map is sized to the count. Since the keys were written from a map, each one appears
        // only once.
        this.states = new ArrayMap<>(size);
        for (int i = 0; i < size; i++) {
            this.states.put(keys[i], states[i]);
        }
    }
}
