/*
 * Shows a media-control notification for a MediastreamPlayer and routes that notification's
 * buttons back to the player. setMsPlayer must be called first. It stores the player and config in
 * static fields, initialises the shared image loader, and registers a callback that swaps the play
 * and pause buttons and reposts the notification. Starting the service with the startforeground
 * action builds the RemoteViews and builder. The play, pause, next and previous actions then
 * arrive as service intents from those buttons. setMiniplayerData fills in the text and posts
 * notification 1 at once, then posts it again as each image finishes loading.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class MediastreamPlayerNotificationService extends Service {
    private final String LOG_TAG = "Mediastream mini-player";
    /**
     * These statics are shared between the static setters and the running service instance. They
     * stay null until setMsPlayer or showNotification assigns them.
     */
    static private MediastreamPlayer msPlayer;
    static private MediastreamMiniPlayerConfig msConfig;
    static private RemoteViews miniPlayerView;
    static private NotificationCompat.Builder mBuilder;
    static private NotificationManager notificationManager;
    private static ImageLoader imageLoader;
    /**
     * Every notify call uses this one id, so each update replaces the shown notification instead
     * of adding another.
     */
    private static final int NOTIFICATION_ID = 1;




    public static void setMsPlayer(Context context, final MediastreamPlayer player, final MediastreamMiniPlayerConfig config) {
        try {
            msPlayer = player;
            msConfig = config;
            ImageLoaderConfiguration.Builder imageLoaderConfig = new ImageLoaderConfiguration.Builder(context);
            ImageLoader.getInstance().init(imageLoaderConfig.build());
            imageLoader = ImageLoader.getInstance();

            // The callback keeps the notification buttons in step with the player's own state
            // changes, including changes not started from the notification.
            msPlayer.addPlayerCallback(new MediastreamPlayerCallback() {
                @Override
                public void onReady() {
                }

                @Override
                public void onPlay() {
                    // Until showNotification has run there is no notification to change.
                    if (miniPlayerView == null) return;
                    // Only one of the two buttons is visible at a time: while playing, pause is
                    // shown.
                    miniPlayerView.setViewVisibility(R.id.miniplayer_pause, View.VISIBLE);
                    miniPlayerView.setViewVisibility(R.id.miniplayer_play, View.GONE);
                    // Changing a RemoteViews does not reach the shade until the notification is
                    // posted again, so each state change reposts it.
                    setMiniplayerData(msConfig);
                }

                @Override
                public void onPause() {
                    if (miniPlayerView == null) return;
                    miniPlayerView.setViewVisibility(R.id.miniplayer_pause, View.GONE);
                    miniPlayerView.setViewVisibility(R.id.miniplayer_play, View.VISIBLE);
                    setMiniplayerData(msConfig);
                }

                @Override
                public void onNext() {

                }

                @Override
                public void onPrevious() {

                }

                @Override
                public void onEnd() {
                    if (miniPlayerView == null) return;
                    // When playback ends, the buttons switch to the same layout as on pause.
                    miniPlayerView.setViewVisibility(R.id.miniplayer_pause, View.GONE);
                    miniPlayerView.setViewVisibility(R.id.miniplayer_play, View.VISIBLE);
                    setMiniplayerData(msConfig);
                }

                @Override
                public void onNewSourceAdded() {

                }

                @Override
                public void onError(String error) {

                }

                @Override
                public void onFullscreen() {

                }

                @Override
                public void offFullscreen() {

                }
            });
        } catch (Exception e) {
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is driven only through started-service intents.
        return null;
    }

    /**
     * Each action is the package name plus a suffix and must match the strings showNotification
     * puts into its PendingIntents. An unmatched action still returns START_STICKY. A null intent
     * or action, or an unset msPlayer, throws instead and returns START_NOT_STICKY.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent.getAction().equals(getPackageName() +".action.startforeground")) {
                showNotification(msConfig);
            } else if (intent.getAction().equals(getPackageName() +".action.play")) {
                msPlayer.play();
            } else if (intent.getAction().equals(getPackageName() +".action.pause")) {
                msPlayer.pause();
            } else if (intent.getAction().equals(getPackageName() +".action.next")) {
                msPlayer.next();
            } else if (intent.getAction().equals(getPackageName() +".action.previous")) {
                msPlayer.previous();
            }
            return START_STICKY;
        } catch (Exception e) {
            return START_NOT_STICKY;
        }
    }

    private void showNotification(MediastreamMiniPlayerConfig config) {
        try {
            // A new RemoteViews replaces the static one, so the player callbacks from then on edit
            // this view.
            miniPlayerView = new RemoteViews(getPackageName(), R.layout.miniplayer_notification);
            int importance = NotificationManager.IMPORTANCE_LOW;
            String channelId = "miniplayer-channel-01";
            String channelName = "miniplayer channel";
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels exist only from API 26. The channel's sound is cleared so that
            // the frequent reposts stay silent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            Intent notificationIntent = new Intent(this, getClass());
            notificationIntent.setAction(getPackageName() +".action.main");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            // All four button intents use request code 0. They still give distinct PendingIntents
            // because their actions differ, and the action takes part in intent matching.
            Intent previousIntent = new Intent(this, MediastreamPlayerNotificationService.class);
            previousIntent.setAction(getPackageName() +".action.previous");
            PendingIntent ppreviousIntent = PendingIntent.getService(this,0,previousIntent,0);

            Intent playIntent = new Intent(this, MediastreamPlayerNotificationService.class);
            playIntent.setAction(getPackageName() +".action.play");
            PendingIntent pplayIntent = PendingIntent.getService(this,0,playIntent,0);

            Intent pauseIntent = new Intent(this, MediastreamPlayerNotificationService.class);
            pauseIntent.setAction(getPackageName() +".action.pause");
            PendingIntent ppauseIntent = PendingIntent.getService(this,0,pauseIntent,0);

            Intent nextIntent = new Intent(this, MediastreamPlayerNotificationService.class);
            nextIntent.setAction(getPackageName() +".action.next");
            PendingIntent pnextIntent = PendingIntent.getService(this,0,nextIntent,0);

            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_previuos, ppreviousIntent);
            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_next, pnextIntent);
            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_pause, ppauseIntent);
            miniPlayerView.setOnClickPendingIntent(R.id.miniplayer_play, pplayIntent);

            Context context = getApplicationContext();
            // On versions before API 26 the channel id is ignored.
            mBuilder = new NotificationCompat.Builder(context, channelId);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setSmallIcon(R.drawable.exo_notification_small_icon);
            mBuilder.setAutoCancel(true);

            mBuilder.setCustomBigContentView(miniPlayerView);
            // The static config is passed, not the parameter, so the notification shows whatever
            // setMsPlayer or the last setMiniplayerData call stored.
            setMiniplayerData(msConfig);
        } catch (Exception e) {

        }
    }

    /**
     * This is static so the player callback can refresh the notification without a service
     * instance. It relies on miniPlayerView, mBuilder, notificationManager and imageLoader having
     * been set by setMsPlayer and showNotification.
     */
    static public void setMiniplayerData(MediastreamMiniPlayerConfig config) {
       try {
           msConfig = config;
           miniPlayerView.setTextViewText(R.id.song_name, config.songName);
           miniPlayerView.setTextViewText(R.id.album_name, config.albumName);
           miniPlayerView.setTextViewText(R.id.description_song, config.description);
           // loadImage is asynchronous. Each listener sets its bitmap and posts again under the
           // same id, so a refresh posts up to three times: once with the text, then once per
           // image, in whichever order the images finish.
           imageLoader.loadImage(msConfig.imageIconUrl, new SimpleImageLoadingListener() {
               @Override
               public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                  miniPlayerView.setImageViewBitmap(R.id.miniplayer_icon_image, loadedImage);
                  notificationManager.notify(NOTIFICATION_ID, mBuilder.build());

               }
           });

           imageLoader.loadImage(msConfig.imageUrl, new SimpleImageLoadingListener() {
               @Override
               public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                  miniPlayerView.setImageViewBitmap(R.id.miniplayer_image, loadedImage);
                  notificationManager.notify(NOTIFICATION_ID, mBuilder.build());

               }
           });
           // This post happens right away, so the text shows before either image arrives.
           notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
       } catch (Exception e) {
           // On failure, all of this app's notifications are removed rather than leaving a
           // half-updated one.
           notificationManager.cancelAll();
       }

    }

}
