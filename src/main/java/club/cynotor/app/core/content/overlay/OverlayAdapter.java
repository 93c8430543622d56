/*
 * Abstract source of overlay views: subclasses supply a count and build a view per position, and
 * addItemView attaches each view to a parent ViewGroup. Observers register through a
 * DataSetObservable.
 */
package club.cynotor.app.core.content.overlay;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract class OverlayAdapter
{
	private DataSetObservable observable;

	public OverlayAdapter()
	{
		this.observable = new DataSetObservable();
	}

	public OverlayView addItemView(ViewGroup parent, int position)
	{
		long itemId = getItemId(position);
		OverlayView overlayView = createView(position);
		// The cast requires createView to return an android View; any other OverlayView fails here
		// with a ClassCastException.
		parent.addView((View) overlayView);
		return overlayView;
	}

	public abstract OverlayView createView(int position);

	public void destroyItem(ViewGroup parent, int position, OverlayView overlayView)
	{
	}

	public abstract int getCount();

	public int getItemId(int position)
	{
		return position;
	}

	public void registerObserver(DataSetObserver observer)
	{
		this.observable.registerObserver(observer);
	}

	public void unregisterObserver(DataSetObserver observer)
	{
		this.observable.unregisterObserver(observer);
	}
}
