// Stand-in for Play Asset Delivery (com.google.android.play.core.assetpacks); not rebuilt. Packs
// are served from the folder that the setting assetpacks.dir names (one sub-folder a pack) and
// installed under the app's files/assetpacks/<pack>/assets.
package com.google.android.play.core.assetpacks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instead of downloading from Play, fetch starts one thread for each served pack that copies its
 * folder into files/assetpacks/<pack>/download and then renames it to assets, so getPackLocation
 * and getPackStates see a pack as installed only once the whole copy is done. Progress reaches the
 * listeners through the main-thread handler, and bytesDownloaded grows by one whole file at a
 * time. Without the assetpacks.dir setting, no pack is served.
 */
public final class AssetPackManager {
    private final Context context;
    private final List<AssetPackStateUpdateListener> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    AssetPackManager(Context context) {
        this.context = context;
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    private File installed(String pack) {
        return new File(new File(new File(context.getFilesDir(), "assetpacks"), pack), "assets");
    }

    private static File served(String pack) {
        String dir = System.getProperty("assetpacks.dir");
        return dir == null ? null : new File(dir, pack);
    }

    /** Null when the pack is not installed. */
    public AssetPackLocation getPackLocation(String pack) {
        File assets = installed(pack);
        return assets.isDirectory() ? new AssetPackLocation(assets.getAbsolutePath()) : null;
    }

    /** Fails for a pack that the store does not serve, as Play does. */
    public Task<AssetPackStates> getPackStates(List<String> packs) {
        Map<String, AssetPackState> states = new HashMap<>();
        for (String pack : packs) {
            File source = served(pack);
            if (source == null || !source.isDirectory()) {
                return Tasks.forException(new IllegalStateException("Asset pack " + pack + " is not available (error " + AssetPackState.PACK_UNAVAILABLE + ")"));
            }
            long size = size(source);
            int status = installed(pack).isDirectory() ? AssetPackStatus.COMPLETED : AssetPackStatus.NOT_INSTALLED;
            states.put(pack, new AssetPackState(pack, status, 0, status == AssetPackStatus.COMPLETED ? size : 0, size));
        }
        return Tasks.forResult(new AssetPackStates(states));
    }

    /** Copies each pack file by file, telling the listeners the progress on the main thread. */
    public Task<AssetPackStates> fetch(List<String> packs) {
        Map<String, AssetPackState> states = new HashMap<>();
        for (String pack : packs) {
            File source = served(pack);
            if (source == null || !source.isDirectory()) {
                AssetPackState failed = new AssetPackState(pack, AssetPackStatus.FAILED, AssetPackState.PACK_UNAVAILABLE, 0, 0);
                states.put(pack, failed);
                notifyListeners(failed);
                continue;
            }
            long total = size(source);
            states.put(pack, new AssetPackState(pack, AssetPackStatus.PENDING, 0, 0, total));
            new Thread(() -> download(pack, source, total)).start();
        }
        return Tasks.forResult(new AssetPackStates(states));
    }

    private void download(String pack, File source, long total) {
        File target = installed(pack);
        File partial = new File(target.getParentFile(), "download");
        long[] done = {0};
        try {
            copy(source, partial, pack, total, done);
            if (!partial.renameTo(target)) {
                throw new IOException("Cannot install " + target);
            }
            notifyListeners(new AssetPackState(pack, AssetPackStatus.COMPLETED, 0, total, total));
        } catch (IOException e) {
            notifyListeners(new AssetPackState(pack, AssetPackStatus.FAILED, -100, done[0], total));
        }
    }

    private void copy(File from, File to, String pack, long total, long[] done) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            File[] children = from.listFiles();
            for (File child : children) {
                copy(child, new File(to, child.getName()), pack, total, done);
            }
            return;
        }
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        done[0] += from.length();
        notifyListeners(new AssetPackState(pack, AssetPackStatus.DOWNLOADING, 0, done[0], total));
    }

    private static long size(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long sum = 0;
        for (File child : file.listFiles()) {
            sum += size(child);
        }
        return sum;
    }

    private void notifyListeners(AssetPackState state) {
        main.post(() -> {
            for (AssetPackStateUpdateListener listener : new ArrayList<>(listeners)) {
                listener.onStateUpdate(state);
            }
        });
    }
}
