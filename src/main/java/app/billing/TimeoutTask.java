/*
 * Runnable that, when it runs while its Future is neither done nor cancelled, cancels it with
 * interruption and then runs the optional timeout action. A future that has already finished is
 * left untouched, and the action is skipped.
 */
package app.billing;

import com.google.android.gms.internal.play_billing.zzb;

import java.util.concurrent.Future;

public final class TimeoutTask implements Runnable {
    public final Future future;
    public final Runnable timeoutAction;

    @Override
    public final void run() {
        Future future = this.future;
        Runnable runnable = this.timeoutAction;
        if (!future.isDone() && !future.isCancelled()) {
            future.cancel(true);
            zzb.k("BillingClient", "Async task is taking too long, cancel it!");
            // A null timeout action is allowed; only the cancel happens then.
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    public TimeoutTask(Future future, Runnable runnable) {
        this.future = future;
        this.timeoutAction = runnable;
    }
}
