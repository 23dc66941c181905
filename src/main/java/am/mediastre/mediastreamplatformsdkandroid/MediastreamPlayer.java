package am.mediastre.mediastreamplatformsdkandroid;

import android.media.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Plays the media URLs given to it, in order, through the framework's MediaPlayer, and tells every
 * added callback of play, pause, next, previous and of the media's end.
 */
public class MediastreamPlayer {
    private final List<String> sources;
    private final List<MediastreamPlayerCallback> callbacks = new ArrayList<>();
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private int current;
    // The index of the source that mediaPlayer holds, -1 while it holds none.
    private int prepared = -1;

    public MediastreamPlayer(String... sources) {
        this.sources = Arrays.asList(sources);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                for (MediastreamPlayerCallback callback : callbacks) callback.onEnd();
            }
        });
    }

    public void addPlayerCallback(MediastreamPlayerCallback callback) {
        callbacks.add(callback);
    }

    public void play() throws IOException {
        if (prepared != current) {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(sources.get(current));
            mediaPlayer.prepare();
            prepared = current;
        }
        mediaPlayer.start();
        for (MediastreamPlayerCallback callback : callbacks) callback.onPlay();
    }

    public void pause() {
        mediaPlayer.pause();
        for (MediastreamPlayerCallback callback : callbacks) callback.onPause();
    }

    public void next() throws IOException {
        if (current + 1 < sources.size()) {
            current++;
            play();
            for (MediastreamPlayerCallback callback : callbacks) callback.onNext();
        }
    }

    public void previous() throws IOException {
        if (current > 0) {
            current--;
            play();
            for (MediastreamPlayerCallback callback : callbacks) callback.onPrevious();
        }
    }
}
