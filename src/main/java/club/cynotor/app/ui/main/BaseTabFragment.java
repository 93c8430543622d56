package club.cynotor.app.ui.main;

import android.support.v4.app.Fragment;

/**
 * A tab of ActivityMain. canGoBack() lets a tab take the back press (true = handled inside it).
 */
public class BaseTabFragment extends Fragment {

    public BaseTabFragment() {
    }

    public boolean canGoBack() {
        return false;
    }
}
