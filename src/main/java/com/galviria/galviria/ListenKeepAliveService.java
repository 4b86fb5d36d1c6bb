/*
 * Keeps audiobook listening alive as a foreground service that shows a media-style notification
 * and drives a media session. A start intent with one of the four action strings, sent by the
 * notification buttons, is forwarded as an event to NativePlayerPlugin and returns early. Any
 * other start intent carries extras that are merged into the stored fields; the notification is
 * then rebuilt, the session metadata and playback state refreshed, and startForeground called
 * again. The session is created lazily, reused across updates, and released in onDestroy. Its
 * callbacks forward the same events as the buttons.
 */
package com.galviria.galviria;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import kotlin.text.StringsKt;

/**
 * 听书前台服务：作为进程保活（防止熄屏后被清）。
 *
 * 提供显示书名/章节的媒体通知，并维护一个媒体会话。
 */
public final class ListenKeepAliveService extends Service {
  /**
   * Matched in onStartCommand, and set on the intents that pendingService builds for the
   * notification buttons.
   */
  static final String ACTION_STOP = "com.galviria.galviria.ACTION_STOP";
  static final String ACTION_PLAY_PAUSE = "com.galviria.galviria.ACTION_PLAY_PAUSE";
  static final String ACTION_NEXT = "com.galviria.galviria.ACTION_NEXT";
  static final String ACTION_PREV = "com.galviria.galviria.ACTION_PREV";

  /**
   * A fixed id means each startForeground call replaces the same notification, and onDestroy can
   * cancel it by id.
   */
  private static final int NOTIFICATION_ID = 47;

  @Nullable
  public MediaSessionCompat session;

  /**
   * These fields hold the last values received, and they serve as fallbacks when a later intent
   * leaves out the matching extras.
   */
  public String title = "";
  public String episode = "";

  /**
   * These defaults apply only until the first intent provides values, because each field is also
   * the default for its own extra.
   */
  public boolean playing = true;
  public boolean hasPrev = true;
  public boolean hasNext = true;
  public long positionMs = 0;
  public long durationMs = 0;
  public float speed = 1.0f;

