/*
 * Checks the e-ink refresh channel with and without an "epd" system service: support is reported
 * either way, and refresh succeeds only once the service is registered, clearing it once per call.
 */
package com.galviria.galviria;

import static org.junit.Assert.assertEquals;

import com.hmct.epd.EpdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
public class EinkRefreshPluginTest {
    @Test
    public void refreshesThroughTheEpdServiceAndAnswersFalseWithoutOne() {
        Dart dart = new Dart();
        // isSupported answers true even before any service is registered.
        assertEquals(true, dart.call("galviria/eink-refresh", "isSupported", null).value);
        // Without the service, refresh answers false instead of failing.
        assertEquals(false, dart.call("galviria/eink-refresh", "refresh", null).value);

        EpdManager epd = new EpdManager();
        ShadowContextImpl context = Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
        context.setSystemService("epd", epd);
        assertEquals(true, dart.call("galviria/eink-refresh", "refresh", null).value);
        // One refresh call leads to exactly one clear on the service.
        assertEquals(1, epd.clears);
        // Unknown methods are reported as not implemented.
        assertEquals(true, dart.call("galviria/eink-refresh", "other", null).notImplemented);
    }
}
