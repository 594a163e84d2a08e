/*
 * Checks UserTask's life cycle through a subclass that records each callback and whether it ran on
 * the main looper. The first test releases the background method with a latch, so the RUNNING
 * state can be seen before it ends. It then pumps the main looper until the posted completion
 * arrives. The second test cancels a running task and checks that onCancelled replaces
 * onPostExecute.
 */
package it.ixdevex.timcloud.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserTaskTest {

	/** Records its callbacks; doInBackground reports progress, then waits for the latch. */
	static class RecordingTask extends UserTask<String, Integer, String> {
		final List<String> calls = new ArrayList<String>();
		/**
		 * The background method blocks on this latch, so the test decides when the task may
		 * finish; without the countDown, get() would keep waiting.
		 */
		final CountDownLatch go = new CountDownLatch(1);
		/**
		 * Written by the background thread and read by the test thread, hence volatile; it shows
		 * the work ran on a thread other than the caller's.
		 */
		volatile Thread worker;

		@Override
		public void onPreExecute() {
			calls.add("pre");
		}

		@Override
		public String doInBackground(String... params) {
			worker = Thread.currentThread();
			publishProgress(50);
			try {
				go.await();
			} catch (InterruptedException e) {
				// An interrupt ends the wait early with a fixed result instead of the joined
				// parameters.
				return "interrupted";
			}
			return params[0] + params[1];
		}

		@Override
		public void onProgressUpdate(Integer... values) {
			// " main" is appended only when the callback runs on the main looper, so the expected
			// string checks the thread as well as the order.
			calls.add("progress " + values[0] + (Looper.myLooper() == Looper.getMainLooper() ? " main" : ""));
		}

		@Override
		public void onPostExecute(String result) {
			calls.add("post " + result + (Looper.myLooper() == Looper.getMainLooper() ? " main" : ""));
		}

		@Override
		public void onCancelled() {
			calls.add("cancelled");
		}
	}

	@Test
	public void runsTheBackgroundWorkOffTheMainThreadAndTheCallbacksOnTheMainLooperInOrder() throws Exception {
		RecordingTask task = new RecordingTask();
		assertEquals(UserTask.Status.PENDING, task.getStatus());
		task.execute("a", "b");
		// Checked before the latch is released, so the task cannot have finished yet.
		assertEquals(UserTask.Status.RUNNING, task.getStatus());
		task.go.countDown();
		assertEquals("ab", task.get());
		assertNotSame(Thread.currentThread(), task.worker);
		// the worker posts the end of the task to the main looper just after get() returns
		for (int i = 0; i < 500 && task.getStatus() != UserTask.Status.FINISHED; i++) {
			Thread.sleep(10);
			// Each round runs whatever the worker has posted to the main looper; at most 500
			// rounds of 10 ms, about five seconds, before the assertions run anyway.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("[pre, progress 50 main, post ab main]", task.calls.toString());
		assertEquals(UserTask.Status.FINISHED, task.getStatus());
	}

	@Test
	public void aCancelledTaskGetsOnCancelledInsteadOfOnPostExecute() throws Exception {
		RecordingTask task = new RecordingTask();
		task.execute("a", "b");
		task.cancel(true);
		// Runs the callbacks the cancellation posted to the main looper before the recorded calls
		// are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("cancelled", task.calls.get(task.calls.size() - 1));
		assertEquals(false, task.calls.toString().contains("post"));
		assertEquals(UserTask.Status.FINISHED, task.getStatus());
	}
}
