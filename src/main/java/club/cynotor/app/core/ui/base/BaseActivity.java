/*
 * Base activity that keeps a static list of its instances, added in onCreate and removed in
 * onDestroy, so static helpers can finish all of them, finish all but one, or return the newest.
 * Each lifecycle step updates the resumed and started flags and forwards to an optional static
 * ActivityLifecycleListener. The setContentView overrides give the root view the id root_view.
 * onDestroy uses that id to find the root after running the registered Releasables, then detaches
 * background drawables and empties the view tree.
 */
package club.cynotor.app.core.ui.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import club.cynotor.app.core.R;

import club.cynotor.base.callback.Listener;

import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.LinkedList;

public class BaseActivity extends AppCompatActivity {
    public interface ActivityLifecycleListener {
        void onActivityCreated(BaseActivity activity);

        void onActivityDestroyed(BaseActivity activity);

        void onActivityPaused(BaseActivity activity);

        void onActivityResumed(BaseActivity activity);
    }

    public interface Releasable {
        void release();
    }

    private static ActivityLifecycleListener lifecycleListener;

    /**
     * Ordered by onCreate; the last element counts as the top activity.
     */
    private static ArrayList<BaseActivity> activityStack = new ArrayList<BaseActivity>();

    /*****************************************************************************************
     *
     *
     *
     * static Method
     *
     *
     *
     *****************************************************************************************/

    public static void openActivity(Activity activity, Class<?> nextActivity) {
        activity.startActivity(new Intent(activity, nextActivity));
    }

    public static void finishOthers(BaseActivity exceptActivity) {
        // Finishing from a copy keeps the loop independent of the removals that each activity's
        // onDestroy makes from activityStack.
        ArrayList<BaseActivity> copy = (ArrayList<BaseActivity>) activityStack.clone();
        for (Activity tmpActivity : copy) {
            if (exceptActivity != tmpActivity) {
                tmpActivity.finish();
            }
        }
        // The list is rebuilt with only exceptActivity, which is added even if it was not in the
        // list. The later onDestroy removals of the finished activities then find nothing to
        // remove.
        activityStack.clear();
        activityStack.add(exceptActivity);
    }

    /**
     * Walks the tree depth-first: detaches each background drawable's callback, lets views that
     * implement Listener run onEvent, and empties each ViewGroup after its children.
     */
    public static void unbindDrawables(View view) {
        if (view == null) return;

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof Listener) {
            ((Listener) view).onEvent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // A failure in one child's subtree is printed, and the loop moves on to the next
                // child.
                try {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // Some ViewGroups, such as AdapterView, reject removeAllViews with
            // UnsupportedOperationException; that exception is printed and ignored.
            try {
                ((ViewGroup) view).removeAllViews();
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }
    }

    public static void finishAll() {
        ArrayList<BaseActivity> copy = (ArrayList<BaseActivity>) activityStack.clone();
        for (Activity activity : copy) {
            activity.finish();
        }
        activityStack.clear();
    }

    public static BaseActivity getTopActivity() {
        // Returns null when no BaseActivity is in the list, for example before the first onCreate
        // or right after finishAll.
        return activityStack.isEmpty() ? null : activityStack.get(activityStack.size() - 1);
    }

    /*****************************************************************************************
     * <p/>
     * <p/>
     * <p/>
     * Instance Method
     * <p/>
     * <p/>
     * <p/>
     *****************************************************************************************/
    private LinkedList<Releasable> releasables;
    private boolean started = false;
    private boolean resumed = false;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        started = true;
        activityStack.add(this);
        if (lifecycleListener != null) {
            lifecycleListener.onActivityCreated(this);
        }
        // Each BaseActivity reports an app start to the Umeng push agent when it is created.
        PushAgent.getInstance(this).onAppStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (lifecycleListener != null) {
            lifecycleListener.onActivityDestroyed(this);
        }
        // The removal comes after the listener call, so onActivityDestroyed still sees this
        // activity in the list.
        activityStack.remove(this);
        if (releasables != null) {
            for (Releasable r : releasables) {
                r.release();
            }
            releasables.clear();
            releasables = null;
        }
        // The root is found only if the layout was set through one of the setContentView overrides
        // below. Otherwise the lookup can give null, which unbindDrawables accepts.
        unbindDrawables(this.findViewById(R.id.root_view));
        if (this instanceof Listener) {
            ((Listener) this).onEvent();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        if (lifecycleListener != null) {
            lifecycleListener.onActivityPaused(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (lifecycleListener != null) {
            lifecycleListener.onActivityResumed(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }

    @Override
    public void setContentView(int layoutResID) {
        LayoutInflater inflate = LayoutInflater.from(this);
        // Inflating with a null parent means the root's own layout params from XML are not
        // applied.
        View view = inflate.inflate(layoutResID, null);
        view.setId(R.id.root_view);
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view) {
        if (view != null) {
            view.setId(R.id.root_view);
        }
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (view != null) {
            view.setId(R.id.root_view);
        }
        super.setContentView(view, params);
    }

    protected boolean isActivityResumed() {
        return resumed;
    }

    protected int getStackSize() {
        return activityStack.size();
    }
}
