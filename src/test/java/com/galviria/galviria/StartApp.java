package com.galviria.galviria;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric (README: start the app) and prints the channels it registered. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        System.out.println("MainActivity resumed with " + activity.getFlutterEngine().getPlugins().all().size() + " plugins");
        for (String channel : activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().channels()) {
            System.out.println("channel " + channel);
        }
    }
}
