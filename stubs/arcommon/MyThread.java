// A small replacement, written for this project, of the outside library arcommon.
package arcommon;

/**
 * A thread that calls doLoop() again and again until requestToStop() is called. Subclasses
 * override doLoop(), or run() for a single task.
 */
public class MyThread extends Thread {
	private volatile boolean stopRequested;

	public MyThread(String name) {
		super(name);
	}

	@Override
	public void run() {
		while (!stopRequested) {
			doLoop();
		}
	}

	protected void doLoop() {
	}

	/**
	 * The thread ends after the current doLoop() returns.
	 */
	public void requestToStop() {
		stopRequested = true;
	}
}
