/*
 * Base list activity that finishes at once when canShowList returns false. Otherwise it installs a
 * VgRefreshAbleRecyclerView and passes it the data source, which by default is the activity
 * itself.
 */
package club.cynotor.app.core.ui.base;

import android.os.Bundle;

import club.cynotor.app.core.ui.widget.recyclerview.VgRefreshAbleRecyclerView;

public abstract class RefreshListActivity<T> extends ToolbarActivity implements VgRefreshAbleRecyclerView.DataSource2<T> {

    private VgRefreshAbleRecyclerView recyclerView;

    protected boolean canShowList() {
        return true;
    }

    protected VgRefreshAbleRecyclerView createRecyclerView() {
        return null;
    }

    protected boolean usesCustomRecyclerView() {
        return false;
    }

    protected VgRefreshAbleRecyclerView.DataSource2<T> getDataSource(){
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!canShowList()) {
            finish();
        } else {
            // When usesCustomRecyclerView returns true, createRecyclerView must return a non-null
            // view that the subclass places in its own layout, because the default null would fail
            // at setDataSource.
            if (usesCustomRecyclerView()) {
                recyclerView = createRecyclerView();
            } else {
                recyclerView = new VgRefreshAbleRecyclerView(this);
                setContentView(recyclerView);
            }
            recyclerView.setDataSource(getDataSource());
        }
    }
}
