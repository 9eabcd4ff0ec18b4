package com.belribex;

import io.flutter.dart.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way the start does, and closes it after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Host host;

    @Before
    public void launchApp() {
        host = Host.launch();
    }

    @After
    public void closeApp() {
        host.finish();
    }
}
