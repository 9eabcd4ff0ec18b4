package com.belribex;

import androidx.core.content.FileProvider;

import io.flutter.dart.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Starts the app the way the start does, and closes it after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * A new host for each test, set in launchApp.
     */
    protected Host host;

    @Before
    public void launchApp() {
        // Each test is a new device with its own folders; FileProvider keeps the last one's paths.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Launched only after the cache is cleared, so this test's FileProvider sees this test's
        // folders.
        host = Host.launch();
    }

    @After
    public void closeApp() {
        host.finish();
    }
}
