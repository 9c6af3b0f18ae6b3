package unnamed;

import android.os.Handler;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Exposes one AppCompatActivity through the host interfaces. activity, context and lifecycleOwner
 * always hold the same instance.
 */
public final class ActivityViewHost extends ComponentActivityBase implements ViewModelStoreOwner, LifecycleOwner, ActivityStateHost {
    public final AppCompatActivity activity;
    public final ActivityStateHolder stateHolder;
    public final AppCompatActivity context;
    public final AppCompatActivity lifecycleOwner;
    public final Handler mainHandler;

    public ActivityViewHost(AppCompatActivity activity) {
        this.activity = activity;
        Handler handler = new Handler();
        this.stateHolder = new ActivityStateHolder();
        this.context = activity;
        this.lifecycleOwner = activity;
        this.mainHandler = handler;
    }

    @Override
    public final void a() {}

    @Override
    public final ViewModelStore c() {
        return this.activity.c();
    }

    @Override
    public final androidx.lifecycle.a d() {
        return this.activity.u;
    }

    @Override
    public final View e0(int id) {
        return this.activity.findViewById(id);
    }

    /**
     * This is true only once the window exists and its decor view has been created. peekDecorView
     * does not create one.
     */
    @Override
    public final boolean h0() {
        Window window = this.activity.getWindow();
        return window != null && window.peekDecorView() != null;
    }
}
