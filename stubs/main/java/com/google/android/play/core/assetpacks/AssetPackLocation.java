// Stand-in for Play Asset Delivery (com.google.android.play.core.assetpacks); not rebuilt. Packs
// are served from the folder that the setting assetpacks.dir names (one sub-folder a pack) and
// installed under the app's files/assetpacks/<pack>/assets.
package com.google.android.play.core.assetpacks;

public final class AssetPackLocation {
    private final String assetsPath;

    AssetPackLocation(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    public String assetsPath() {
        return assetsPath;
    }
}
