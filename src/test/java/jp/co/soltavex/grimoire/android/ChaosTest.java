package jp.co.soltavex.grimoire.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.RelativeLayout;

import host.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChaosTest {
    @Test
    public void launcherStartsChaosWithItsContentView() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = GameHost.launch(app);

        assertTrue(activity instanceof chaos);
        assertSame(activity, chaos.actInstance);
        assertSame(chaos.mContentView, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(chaos.mContentView instanceof RelativeLayout);
        assertEquals(1.5f, chaos.aspectRate, 0f);
    }
}
