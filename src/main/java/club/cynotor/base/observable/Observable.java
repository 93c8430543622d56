/*
 * Base for list-shaped data that pushes change notifications to registered observers. Subclasses
 * expose their items through getItems and call the protected notify methods after mutating them.
 * Plain Observers receive only onChanged and onItemChanged; ObservableListeners also receive the
 * range, insert, move and remove callbacks. For those four events, plain Observers get a full
 * onChanged instead. Callbacks must not add or remove observers during delivery, because iterating
 * the HashSet while it changes fails fast.
 */
package club.cynotor.base.observable;

import java.util.HashSet;
import java.util.List;

/**
 * 可被观察的数据列表.
 * <ul>
 * <li>注册一个Observer在Observable后,可以通过Observer的回调感知数据的变化.</li>
 * <li>Observable中通过getItems以列表的形式提供一组Item.</li>
 * </ul>
 *
 * @see Observer
 */
public abstract class Observable<T> {
    /**
     * The set ignores duplicate registrations, so the same observer is notified once per event, in
     * no fixed order.
     */
    private final HashSet<Observer> observers = new HashSet<>();

    public interface Observer {
        void onChanged(Observable observable);

        void onItemChanged(Observable observable, int position);
    }

    public interface ObservableListener extends Observer {
        void onRangeChanged(Observable observable, int positionStart, int itemCount);

        void onInserted(Observable observable, int position);

        void onMoved(Observable observable, int position);

        void onRemoved(Observable observable, int position);
    }

    /**
     * 刷新指定位置数据
     *
     * @param position 位置
     */
    protected final void notifyChange(int position) {
        // Every observer, plain or listener, gets the per-item callback here.
        for (Observer observer : observers) observer.onItemChanged(this, position);
    }

    /**
     * 刷新指定范围数据
     *
     * @param positionStart 首位
     * @param itemCount     数量
     */
    protected final void notifyRangeChanged(int positionStart, int itemCount) {
        // Example: notifyRangeChanged(2, 3) sends a listener onRangeChanged(this, 2, 3) and sends
        // a plain Observer onChanged(this).
        for (Observer observer : observers) {
            if (observer instanceof ObservableListener) {
                ((ObservableListener) observer).onRangeChanged(this, positionStart, itemCount);
            } else observer.onChanged(this);
        }
    }

    /**
     * 添加Observer. 添加后, 可以通过回调监听当前绑定的Observable对象的变化.
     *
     * @param observer Observer
     * @see Observer
     */
    public void addObserver(Observer observer) {
        observers.add(observer);
    }

    /**
     * 刷新插入数据
     *
     * @param position 位置
     */
    protected final void notifyInserted(int position) {
        for (Observer observer : observers) {
            if (observer instanceof ObservableListener) {
                ((ObservableListener) observer).onInserted(this, position);
            } else observer.onChanged(this);
        }
    }

    public abstract List<T> getItems();

    /**
     * Removing an observer that was never added does nothing.
     */
    public void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    /**
     * 刷新移除数据
     *
     * @param position 位置
     */
    protected final void notifyRemoved(int position) {
        for (Observer observer : observers) {
            if (observer instanceof ObservableListener) {
                ((ObservableListener) observer).onRemoved(this, position);
            } else observer.onChanged(this);
        }
    }

    /**
     * 刷新移动数据
     *
     * @param position 位置
     */
    protected final void notifyMoved(int position) {
        // Only one position is passed, so a listener is not told the move's destination.
        for (Observer observer : observers) {
            if (observer instanceof ObservableListener) {
                ((ObservableListener) observer).onMoved(this, position);
            } else observer.onChanged(this);
        }
    }

    /**
     * 强制刷新所有数据
     */
    protected final void notifyReset() {
        // Every observer, including listeners, gets only onChanged, with no position data.
        for (Observer observer : observers) observer.onChanged(this);
    }


}
