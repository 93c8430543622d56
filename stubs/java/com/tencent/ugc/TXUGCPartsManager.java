// Stand-in for the Tencent UGC SDK's com.tencent.ugc.TXUGCPartsManager (the SDK is not served): the list of
// recorded parts (files) and their lengths.
package com.tencent.ugc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TXUGCPartsManager {
    private final List<String> paths = new ArrayList<>();
    private final List<Integer> durations = new ArrayList<>();

    synchronized void addPart(String path, int durationMs) {
        paths.add(path);
        durations.add(durationMs);
    }

    public synchronized List<String> getPartsPathList() {
        return new ArrayList<>(paths);
    }

    /** Milliseconds, all parts together. */
    public synchronized int getDuration() {
        int total = 0;
        for (int d : durations) total += d;
        return total;
    }

    public synchronized void deleteLastPart() {
        if (paths.isEmpty()) return;
        int last = paths.size() - 1;
        new File(paths.remove(last)).delete();
        durations.remove(last);
    }

    public synchronized void deleteAllParts() {
        for (String p : paths) new File(p).delete();
        paths.clear();
        durations.clear();
    }
}
