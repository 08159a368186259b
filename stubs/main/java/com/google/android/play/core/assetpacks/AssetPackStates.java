// Stand-in for Play Asset Delivery (com.google.android.play.core.assetpacks); not rebuilt. Packs
// are served from the folder that the setting assetpacks.dir names (one sub-folder a pack) and
// installed under the app's files/assetpacks/<pack>/assets.
package com.google.android.play.core.assetpacks;

import java.util.Map;

public final class AssetPackStates {
    private final Map<String, AssetPackState> packStates;

    AssetPackStates(Map<String, AssetPackState> packStates) {
        this.packStates = packStates;
    }

    public Map<String, AssetPackState> packStates() {
        return packStates;
    }
}
