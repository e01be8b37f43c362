/*
 * A LiveData that delivers each setValue at most once. setValue raises a shared pending flag, and
 * every observer is wrapped so that it runs only if it can atomically clear that flag.
 */
package com.syrira.syriraSDK.loyalty.viewmodel;

import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SingleLiveEvent<T> extends MutableLiveData<T> {

    private final AtomicBoolean pending = new AtomicBoolean(false);

    @MainThread
    @Override
    public final void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
        // With several observers the first wrapper to run clears the flag and the others skip the
        // value; the warning does not stop registration.
        if (hasActiveObservers()) {
            Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }
        // Deliver a value only once after each setValue call
        super.observe(owner, value -> {
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(value);
            }
        });
    }

    @MainThread
    @Override
    public final void setValue(@Nullable T t) {
        // The flag is raised before super.setValue dispatches, so the wrappers find it set; a
        // value set with no active observer stays pending for the next one to become active.
        pending.set(true);
        super.setValue(t);
    }
}
