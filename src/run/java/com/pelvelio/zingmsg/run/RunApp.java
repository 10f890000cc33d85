package com.pelvelio.zingmsg.run;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (`mvn -q test-compile exec:java`): hosts the app under Robolectric
 * (AppHost) and ends the JVM when stdin ends, since Robolectric leaves threads running.
 */
public class RunApp {

    public static void main(String[] args) {
        // AppHost runs as a JUnit test so that Robolectric's runner sets up the Android
        // environment.
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Exit code 0 only when every test passed, otherwise 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
