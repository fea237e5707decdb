/* Stand-in for the LINE SDK: a login in progress; its listeners are called on the main thread when it ends. */
package jp.line.android.sdk.login;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LineLoginFuture {
	public enum ProgressOfLogin {
		STARTED, SUCCESS, CANCELED, FAILED
	}

	private ProgressOfLogin progress = ProgressOfLogin.STARTED;
	private Throwable cause;
	private final List<LineLoginFutureListener> listeners = new CopyOnWriteArrayList<LineLoginFutureListener>();

	public ProgressOfLogin getProgress() {
		return progress;
	}

	public Throwable getCause() {
		return cause;
	}

	public void addFutureListener(LineLoginFutureListener listener) {
		listeners.add(listener);
		if (progress != ProgressOfLogin.STARTED)
			notifyListener(listener);
	}

	/**
	 * Here only LineAuthManager.answerLogin ends a login, not the result of a real LINE login
	 * activity.
	 */
	void complete(ProgressOfLogin progress, Throwable cause) {
		this.progress = progress;
		this.cause = cause;
		for (LineLoginFutureListener l : listeners)
			notifyListener(l);
	}

	private void notifyListener(final LineLoginFutureListener listener) {
		final LineLoginFuture future = this;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.loginComplete(future);
			}
		});
	}
}
