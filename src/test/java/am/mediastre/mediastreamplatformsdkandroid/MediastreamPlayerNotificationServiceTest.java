/*
 * Runs the mini-player notification service under Robolectric against a real MediastreamPlayer
 * whose MediaPlayer is a shadow holding two registered one-second sources, and checks what the
 * posted notification shows and what its actions do to playback. Setup registers the sources,
 * captures the shadow of the player's MediaPlayer, hands the player and a song config to the
 * service statically, clears the cached view and creates the service. Tests send action intents
 * through onStartCommand, built by start or taken from the started-service queue by click, then
 * inflate the notification with id 1 to read its texts, images and button visibility.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerNotificationServiceTest {
    private static final String FIRST = "https://media.test/first.mp3";
    private static final String SECOND = "https://media.test/second.mp3";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
    private MediastreamPlayer player;
    private MediastreamPlayerNotificationService service;
    private ShadowMediaPlayer media;

    @Before
    public void setUp() throws Exception {
        for (String source : new String[] {FIRST, SECOND}) {
            // The shadow needs media info for every source that it accepts: 1000 is the duration
            // in milliseconds, which the completion test passes by idling 1100 ms, and 0 is the
            // preparation delay, so prepare finishes at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Must be set before the next line, because MediastreamPlayer builds its MediaPlayer in a
        // field initializer and the listener fires on that construction.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media = shadow);
        player = new MediastreamPlayer(FIRST, SECOND);
        MediastreamPlayerNotificationService.setMsPlayer(app, player, config("Song", null, null));
        // As in a new process, no notification has been shown yet.
        Field view = MediastreamPlayerNotificationService.class.getDeclaredField("miniPlayerView");
        // The field is set with a null receiver, so it is static and outlives a single service
        // instance.
        view.setAccessible(true);
        view.set(null, null);
        // Creates the service and runs its onCreate before any test sends an intent.
        service = Robolectric.setupService(MediastreamPlayerNotificationService.class);
    }

    @After
    public void tearDown() {
        // Releases the ImageLoader singleton, so that it can be configured again in the next test.
        ImageLoader.getInstance().destroy();
    }

    /**
     * Album and description come from the song name: "Song" gives "Song album" and "Song
     * description", as the text assertions expect.
     */
    private static MediastreamMiniPlayerConfig config(String songName, String imageIconUrl, String imageUrl) {
        MediastreamMiniPlayerConfig config = new MediastreamMiniPlayerConfig();
        config.songName = songName;
        config.albumName = songName + " album";
        config.description = songName + " description";
        config.imageIconUrl = imageIconUrl;
        config.imageUrl = imageUrl;
        return config;
    }

    /** A file:// URL of a black square PNG, size pixels wide. */
    private String image(int size) throws Exception {
        // The file is named by its size, so two images in one test need different sizes, which
        // also lets the widths tell the icon from the large image.
        File file = folder.newFile(size + ".png");
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", file);
        return "file://" + file.getAbsolutePath();
    }

    private int start(String action) {
        // The action is the package name plus the suffix, for example ".action.play"; flags are 0
        // and the start id is 1.
        return service.onStartCommand(new Intent(app, MediastreamPlayerNotificationService.class)
                .setAction(app.getPackageName() + action), 0, 1);
    }

    private Notification notification() {
        return shadowOf(notificationManager).getNotification(1);
    }

    private View shown() {
        // Inflates a fresh view from the RemoteViews on every call, so a view fetched earlier does
        // not see later updates.
        return notification().bigContentView.apply(app, null);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private int imageWidth(View view, int id) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable();
        // Gives 0 while no image has been set, which keeps the polling loop below running.
        return drawable == null ? 0 : drawable.getBitmap().getWidth();
    }

    /** Clicks a button of the shown notification and hands the service the intent that it sends. */
    private void click(int id) {
        shown().findViewById(id).performClick();
        // The button's pending intent is recorded by the shadow application as a started service
        // rather than delivered, so it is passed to the service by hand.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    }

    private void assertPlaying(String source) {
        assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
        assertEquals(DataSource.toDataSource(source), media.getDataSource());
    }

    private void assertPlayShown(boolean play) {
        View view = shown();
        assertEquals(play ? View.VISIBLE : View.GONE, view.findViewById(R.id.miniplayer_play).getVisibility());
        assertEquals(play ? View.GONE : View.VISIBLE, view.findViewById(R.id.miniplayer_pause).getVisibility());
    }

    @Test
    public void showsTheSongAndItsImages() throws Exception {
        // Uses a one-source player and a config whose icon is 2 pixels wide and whose large image
        // is 3.
        MediastreamPlayerNotificationService.setMsPlayer(app, new MediastreamPlayer(FIRST), config("Song", image(2), image(3)));
        assertEquals(Service.START_STICKY, start(".action.startforeground"));

        NotificationChannel channel = notificationManager.getNotificationChannel("miniplayer-channel-01");
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertNull(channel.getSound());
        assertEquals(channel.getId(), notification().getChannelId());
        assertEquals(R.drawable.exo_notification_small_icon, notification().getSmallIcon().getResId());
        View view = shown();
        assertEquals("Song", text(view, R.id.song_name));
        assertEquals("Song album", text(view, R.id.album_name));
        assertEquals("Song description", text(view, R.id.description_song));

        // The image loader decodes on its own threads and posts the result to the main looper.
        for (int i = 0; i < 100 && imageWidth(view, R.id.miniplayer_icon_image) * imageWidth(view, R.id.miniplayer_image) == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            view = shown();
        }
        assertEquals(2, imageWidth(view, R.id.miniplayer_icon_image));
        assertEquals(3, imageWidth(view, R.id.miniplayer_image));
    }

    @Test
    public void changesTheSong() {
        start(".action.startforeground");
        MediastreamPlayerNotificationService.setMiniplayerData(config("Other", null, null));
        assertEquals("Other", text(shown(), R.id.song_name));
    }

    @Test
    public void toleratesHarmlessMistakes() {
        start(".action.startforeground");
        Notification before = notification();
        // An unknown action still returns START_STICKY, leaves the same Notification object in
        // place and leaves the player IDLE.
        assertEquals(Service.START_STICKY, start(".action.unknown"));
        assertSame(before, notification());
        assertEquals(ShadowMediaPlayer.State.IDLE, media.getState());

        // A null intent gives START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));

        MediastreamPlayerNotificationService.setMiniplayerData(null);
        // A null config is expected to leave no notification posted.
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void buttonsDriveThePlayer() {
        start(".action.startforeground");
        click(R.id.miniplayer_play);
        assertPlaying(FIRST);
        click(R.id.miniplayer_pause);
        assertEquals(ShadowMediaPlayer.State.PAUSED, media.getState());
        click(R.id.miniplayer_next);
        assertPlaying(SECOND);
        // The previous button's id is used as the layout names it.
        click(R.id.miniplayer_previuos);
        assertPlaying(FIRST);
    }

    @Test
    public void notificationShowsThePlayerState() throws Exception {
        // The app may play before it shows the notification.
        player.play();
        player.pause();
        // Play should hide the play button and show pause; pause should do the reverse.
        start(".action.startforeground");
        start(".action.play");
        assertPlayShown(false);
        start(".action.pause");
        assertPlayShown(true);
        start(".action.play");
        // Idling past the 1000 ms duration lets the shadow complete playback, whose completion
        // listener calls onEnd, after which the play button should show again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, media.getState());
        assertPlayShown(true);
    }

    @Test
    public void nextAndPreviousStopAtTheEdgesOfTheList() {
        start(".action.startforeground");
        start(".action.play");
        // At index 0 previous does nothing, so the first source keeps playing.
        start(".action.previous");
        assertPlaying(FIRST);
        start(".action.next");
        // The second next fails the current + 1 < size check at index 1, so playback stays on the
        // second source.
        start(".action.next");
        assertPlaying(SECOND);
    }
}
