/*
 * Hosts a two-page music picker: one page for local music and one for online music. The user
 * switches pages with the tabs or by swiping, and a line indicator follows the scroll. A caller
 * starts it through launch and may pass the current track as JSON under the "music" extra.
 * loadSelectedMusic parses that extra back, and setupViews shows the track in a banner with an
 * optional remove button. Both pages report a pick through onMusicSelect, and a pick, the close
 * button and back all end in finishWithResult, which returns the held track as JSON with
 * RESULT_OK, or RESULT_CANCELED when none is held.
 */
package club.cynotor.app.content_creator.video.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import club.cynotor.app.content_creator.R;
import club.cynotor.app.core.content.video.model.MusicList.MusicTrack;

import java.util.ArrayList;

import org.json.JSONObject;

public class ActivityMusicSelector
        extends FragmentActivity
        implements ViewPager.OnPageChangeListener, View.OnClickListener, OnMusicSelectListener {

    /**
     * Starts as the track passed in by the caller, is replaced by a page's pick and is cleared by
     * the remove button; finishWithResult reports whatever it holds at exit.
     */
    private MusicTrack selectedMusic; // 已经选中的音乐

    private ViewPager viewPager;
    private FrameLayout selectMusicLayout;
    private TextView myMusicTab;
    private TextView moreMusicTab;
    private MusicIndicator indicator;

    // 获取列表传递过来的已选音乐
    private void loadSelectedMusic () {
        // A missing or empty extra leaves selectedMusic null; malformed JSON is printed and also
        // leaves it null, so the picker opens with no banner.
        String json = getIntent().getStringExtra("music");
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject object = new JSONObject(json);
                selectedMusic = new MusicTrack(object);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Serialises the default track under the same "music" key that loadSelectedMusic reads; a null
     * track adds no extra. The slide animation is set right after the start call so it applies to
     * the opening transition.
     */
    public static void launch(Activity context, MusicTrack defaultSong, int requestCode) {
        final Intent intent = new Intent(context, ActivityMusicSelector.class);

        if(null!=defaultSong){
            intent.putExtra("music", MusicTrack.toJson(defaultSong).toString());
        }
        context.startActivityForResult(intent, requestCode);
        context.overridePendingTransition(R.anim.anim_translate_up,
                R.anim.anim_translate_down);
    }

    private void setupViews () {
        // Page order fixes the indices used elsewhere: 0 is the local page and 1 the online page,
        // matching the tab clicks, onPageSelected and the showPage(1) calls.
        ArrayList<Fragment> fragments = new ArrayList<>();
        MyMusicFragment myMusic = MyMusicFragment.newInstance();
        myMusic.setListener(this);
        fragments.add(myMusic);

        MoreMusicFragment moreMusic = MoreMusicFragment.newInstance();
        moreMusic.setListener(this);
        fragments.add(moreMusic);

        MusicPagerAdapter adapter = new MusicPagerAdapter(getSupportFragmentManager(), fragments);

        viewPager = (ViewPager) findViewById(R.id.vp_music);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);

        selectMusicLayout = (FrameLayout) findViewById(R.id.fl_select_music);
        myMusicTab = (TextView) findViewById(R.id.tv_my_music);
        moreMusicTab = (TextView) findViewById(R.id.tv_more_music);
        indicator = (MusicIndicator) findViewById(R.id.indicator);
        // Must equal the number of pages so the indicator splits its width into two slots.
        indicator.setItemCount(2);

        // Page 0 is shown first, so its tab starts selected; later changes come from
        // onPageSelected.
        myMusicTab.setSelected(true);
        moreMusicTab.setSelected(false);

        myMusicTab.setOnClickListener(this);
        moreMusicTab.setOnClickListener(this);
        findViewById(R.id.iv_close).setOnClickListener(this);

        if (selectedMusic != null) {
            selectMusicLayout.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_music_name)).setText(selectedMusic.title);
            ((TextView) findViewById(R.id.tv_music_author)).setText(selectedMusic.author);
            findViewById(R.id.tv_remove_music).setOnClickListener(this);
            if(selectedMusic.isFromVideo) //视频自带的音乐不能修改
                findViewById(R.id.tv_remove_music).setVisibility(View.GONE);
        } else {
            selectMusicLayout.setVisibility(View.GONE);
        }
    }

    private void finishWithResult () {
        final Intent data = new Intent();
        // With no held track, for example after the remove button, the caller gets RESULT_CANCELED
        // and no data rather than an OK result without music.
        if (selectedMusic != null) {
            data.putExtra("music", MusicTrack.toJson(selectedMusic).toString());
            setResult(Activity.RESULT_OK, data);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    public void showPage (int index) {
        viewPager.setCurrentItem(index);
    }

    @Override
    public void onMusicSelect(MusicTrack music) {
        // 选择音乐完成
        selectedMusic = music;
        finishWithResult();
    }

    @Override
    public void finish (){
        super.finish();
        // Placed in finish so every path that ends in finish plays the same slide animation.
        overridePendingTransition(R.anim.anim_translate_up, R.anim.anim_translate_down);
    }

    @Override
    public void onBackPressed () {
        // Back does not just close: like the close button, it returns the held track.
        finishWithResult();
    }

    @Override
    public void onClick (View view) {
        int id = view.getId();
        if (id == R.id.iv_close) {
            finishWithResult();

        }else if (id == R.id.tv_my_music) {
            viewPager.setCurrentItem(0);

        } else if(id == R.id.tv_more_music) {
            viewPager.setCurrentItem(1);

        } else if(id == R.id.tv_remove_music) {
            // Only clears the selection and hides the banner; the activity stays open and the
            // cleared state is reported when it finishes.
            selectedMusic = null;
            selectMusicLayout.setVisibility(View.GONE);

        }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Must run before setupViews, which reads selectedMusic to decide whether the banner is
        // shown.
        loadSelectedMusic();
        setContentView(R.layout.activity_music_selector);
        setupViews();

        MusicPlayerManager.init();
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        MusicPlayerManager.getInstance().onEvent();
    }

    @Override
    public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {
        // The page index plus its fraction moves the bar continuously between tab slots; for
        // example, 0 + 0.5 halfway through a swipe puts it midway.
        indicator.updatePosition(position, positionOffset);
    }

    @Override
    public void onPageSelected (int position) {
        myMusicTab.setSelected(position == 0);
        moreMusicTab.setSelected(position == 1);
    }

    @Override
    public void onPageScrollStateChanged (int state) {
    }

    /**
     * The activity builds the pages up front and hands them in as a list, rather than having
     * getItem create them.
     */
    private static class MusicPagerAdapter extends FragmentPagerAdapter {
        ArrayList<Fragment> fragments;

        MusicPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The FragmentManager may return a fragment it already holds for this position, such
            // as one restored after recreation, instead of calling getItem; writing it back keeps
            // the list pointing at the live instance.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        MusicPlayerManager.getInstance().resume();
    }
    @Override
    protected void onPause(){
        super.onPause();
        MusicPlayerManager.getInstance().pausePlayback();
    }
}
