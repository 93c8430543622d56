/*
 * Shows the profile tab as a Tangram page built from the "mine.json" asset, using header, stats
 * and operation cells. initViews only binds the list, registers the cells and starts the engine.
 * The asset is loaded on each onResume and on each NotifyTag event received between onCreateView
 * and onDestroyView.
 */
package club.cynotor.app.ui.main;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import club.cynotor.app.R;
import club.cynotor.app.core.runtime.event.NotifyTag;
import club.cynotor.app.core.ui.tangram.TangramPageLoader;
import club.cynotor.app.ui.main.mine.MineHeaderView;
import club.cynotor.app.ui.main.mine.MineOperateView;
import club.cynotor.app.ui.main.mine.MineStatsView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MineFragment extends BaseTabFragment  {

    private TangramPageLoader adapter = new TangramPageLoader();

    protected void initViews(View view) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.mine_view);
        adapter.bindRecyclerView(recyclerView);
        adapter.registerCell(MineHeaderView.sItemType, MineHeaderView.class);
        adapter.registerCell(MineStatsView.sItemType, MineStatsView.class);
        adapter.registerCell(MineOperateView.sItemType, MineOperateView.class);
        adapter.initEngine();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vg_tab_mine, container, false);
        initViews(view);
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onMessageEvent(NotifyTag notifyTag) {
        // Any NotifyTag event rebuilds the whole page from the asset, whatever the tag holds.
        adapter.loadAssetData("mine.json");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here puts the first content on screen after onCreateView and refreshes the
        // page on every return to the tab.
        adapter.loadAssetData("mine.json");
    }

}
