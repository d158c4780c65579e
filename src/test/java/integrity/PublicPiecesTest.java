/*
 * Exercises four standalone pieces against the Robolectric Application: an integrity checker, a
 * saved state that must round-trip through a Parcel, a remote-flags provider, and a broadcast
 * dispatcher whose receiving is switched by setEnabled. Each test builds its piece directly and
 * needs no game running.
 */
package integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.AbsSavedState;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.receiver.BroadcastDispatcher;
import app.util.BroadcastHost;
import config.flags.RemoteFlags;
import config.flags.RemoteFlagsProvider;
import ui.state.ExtendableSavedState;

/** The first commit's public pieces that nothing in the game calls yet. */
@RunWith(RobolectricTestRunner.class)
public class PublicPiecesTest {

	@Test
	public void theIntegrityCheckRefusesAnAppNotFromTheStoreAndReusesTheSharedAnswer() {
		Application app = RuntimeEnvironment.getApplication();
		// The checker built by the factory answers false for the Robolectric app.
		assertFalse(CheckerFactory.create(app).check());
		InstallerInfo installer = new InstallerInfo(app, app.getPackageManager());
		// Same installer info, but a shared reference already holding TRUE makes check answer
		// true, so the stored answer is used.
		assertTrue(new RuntimeChecker(app, Runtime.getRuntime(), installer, new AtomicReference<Object>(Boolean.TRUE)).check());
	}

	@Test
	public void savedStatesComeBackFromAParcel() {
		ExtendableSavedState state = new ExtendableSavedState(AbsSavedState.EMPTY_STATE);
		Bundle bundle = new Bundle();
		bundle.putInt("page", 3);
		state.states.put("help", bundle);
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		// Rewinds the parcel; without this the creator would read from the end of the written
		// data.
		parcel.setDataPosition(0);
		// Cast to ClassLoaderCreator so a class loader is supplied for unparcelling the nested
		// Bundle.
		ExtendableSavedState copy = ((android.os.Parcelable.ClassLoaderCreator<ExtendableSavedState>) ExtendableSavedState.CREATOR)
				.createFromParcel(parcel, getClass().getClassLoader());
		assertEquals(1, copy.states.size());
		assertEquals("help", copy.states.keyAt(0));
		assertEquals(3, copy.states.valueAt(0).getInt("page"));
	}

	@Test
	public void remoteFlagsComeFromOneProviderAndAreOffByDefault() {
		// Repeated create calls must hand back the very same instance.
		assertSame(RemoteFlagsProvider.create(), RemoteFlagsProvider.create());
		assertFalse(((RemoteFlags) RemoteFlagsProvider.create().get()).getFlag("assetOnlyUpdates"));
	}

	@Test
	public void aDispatcherReceivesBroadcastsOnlyWhileEnabled() {
		// An array, because the anonymous receiver cannot reassign a captured local.
		final int[] received = new int[1];
		BroadcastDispatcher dispatcher = new BroadcastDispatcher(new BroadcastHost() {
		}, new IntentFilter("match3warriors.TEST"), RuntimeEnvironment.getApplication()) {
			@Override
			protected void onReceive(Context context, Intent intent) {
				received[0]++;
			}
		};
		dispatcher.setEnabled(true);
		assertTrue(dispatcher.isRegistered());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("match3warriors.TEST"));
		// Broadcast delivery is queued on the main looper, so it must be idled before counting.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received[0]);
		dispatcher.setEnabled(false);
		assertFalse(dispatcher.isRegistered());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("match3warriors.TEST"));
		shadowOf(Looper.getMainLooper()).idle();
		// Still 1: the second broadcast was sent after unregistering and never arrived.
		assertEquals(1, received[0]);
	}
}
