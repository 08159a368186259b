// Stand-in for Play Asset Delivery (com.google.android.play.core.assetpacks); not rebuilt. Packs
// are served from the folder that the setting assetpacks.dir names (one sub-folder a pack) and
// installed under the app's files/assetpacks/<pack>/assets.
package com.google.android.play.core.assetpacks;

public final class AssetPackState {
    /** errorCode() of a pack that the store does not serve. */
    public static final int PACK_UNAVAILABLE = -2;
    private final String name;
    private final int status;
    private final int errorCode;
    private final long bytesDownloaded;
    private final long totalBytesToDownload;

    AssetPackState(String name, int status, int errorCode, long bytesDownloaded, long totalBytesToDownload) {
        this.name = name;
        this.status = status;
        this.errorCode = errorCode;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
    }

    public String name() {
        return name;
    }

    public int status() {
        return status;
    }

    public int errorCode() {
        return errorCode;
    }

    public long bytesDownloaded() {
        return bytesDownloaded;
    }

    public long totalBytesToDownload() {
        return totalBytesToDownload;
    }
}
