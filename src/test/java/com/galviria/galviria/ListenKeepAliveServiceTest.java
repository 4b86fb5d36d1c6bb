/*
 * Starts ListenKeepAliveService with playback extras and checks the foreground media notification
 * and the media session state it builds. It then checks how blank title and episode extras fall
 * back to the resource text.
 */
package com.galviria.galviria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ListenKeepAliveServiceTest {
    @Test
    public void aStartPostsTheMediaNotificationAndSessionState() {
        ServiceController<ListenKeepAliveService> controller = Robolectric.buildService(ListenKeepAliveService.class,
            new Intent().putExtra("title", "Book").putExtra("episode", "Chapter 2").putExtra("playing", false)
                .putExtra("positionMs", 1500L).putExtra("durationMs", 60000L).putExtra("speed", 1.5f));
        // create followed by startCommand runs onCreate and onStartCommand, and the start command
        // is what posts the foreground notification.
        ListenKeepAliveService service = controller.create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Book", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chapter 2", notification.extras.getString(Notification.EXTRA_TEXT));
        // There are four actions, and the second is titled with the play string because the
        // playing extra is false.
        assertEquals(4, notification.actions.length);
        assertEquals(service.getString(R.string.listen_play), notification.actions[1].title);

        PlaybackStateCompat state = service.session.getController().getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state.getState());
        // The speed extra is carried into the session's playback state unchanged.
        assertEquals(1.5f, state.getPlaybackSpeed(), 0f);

        // A blank title keeps the last one; with none yet, the resource title is shown.
        service.title = "";
        // A title of only whitespace and an empty episode both count as blank here.
        service.onStartCommand(new Intent().putExtra("title", " ").putExtra("episode", ""), 0, 2);
        notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.listen_notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(service.getString(R.string.listen_notification_text), notification.extras.getString(Notification.EXTRA_TEXT));
        controller.destroy();
    }
}
