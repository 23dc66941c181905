package am.mediastre.mediastreamplatformsdkandroid;

/**
 * The player's events, each told to every callback added with MediastreamPlayer.addPlayerCallback.
 */
public interface MediastreamPlayerCallback {
    void onReady();

    void onPlay();

    void onPause();

    void onNext();

    void onPrevious();

    void onEnd();

    void onNewSourceAdded();

    void onError(String error);

    void onFullscreen();

    void offFullscreen();
}