  @Override
  public void onCreate() {
    super.onCreate();
    // Notification channels exist only from Android O on. The channel is created once, with low
    // importance and no sound, so repeated updates to the notification stay silent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationChannel ch = nm.getNotificationChannel("listen_playback");
      if (ch == null) {
        ch = new NotificationChannel("listen_playback", getString(R.string.listen_channel_name), NotificationManager.IMPORTANCE_LOW);
        ch.setDescription(getString(R.string.listen_channel_name));
        ch.setShowBadge(false);
        ch.setSound(null, null);
        nm.createNotificationChannel(ch);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent is treated as having no action and no extras, so the notification is rebuilt
    // from the stored fields alone.
    String action = intent != null ? intent.getAction() : null;
    if (action != null) {
      switch (action) {
        // Button actions return before the rebuild, so a tap leaves the stored state and the
        // notification unchanged.
        case ACTION_STOP:
          NativePlayerPlugin.Companion.sendEvent("stop");
          // stopSelf leads to onDestroy, which removes the notification and releases the session.
          stopSelf();
          return START_NOT_STICKY;
        case ACTION_PLAY_PAUSE:
          NativePlayerPlugin.Companion.sendEvent("playPause");
          return START_NOT_STICKY;
        case ACTION_NEXT:
          NativePlayerPlugin.Companion.sendEvent("next");
          return START_NOT_STICKY;
        case ACTION_PREV:
          NativePlayerPlugin.Companion.sendEvent("prev");
          return START_NOT_STICKY;
        default:
          break;
      }
    }
    String newTitle = intent != null ? intent.getStringExtra("title") : null;
    String newEpisode = intent != null ? intent.getStringExtra("episode") : null;

    // Each extra falls back to its current field. For example, an intent carrying only
    // positionMs=5000 updates the position and keeps playing, speed and duration as they were.
    boolean newPlaying = intent != null ? intent.getBooleanExtra("playing", playing) : playing;
    boolean newHasPrev = intent != null ? intent.getBooleanExtra("hasPrev", hasPrev) : hasPrev;
    boolean newHasNext = intent != null ? intent.getBooleanExtra("hasNext", hasNext) : hasNext;
    long newPositionMs = intent != null ? intent.getLongExtra("positionMs", positionMs) : positionMs;
    long newDurationMs = intent != null ? intent.getLongExtra("durationMs", durationMs) : durationMs;
    float newSpeed = intent != null ? intent.getFloatExtra("speed", speed) : speed;

    // The title is chosen in order: a non-blank extra, then the stored title, then the default
    // resource string. Because the default is then stored, it persists into later updates.
    if (newTitle == null || StringsKt.isBlank(newTitle)) {
      newTitle = title;
    }
    if (StringsKt.isBlank(newTitle)) {
      newTitle = getString(R.string.listen_notification_title);
    }
    // Only a missing episode keeps the old value. An empty or blank episode is accepted and
    // stored, which clears it.
    if (newEpisode == null) {
      newEpisode = episode;
    }
    title = newTitle;
    episode = newEpisode;
    playing = newPlaying;
    hasPrev = newHasPrev;
    hasNext = newHasNext;
    positionMs = newPositionMs;
    durationMs = newDurationMs;
    speed = newSpeed;

    // This replacement happens after the fields are stored, so a blank episode stays blank in the
    // field and in the session metadata. Only the notification text shows the default.
    if (StringsKt.isBlank(newEpisode)) {
      newEpisode = getString(R.string.listen_notification_text);
    }

    // If the package has no launch intent, the notification gets no tap action.
    Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
    PendingIntent contentIntent = null;
    if (open != null) {
      // These flags reuse the app's existing activity instead of stacking a new copy.
      open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      int pFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
      contentIntent = PendingIntent.getActivity(this, 0, open, pFlags);
    }

    // 媒体控制按钮（前一个/播放暂停/下一个/停止）
    NotificationCompat.Action prevAction = new NotificationCompat.Action(
        android.R.drawable.ic_media_previous,
        getString(R.string.listen_prev),
        pendingService(ACTION_PREV, 101));
    // The icon and label show the action a tap will request, so pause is shown while playing.
    int playPauseIcon = playing
        ? android.R.drawable.ic_media_pause
        : android.R.drawable.ic_media_play;
    String playPauseText = getString(playing
        ? R.string.listen_pause
        : R.string.listen_play);
    NotificationCompat.Action playPauseAction = new NotificationCompat.Action(
        playPauseIcon,
        playPauseText,
        pendingService(ACTION_PLAY_PAUSE, 102));
    NotificationCompat.Action nextAction = new NotificationCompat.Action(
        android.R.drawable.ic_media_next,
        getString(R.string.listen_next),
        pendingService(ACTION_NEXT, 103));
    NotificationCompat.Action stopAction = new NotificationCompat.Action(
        android.R.drawable.ic_menu_close_clear_cancel,
        getString(R.string.listen_stop),
        pendingService(ACTION_STOP, 104));

    // The indices in setShowActionsInCompactView follow the addAction order, so the compact view
    // shows prev, play/pause and next. Stop appears only when the notification is expanded. The
    // notification is marked ongoing only while playing.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "listen_playback")
        .setContentTitle(title)
        .setContentText(newEpisode)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentIntent(contentIntent)
        .setOngoing(playing)
        .setSilent(true)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
            .setMediaSession(getOrCreateSession().getSessionToken())
            .setShowActionsInCompactView(0, 1, 2))
        .addAction(prevAction)
        .addAction(playPauseAction)
        .addAction(nextAction)
        .addAction(stopAction);

    Notification notification = builder.build();
    // Refreshing the session before startForeground means the MediaStyle token points at a session
    // whose state is already current.
    updateSessionState(playing, positionMs, durationMs, speed);
    // From Q on, the media playback foreground type is passed explicitly; older versions use the
    // two-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(
            NOTIFICATION_ID,
            notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        );
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(
            NOTIFICATION_ID,
            notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        );
      } else {
        startForeground(NOTIFICATION_ID, notification);
      }
    } else {
      startForeground(NOTIFICATION_ID, notification);
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // The session is set to null after release, so any later getOrCreateSession call builds a new
    // one.
    stopForeground(STOP_FOREGROUND_REMOVE);
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    nm.cancel(NOTIFICATION_ID);
    if (session != null) {
      session.release();
    }
    session = null;
    super.onDestroy();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // 用户在最近任务里滑掉 App，顺带关停听书。
    stopSelf();
    super.onTaskRemoved(rootIntent);
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    // The service is only started, never bound.
    return null;
  }

  /**
   * Returns the cached session if one exists. Otherwise it creates one, wires SessionCallback,
   * points the session activity at the app launcher, and activates it.
   */
  public final MediaSessionCompat getOrCreateSession() {
    if (session != null) {
      return session;
    }
    MediaSessionCompat s = new MediaSessionCompat(this, "galviria-listen");
    s.setCallback(new SessionCallback());
    Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
    PendingIntent sessionActivity = null;
    if (open != null) {
      open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      sessionActivity = PendingIntent.getActivity(this, 0, open,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    s.setSessionActivity(sessionActivity);
    s.setActive(true);
    session = s;
    return s;
  }

  private void updateSessionState(boolean nextPlaying, long nextPositionMs, long nextDurationMs, float nextSpeed) {
    MediaSessionCompat s = getOrCreateSession();
    MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder()
        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, episode);
    // Negative duration and position values are clamped to 0, and a speed of 0 or less becomes 1.
    // For example, speed 0 with position -20 is reported as 1x at 0.
    long dur = nextDurationMs < 0 ? 0 : nextDurationMs;
    metaBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, dur);
    s.setMetadata(metaBuilder.build());
    int state = nextPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
    PlaybackStateCompat.Builder playbackBuilder = new PlaybackStateCompat.Builder()
        .setState(state, nextPositionMs < 0 ? 0 : nextPositionMs, nextSpeed > 0 ? nextSpeed : 1f);
    // All six actions are always advertised, whatever hasPrev and hasNext hold.
    playbackBuilder.setActions(
        PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            | PlaybackStateCompat.ACTION_STOP
    );
    s.setPlaybackState(playbackBuilder.build());
  }

  /**
   * Both onPlay and onPause send "playPause", so the plugin side decides the direction of the
   * toggle.
   */
  private final class SessionCallback extends MediaSessionCompat.Callback {
    @Override
    public void onPlay() {
      NativePlayerPlugin.Companion.sendEvent("playPause");
    }

    @Override
    public void onPause() {
      NativePlayerPlugin.Companion.sendEvent("playPause");
    }

    @Override
    public void onSkipToNext() {
      NativePlayerPlugin.Companion.sendEvent("next");
    }

    @Override
    public void onSkipToPrevious() {
      NativePlayerPlugin.Companion.sendEvent("prev");
    }

    @Override
    public void onStop() {
      NativePlayerPlugin.Companion.sendEvent("stop");
      stopSelf();
    }
  }

  /**
   * The distinct request codes (101 to 104) and actions keep the four button PendingIntents
   * separate. FLAG_UPDATE_CURRENT reuses an existing one rather than creating a duplicate.
   */
  private PendingIntent pendingService(String action, int requestCode) {
    Intent intent = new Intent(this, ListenKeepAliveService.class);
    intent.setAction(action);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    return PendingIntent.getService(this, requestCode, intent, flags);
  }
}
