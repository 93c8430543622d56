/*
 * Process-wide holder shared by the platform integrations: it keeps the application context, a
 * private preferences file, the app name and a set of activity-result listeners. init must run
 * first, because getInstance returns null until then and the platform session constructors read
 * the context from here.
 */
package club.cynotor.open;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;

public class OpenManager {
    private SharedPreferences prefs;
    private Context context;
    private HashSet<ActivityResultListener> listeners = new HashSet<>();
    private OpenManager(Context context) {
        prefs = context.getSharedPreferences("open_pre",Context.MODE_PRIVATE);
        this.context = context;
    }

    static OpenManager instance;
    private static String appName;

    /**
     * The app name is replaced on every call, but only the first call's context is kept.
     */
    public static void init(Context context,String appName){
        OpenManager.appName  = appName;
        if(instance == null){
            instance = new OpenManager(context);
        }
    }

    public static OpenManager getInstance(){
        return instance;
    }

    public static String getAppName(){
        return appName;
    }
    public SharedPreferences getPrefs(){
        return prefs;
    }

    public void addListener(ActivityResultListener listener) {
        listeners.add(listener);
    }

    /**
     * Offers the result to listeners in the HashSet's unspecified order and stops at the first
     * that returns true; false means no listener claimed it.
     */
    public boolean dispatchActivityResult(int requestCode,int resultCode,Intent data){
        for(ActivityResultListener listener : listeners){
            if(listener.handleActivityResult(requestCode,resultCode,data)){
                return true;
            }
        }
        return false;
    }

    public Context getContext() {
        return context;
    }
}
