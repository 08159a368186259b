// Stand-in for the native game library (the C++ game and cocos2d-x engine); not rebuilt. A
// Robolectric shadow gives each native method: callbacks are printed and recorded in NativeGame,
// getters answer from settings (system properties game.*).
package stubs.nativegame;

import org.cocos2dx.cpp.UserPictureChanger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UserPictureChanger.class)
public class ShadowUserPictureChanger {
    @Implementation
    protected void picSavedCallBack(String fileName) {
        NativeGame.record("picSavedCallBack", fileName);
    }

    @Implementation
    protected void cancelCapturePic() {
        NativeGame.record("cancelCapturePic");
    }

    @Implementation
    protected void onImagePick(String fileName, int width, int height) {
        NativeGame.record("onImagePick", fileName, width, height);
    }

    @Implementation
    protected void onCancelPickImage() {
        NativeGame.record("onCancelPickImage");
    }
}
