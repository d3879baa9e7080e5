package com.t2.t2expense;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchBuildsTheDatabaseAndOpensHome() throws Exception {
        MainActivity main = AppTestSupport.firstLaunch("Ann");
        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Ann", AppTestSupport.rows("select name from user where id = 1 and is_default = 1").get(0).get(0));
    }
}
