package org.artsplanet.android.keigokumamemo;

import android.app.Application;

import app.sticker.StickerManager;
import org.artsplanet.android.keigokumamemo.common.SettingsStore;

/**
 * The app's start, named in the manifest: hands SettingsStore its context and loads the sticker
 * and character unlock state.
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SettingsStore.init(this);
        StickerManager.getInstance().load();
    }
}
