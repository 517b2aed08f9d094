/*
 * Runs in-app test cases on a background thread, announcing start and finish with a toast and
 * logging each case's progress. isEnabled returns false, so createTests builds an empty list and
 * start returns without creating a thread. When isEnabled returns true, createTests adds
 * PatternTest to the list built at class initialisation.
 */
package app.testing;

import android.app.Activity;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import app.AppConfig;

public final class TestRunner {
    private static final String TAG = "b";
    /**
     * Built once at class initialisation, so the value isEnabled returns at that moment fixes the
     * list.
     */
    private static final ArrayList<TestCase> tests = createTests();

    public static boolean isEnabled() {
        return (false);
    }

    public static void start(final Activity activity) {
        if (isEnabled()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Lowers this worker's priority; runAll, including every test's run, executes
                    // on this thread, not the UI thread.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    runAll(activity);
                }
            }).start();
        }
    }

    private static ArrayList<TestCase> createTests() {
        ArrayList<TestCase> result = new ArrayList<>();

        if (isEnabled()) {
            result.add(new PatternTest());
        }

        return result;
    }

    /**
     * Runs setUp, run and tearDown in that order for each case and logs [index/total]. The first
     * case whose run returns false is logged as failed and stops the loop; tearDown still runs for
     * it, and the finish toast is still shown.
     */
    private static void runAll(Activity activity) {
        ArrayList<TestCase> tests = TestRunner.tests;
        int total = tests.size();
        int index = 0;

        showMessage(activity, "App Internal Testing START");

        for (final TestCase test : tests) {
            index++;

            String name = test.getClass().getName();
            Log.i(TAG, String.format("[%2d/%2d] %s START", index, total, name));

            test.setUp(activity);
            boolean result = test.run(activity);
            test.tearDown(activity);

            if (!result) {
                Log.e(TAG, String.format("[%2d/%2d] %s END (%s)",
                        index, total, name, "failed"));
                break;
            }

            Log.i(TAG, String.format("[%2d/%2d] %s END (%s)",
                    index, total, name, "success"));
        }

        showMessage(activity, "App Internal Testing FINISH");
    }

    /**
     * A toast must be shown on the UI thread, so it is posted through runOnUiThread, using the
     * application context from AppConfig rather than the activity.
     */
    private static void showMessage(Activity activity, final String message) {
        Log.i(TAG, message);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppConfig.getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Subclasses report failure by returning false from run; TestRunner calls setUp before run and
     * tearDown after it on the worker thread.
     */
    public static abstract class TestCase {
        public abstract void tearDown(Activity activity);

        public abstract void setUp(Activity activity);

        public abstract boolean run(Activity activity);
    }
}
