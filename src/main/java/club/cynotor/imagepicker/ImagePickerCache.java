/*
 * Process-wide holder, created lazily under a class lock, that maps string keys to lists of picked
 * images.
 */
package club.cynotor.imagepicker;

import club.cynotor.app.core.content.model.ImageItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImagePickerCache {

    private static ImagePickerCache instance;
    private Map<String, List<ImageItem>> cache = new HashMap<>();

    private ImagePickerCache() {
    }

    public static ImagePickerCache getInstance(){
        if (instance == null){
            synchronized (ImagePickerCache.class){
                if (instance == null)
                    instance = new ImagePickerCache();
            }
        }
        return instance;
    }

    /**
     * Returns the stored list typed as Object, so callers must cast it; an unknown key yields
     * null.
     */
    public Object get(String key) {
        if (cache == null || instance == null)
            throw new RuntimeException("你必须先初始化");
        return cache.get(key);
    }

    /**
     * A repeated key replaces the earlier list.
     */
    public void put(String key, List<ImageItem> value) {
        if (cache != null)
            cache.put(key, value);
    }
}
