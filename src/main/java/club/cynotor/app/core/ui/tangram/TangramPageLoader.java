/*
 * Wraps a Tangram engine bound to a RecyclerView and feeds it JSON card data from bundled assets
 * or async page loads. bindRecyclerView must run first, since it creates the builder that
 * registerCell, addCardLoadSupport and initEngine use. The engine is built once from that builder,
 * by whichever of addCardLoadSupport or initEngine runs first, and reused after. Once initEngine
 * binds the view, setData, replaceCard, loadCells and appendPage parse JSON into cells through the
 * engine.
 */
package club.cynotor.app.core.ui.tangram;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import club.cynotor.base.AppContext;

import com.alibaba.android.vlayout.Range;
import com.tmall.wireless.tangram.TangramBuilder;
import com.tmall.wireless.tangram.TangramEngine;
import com.tmall.wireless.tangram.core.adapter.GroupBasicAdapter;
import com.tmall.wireless.tangram.dataparser.concrete.Card;
import com.tmall.wireless.tangram.structure.BaseCell;
import com.tmall.wireless.tangram.support.async.AsyncLoader;
import com.tmall.wireless.tangram.support.async.AsyncPageLoader;
import com.tmall.wireless.tangram.support.async.CardLoadSupport;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;

public class TangramPageLoader {
    public TangramEngine engine = null;
    RecyclerView recyclerView = null;
    TangramBuilder.InnerBuilder builder = null;


    /**
     * Returns null if the asset cannot be opened or the read throws; otherwise returns a buffer
     * sized by available().
     */
    protected static byte[] readAssetBytes(Context ctx, String assetFileName) {
        byte ret[] = null;

        AssetManager am = ctx.getAssets();
        InputStream is = null;
        BufferedInputStream bis = null;
        try {
            is = am.open(assetFileName);
            if (null == is) {
                return null;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return null;
        }
        try {
            bis = new BufferedInputStream(is);
            byte[] buffer = new byte[bis.available()];
            bis.read(buffer);
            ret = buffer;
        } catch (Throwable throwable) {
            // a failed read yields null
        } finally {
            try {
                // Closing the buffered stream also closes the asset stream it wraps.
                if (bis != null) bis.close();
            } catch (Exception e) {
            }
        }

        return ret;
    }

    /**
     * Needs bindRecyclerView first; otherwise builder and recyclerView are null. Each call adds
     * one more scroll listener to the view.
     */
    public void initEngine() {
        if (null == engine) {
            engine = builder.build();
        }

        engine.enableAutoLoadMore(true);

        engine.bindView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Forwards every scroll to the engine, which handles its auto load-more.
                engine.onScrolled();

                // The top check comes first, so content shorter than the view logs only the top
                // message.
                if (!recyclerView.canScrollVertically(-1)) {
                    Log.d("PageLoader", "已经滚动到顶部");
                } else if (!recyclerView.canScrollVertically(1)) {
                    Log.d("PageLoader", "已经滚动到底部");
                }
            }

        });
        engine.getLayoutManager().setFixOffset(0, 40, 0, 0);
        // Sets the engine's preload number to 10.
        engine.setPreLoadNumber(10);
    }

    public <V extends View> void registerCell(int type, Class<V> cellClass) {
        builder.registerCell(type, cellClass);
    }

    public void bindRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;

        // A new builder replaces any earlier one, dropping cells registered on it.
        builder = TangramBuilder.newInnerBuilder(AppContext.getContext());
    }

    public void addCardLoadSupport(CardLoadSupport cardLoadSupport) {
        if (null == engine) {
            this.engine = builder.build();
        }

        engine.addCardLoadSupport(cardLoadSupport);
    }

    public void loadAssetData(String assetsFileName) {
        setData(readAssetJson(assetsFileName));
    }

    public void replaceCardFromAsset(String jsonString, String assetsFileName) {
        JSONArray array = readAssetJson(assetsFileName);
        replaceCard(jsonString, array);
    }

    public void replaceCard(String jsonString, JSONArray array) {
        // The first argument is looked up as a card id; an unknown id changes nothing. A found
        // card gets hasMore set before its cells are replaced with the parsed array.
        Card card = engine.findCardById(jsonString);
        if (card != null) {
            card.hasMore = true;
            engine.replaceCells(card, engine.parseComponent(array));
        }
    }

    public void setData(JSONArray data) {
        engine.setData(data);
    }

    public void loadCells(JSONArray data, Card card, final AsyncLoader.LoadedCallback callback) {
        List<BaseCell> cells = engine.parseComponent(data);
        // The parsed cells go straight to the callback; the card is not changed here.
        callback.finish(cells);
    }

    public void appendPage(JSONArray data, boolean eof, Card card, AsyncPageLoader.LoadedCallback callback) {
        List<BaseCell> cells = engine.parseComponent(data);


        // On page 1 the card's cells are replaced and the adapter told by hand: one item at the
        // card's first position is removed, then cells.size() inserted there. A card starting at
        // position 5 with 3 new cells removes item 5 and inserts 5 through 7.
        if (card.page == 1) {
            GroupBasicAdapter<Card, ?> adapter = engine.getGroupBasicAdapter();
            card.setCells(cells);
            adapter.refreshWithoutNotify();
            Range<Integer> range = adapter.getCardRange(card);
            adapter.notifyItemRemoved(range.getLower());
            adapter.notifyItemRangeInserted(range.getLower(), cells.size());
        } else {
            // Later pages append to the card's existing cells.
            card.addCells(cells);
        }

        notifyPageLoaded(eof, card, callback);
    }

    public void notifyPageLoaded(boolean finish, Card card, AsyncPageLoader.LoadedCallback callback) {
        // Passes the eof flag to the loader callback, then asks the card to refresh.
        callback.finish(finish);
        card.notifyDataChange();
    }

    /**
     * Returns null when the asset is missing or is not a valid JSON array; bytes are decoded with
     * the platform default charset, UTF-8 on Android.
     */
    public JSONArray readAssetJson(String assetsFileName) {
        byte[] bytes = readAssetBytes(AppContext.getContext(), assetsFileName);
        if (null == bytes) {
            return null;
        }
        String jsonArray = new String(bytes);

        JSONArray array = null;
        try {
            array = new JSONArray(jsonArray);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return array;
    }
}
