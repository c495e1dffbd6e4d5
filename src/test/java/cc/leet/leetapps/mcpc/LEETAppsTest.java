package cc.leet.leetapps.mcpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LEETAppsTest
{
    Device device;

    @Before
    public void setUp() throws Exception
    {
        device = new Device(true);
    }

    @After
    public void tearDown()
    {
        device.close();
    }

    @Test
    public void firstSignInPicksAccountAndDrawsDashboard()
    {
        device.signIn();
        System.out.println(device.screen());
        SharedPreferences settings = device.app.getSharedPreferences("LEETApps", 0);
        assertEquals(Device.USER, settings.getString("accountEmail", null));
        assertTrue(device.texts().contains("My game server"));
    }
}
