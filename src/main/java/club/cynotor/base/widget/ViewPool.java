/*
 * Keeps recycled views in per-class stacks so they can be reused instead of inflated again. Pools
 * are created lazily in one static map keyed by the view's exact runtime class. Recycle pushes
 * onto the end and obtain pops from the end.
 */
package club.cynotor.base.widget;

import android.view.View;
import android.view.ViewGroup;

import club.cynotor.base.callback.Listener;

import java.util.HashMap;
import java.util.LinkedList;

public class ViewPool {

    private static HashMap<Class<?>, LinkedList<View>> pools;

    public static View obtain(Class<?> clazz){
        // Returns null when nothing of that exact class has been recycled yet.
        return getPool(clazz).pollLast();
    }

    public static void recycle(View view){
        LinkedList<View> pool = getPool(view.getClass());
        if (view instanceof Listener)
            ((Listener)view).onEvent();
        pool.add(view);
    }

    public static void recycleAll(ViewGroup container){
        int count = container.getChildCount();
        for (int i = 0; i != count; ++i){
            recycle(container.getChildAt(i));
        }
        container.removeAllViews();
    }

    private static LinkedList<View> getPool(Class<?> clazz){
        if (pools == null)
            pools = new HashMap<>();
        LinkedList<View> list = pools.get(clazz);
        if (list == null){
            list = new LinkedList<>();
            pools.put(clazz, list);
        }
        return list;
    }

}
