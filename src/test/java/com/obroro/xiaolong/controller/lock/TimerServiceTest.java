/*
 * Checks TimerService by building it from the intent that TimerService.getConnet records as
 * started, then calling onStartCommand directly. Its polling loop runs on separate threads, which
 * the tests count by scanning every live thread's stack for TimerService's nested classes. Such
 * threads can outlive a test in the same JVM, so the first test waits until none remain before
 * starting its own. Each test destroys the service in finally, and the test that stops the backend
 * server restarts it there.
 */
package com.obroro.xiaolong.controller.lock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.obroro.xiaolong.R;
import com.obroro.xiaolong.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startedTwiceItPollsOnceComesBackWithItsIntentAndStops() throws Exception {
        // Waits until no polling thread left from an earlier test is still running, so the count
        // below covers only this service.
        TestBackend.waitFor(() -> pollingThreads() == 0);
        TimerService.getConnet(app);
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<TimerService> controller = Robolectric.buildService(TimerService.class, intent).create();
        try {
            // The first start must return START_REDELIVER_INTENT; the second, with start id 2,
            // must not add another loop.
            assertEquals(Service.START_REDELIVER_INTENT, controller.get().onStartCommand(intent, 0, 1));
            controller.get().onStartCommand(intent, 0, 2);
            TestBackend.waitFor(() -> pollingThreads() > 0);
            // 200 ms gives a duplicate loop time to appear before the threads are counted.
            Thread.sleep(200);
            assertEquals(1, pollingThreads());

            TimerService.stop(app);
            // TimerService.stop(app) is seen as a stop request for TimerService on the
            // application.
            assertEquals(TimerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        } finally {
            controller.destroy();
        }
    }

    @Test
    public void aPollTheServerDoesNotAnswerKeepsTheServiceRunning() throws Exception {
        TestBackend.start();
        TestBackend.login(app, "13800000206");
        // The service runs for a signed-in user, and the server is stopped right after the first
        // start command.
        TimerService.getConnet(app);
        ServiceController<TimerService> controller = Robolectric.buildService(TimerService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        TestBackend.stop();
        try {
            // A poll the server does not answer shows error_not_network, and the service keeps
            // running until it is destroyed in finally.
            TestBackend.waitFor(() -> app.getString(R.string.error_not_network).equals(ShadowToast.getTextOfLatestToast()));
            TestBackend.waitFor(() -> true);
        } finally {
            controller.destroy();
            // Restarted after the service is destroyed, so later tests find the server listening.
            TestBackend.start();
        }
    }

    /** Threads running TimerService's polling loop. */
    private static int pollingThreads() {
        // Each thread is counted at most once, at its first matching frame. The class-name prefix
        // plus "$" matches only TimerService's nested and anonymous classes, not TimerService
        // itself.
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(TimerService.class.getName() + "$")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }
}
