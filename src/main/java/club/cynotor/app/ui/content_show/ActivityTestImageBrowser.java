/*
 * Test screen for VgImageBrowser. The activity is its own data source and supplies three fixed
 * image URLs with matching aspect ratios, no labels and an empty page-settled hook. A button
 * toggles the window's system UI flags through setFullScreen, alternating between two flag sets.
 */
package club.cynotor.app.ui.content_show;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import club.cynotor.app.R;
import club.cynotor.app.travel.note.MarkerLayout;
import club.cynotor.app.ui.content_show.news.VgImageBrowser;

import java.util.LinkedList;

public class ActivityTestImageBrowser extends AppCompatActivity implements VgImageBrowser.DataSource2 {

    private VgImageBrowser imageBrowser;
    /**
     * Value passed to setFullScreen on the next click, then flipped; it starts false, so the first
     * click applies the non-fullscreen flags and the second applies the fullscreen flag.
     */
    private boolean fullScreen = false;

    private void setFullScreen(boolean fullScreen) {
        if(fullScreen) {// 全屏
            View decorView = getWindow().getDecorView();
            int uiOption = decorView.getSystemUiVisibility();
            // Assigning rather than combining replaces every current system UI flag with
            // SYSTEM_UI_FLAG_FULLSCREEN alone, which hides the status bar.
            uiOption = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOption);
            uiOption = decorView.getSystemUiVisibility();
        } else {// 退出全屏
            // Below Lollipop this branch changes nothing, so leaving fullscreen has no effect on
            // those devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                View decorView = getWindow().getDecorView();

                int uiOption = decorView.getSystemUiVisibility();
                // Layout-stable plus layout-fullscreen lets content extend under the status bar
                // while the bar itself stays visible.
                uiOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                decorView.setSystemUiVisibility(uiOption);
                uiOption = decorView.getSystemUiVisibility();
            }
        }
    }

    @Override
    public int getCount() {
        // Fixed count; positions 0 to 2 are the only ones that getImageUrl and getAspectRatio
        // answer.
        return 3;
    }

    @Override
    public String getImageUrl(int position) {
        // Any position outside 0 to 2 falls through the switch and returns null.
        String ret = null;
        switch (position) {
            case 0:
                ret = "https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1505993515684&di=d617d27230b67c0a7400bc9ab9da43fc&imgtype=0&src=http%3A%2F%2Fimgsrc.baidu.com%2Fimage%2Fc0%253Dshijue1%252C0%252C0%252C294%252C40%2Fsign%3D3c7b0cb154df8db1a8237427614ab721%2Fca1349540923dd543655aa41db09b3de9c8248f0.jpg";
                break;
            case 1:
                ret = "https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1505993515819&di=85937a25f9e1db290c1fece73ae3f93e&imgtype=0&src=http%3A%2F%2Fimgsrc.baidu.com%2Fimgad%2Fpic%2Fitem%2F9213b07eca8065385628951a9ddda144ac3482fc.jpg";
                break;
            case 2:
                ret = "https://timgsa.baidu.com/timg?image&quality=80&size=b9999_10000&sec=1505993515818&di=043efe4bdbacfbef169d83a96dbd5cd2&imgtype=0&src=http%3A%2F%2Fimg.pconline.com.cn%2Fimages%2Fupload%2Fupc%2Ftx%2Fphotoblog%2F1510%2F08%2Fc4%2F13641017_13641017_1444274038495.jpg";
                break;
        }
        return ret;
    }


    @Override
    public float getAspectRatio(int position) {
        // Ratios pair with the URLs by position, e.g. position 0 gives 2.0 and position 2 gives
        // 1.0; any other position returns 0.
        float retAspect = 0.0f;
        switch (position) {
            case 0:
                retAspect = 2.0f;
                break;
            case 1:
                retAspect = 1.5f;
                break;
            case 2:
                retAspect = 1.0f;
                break;
        }
        return retAspect;
    }

    @Override
    public LinkedList<MarkerLayout> getLabels(int position) {
        // No marker labels for any page.
        return null;
    }

    @Override
    public void onPageSettled(int position) {

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_image_browser);
        imageBrowser = (VgImageBrowser) findViewById(R.id.vg_image_browser);
        // The browser reads its count, URLs, ratios and labels from the methods above.
        imageBrowser.setDataSource(this);

        findViewById(R.id.bn_test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFullScreen(fullScreen);
                fullScreen = !fullScreen;
            }
        });
    }
}
