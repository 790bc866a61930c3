/*
 * Runs TaskFragment on a plain Robolectric activity with listeners that return a fixed code from
 * the background step and count onPostExecute calls. One run shows that code 10 is kept as the
 * result but not counted as success. Another shows that a run whose listener is removed before it
 * ends is successful yet delivers nothing. The end reaches a new listener only through a direct
 * onPostExecute call.
 */
package com.solsavia.headphoneconnect.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solsavia.headphoneconnect.main.Idle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskFragmentTest {

    private static class Listener implements TaskFragment.TaskListener {
        final int code;
        int posts;

        Listener(int code) {
            this.code = code;
        }

        public void onPreExecute() {}
        public int doInBackground() { return code; }
        public void onProgressUpdate(String progress) {}
        public void onPostExecute() { posts++; }
        public void onCancelled() {}
    }

    private static void waitForEnd(TaskFragment task) throws Exception {
        Idle.until(() -> !task.isRunning());
        assertFalse(task.isRunning());
    }

    @Test
    public void onlyTwoIsSuccessAndAnEndWithoutListenerIsReplayed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TaskFragment task = TaskFragment.newInstance();
        // commitNow attaches the fragment before doTask is called.
        activity.getFragmentManager().beginTransaction().add(task, "task").commitNow();

        // The first state is none of the codes the hosts act on (ChangelogFragment: 10, 20)
        assertFalse(task.isSuccessful());
        assertTrue(task.getResult() != 10 && task.getResult() != 20 && task.getResult() != 1);

        Listener unableToCheck = new Listener(10);
        task.setTaskListener(unableToCheck);
        task.doTask();
        waitForEnd(task);
        assertFalse(task.isSuccessful());
        assertEquals(10, task.getResult());
        assertEquals(1, unableToCheck.posts);
        assertTrue(task.hasCalledPostExecute());

        // The host is gone when the run ends: nothing is delivered until a new host replays it
        Listener gone = new Listener(2);
        task.setTaskListener(gone);
        task.doTask();
        // Cleared right after the start, before waiting, so no listener is set when the run ends.
        task.setTaskListener(null);
        waitForEnd(task);
        assertTrue(task.isSuccessful());
        // The run succeeded with code 2, but with no listener the post-execute step is recorded as
        // not called.
        assertFalse(task.hasCalledPostExecute());

        Listener recreated = new Listener(2);
        task.setTaskListener(recreated);
        task.onPostExecute();
        assertEquals(1, recreated.posts);
        // Only the new listener receives the replayed end; the removed one was never called.
        assertEquals(0, gone.posts);
    }
}
