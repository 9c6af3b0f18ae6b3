/*
 * Exposes an AppCompatActivity as a FragmentContainer, a ViewModelStoreOwner and a LifecycleOwner
 * by forwarding each of those calls to that activity, so anything hosted here shares the
 * activity's ViewModelStore and Lifecycle.
 */
package unnamed;

import android.os.Handler;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentContainer;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

public final class ActivityViewHost extends FragmentContainer implements ViewModelStoreOwner, LifecycleOwner, ActivityStateHost {
    public final AppCompatActivity activity;
    public final ActivityStateHolder stateHolder;
    public final AppCompatActivity context;
    public final AppCompatActivity lifecycleOwner;
    public final Handler mainHandler;

    public ActivityViewHost(AppCompatActivity activity) {
        this.activity = activity;
        // The no-argument Handler binds to the Looper of the thread that constructs it, so this
        // constructor must run on a thread that has one, normally the main thread.
        Handler handler = new Handler();
        this.stateHolder = new ActivityStateHolder();
        this.context = activity;
        this.lifecycleOwner = activity;
        this.mainHandler = handler;
    }

    @Override
    public final void a() {}

    @Override
    public final ViewModelStore getViewModelStore() {
        return this.activity.getViewModelStore();
    }

    @Override
    public final Lifecycle getLifecycle() {
        return this.activity.getLifecycle();
    }

    @Override
    public final View onFindViewById(int id) {
        return this.activity.findViewById(id);
    }

    @Override
    public final boolean onHasView() {
        Window window = this.activity.getWindow();
        // peekDecorView returns null until the decor view exists and, unlike getDecorView, never
        // creates it, so this only reports whether the window's views are already in place.
        return window != null && window.peekDecorView() != null;
    }
}
