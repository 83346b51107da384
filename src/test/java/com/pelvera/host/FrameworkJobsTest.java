/*
 * Runs jobs that the logged-in program schedules through android-job, using the host's
 * runScheduled, with each test starting from a fresh, logged-in host. The maintenance job is run
 * by its tag plus an action name and must run that action's script. The close job is scheduled by
 * the test itself and must close every screen and send a broadcast to another package.
 */
package com.pelvera.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evernote.android.job.Job;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.jobs.CloseFrameworkJob;
import com.pelvera.android.framework.jobs.MaintenanceJob;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Jobs that the started program schedules through android-job, run as the device's job scheduler
 * runs them (JobProxy.Common, as android-job's job service does).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowListingAssetManager.class)
public class FrameworkJobsTest {

    /**
     * Created anew for every test; loggedIn leaves it past the login screen.
     */
    private ProgramHost host;

    @Before
    public void loggedIn() {
        XOneJavascript.reset();
        host = new ProgramHost();
        host.start(null);
        host.logIn();
    }

    @Test
    public void maintenanceActionOfTheAppIsScheduledAtTheMainMenuAndRunsItsScript() throws Exception {
        // The MANTENIMIENTO variable of the Empresas collection is empty before the job and is set
        // by the recuento script.
        assertNull(xoneApp.getAppData().GetCollection("Empresas").getVariables("MANTENIMIENTO"));

        // The tag is the maintenance tag joined by ## to the action name; runScheduled returns the
        // job's result.
        assertEquals(Job.Result.SUCCESS, host.runScheduled(MaintenanceJob.MAINTENANCE_JOB_TAG + "##recuento"));

        assertEquals("HECHO", xoneApp.getAppData().GetCollection("Empresas").getVariables("MANTENIMIENTO"));
    }

    @Test
    public void closeJobClosesTheProgramsScreensAndTellsLiveOnceTheReplicaQueueIsEmpty() throws Exception {
        assertTrue(host.top() != null);
        // The program's database path, passed to the close job along with a receiver package and
        // class and two further values, the last being the task id.
        String sDatabase = new File(ProgramHost.app().getFilesDir().getParentFile(), "app_demo/bd/gestion.db").getAbsolutePath();
        CloseFrameworkJob.scheduleNew(1000, sDatabase, "com.example.live", "com.example.live.Receiver", "demo", "7");

        assertEquals(Job.Result.SUCCESS, host.runScheduled(CloseFrameworkJob.CLOSE_FRAMEWORK_JOB_TAG));

        assertNull(host.describe(), host.top());
        // The broadcast sent to the receiving package must carry the task id in its id-task extra.
        Intent told = shadowOf(ProgramHost.app()).getBroadcastIntents().stream()
                .filter(i -> i.getComponent() != null && "com.example.live".equals(i.getComponent().getPackageName()))
                .findFirst().orElseThrow(AssertionError::new);
        assertEquals("7", told.getStringExtra("id-task"));
    }
}
