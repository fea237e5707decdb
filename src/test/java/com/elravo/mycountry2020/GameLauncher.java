/*
 * Drives SDLActivity under Robolectric and gives the other game tests their shared setup. create
 * resets the game's statics, starts StandInServer and registers the overlay's bound service, and
 * only then creates the activity. startGame shows the activity, can end the splash, starts and
 * resumes it, and feeds surface callbacks until the game thread sits in nativeInit and the
 * settings update is over. buildBare is the lighter path for tests that call SDLMain directly. All
 * waiting polls every 20 ms against wall-clock deadlines.
 */
package com.elravo.mycountry2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.fzudid.FzUDIDManager;
import com.elravo.fzmobile.fzudid.FzUDID_service;

import standin.StandInServer;

/**
 * The start (README): runs the game under Robolectric, playing the host's part and no more. It builds SDLActivity
 * through create/start/resume as Android does, starts the stand-in server, gives the surface callbacks that
 * Robolectric's fake surface never gives, and prints what the activity shows while the engine stand-in prints what
 * it is told. It never destroys the activity (onDestroy ends the process).
 */
public class GameLauncher {

	/**
	 * Runs Run through JUnit outside a test task and prints each failure's trace. The exit code is
	 * 0 only when every test passed.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Run.class);
		result.getFailures().forEach(f -> System.out.println("launcher: " + f.getTrace()));
		// the game's own threads (validator, purchase delivery, engine loop) never end by themselves
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Test
		public void start() {
			// Passing false leaves the splash to end by its own timeout rather than by a click.
			ActivityController<SDLActivity> game = startGame(create(), false);
			show(game.get());
			// Ends the engine's loop so the test can return, while the activity itself is left
			// alive.
			SDLActivity.nativeQuit();
		}
	}

	/** Creates SDLActivity as Android does, from a clean start (the game's statics outlive an activity). */
	public static ActivityController<SDLActivity> create() {
		StandInServer.start();
		// These statics survive from an earlier activity in the same process. Left set,
		// startGame's loop would see a surface already created and would never give the surface
		// callbacks.
		SDLMain.mVideoEnded = false;
		SDLMain.mSurfaceCreated = false;
		SDLActivity.mSurface = null;
		// This must come before create(), because Robolectric answers a bind only with a binder
		// registered beforehand.
		bindOverlayService();
		return Robolectric.buildActivity(SDLActivity.class).create();
	}

	/**
	 * The activity built but not created, as the server tests drive SDLMain without the start: the engine stand-in
	 * loaded, the stand-in server's records and the engine's log cleared, the game's statics pointing at it.
	 */
	public static SDLActivity buildBare() {
		// Loads the native library before any SDLMain native call. forget() then drops whatever
		// the server recorded for earlier tests.
		System.loadLibrary("my_country");
		StandInServer.start().forget();
		EngineLog.clear();
		// Only get() is called, so no lifecycle step runs. Assigning mSingleton lets the game's
		// static helpers reach this activity anyway.
		return SDLActivity.mSingleton = Robolectric.buildActivity(SDLActivity.class).get();
	}

	/**
	 * Android creates a bound service and hands its binder to whoever binds it; Robolectric only answers with a
	 * binder given beforehand. The overlay's device id service gets the intent of its first bind (the overlay's).
	 */
	public static void bindOverlayService() {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName name = new ComponentName(app, FzUDID_service.class);
		// The intent carries the same action, component and host extra as the overlay's bind, so
		// Robolectric maps that bind to the binder registered here.
		Intent bind = new Intent(FzUDID_service.ACTION_GET_FZUDID).setComponent(name)
				.putExtra(FzUDID_service.EXTRA_FZUDID_HOST, FzUDIDManager.uriHash(Constants.HOST_URI_PRODUCTION));
		// setupService creates the service, and the binder its onBind returns is the one handed to
		// the bind.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, Robolectric.setupService(FzUDID_service.class).onBind(bind));
	}

	/** Starts and resumes the created activity; the splash ends by its own timeout, or at once when clicked. */
	public static ActivityController<SDLActivity> startGame(ActivityController<SDLActivity> created, boolean clickSplash) {
		// Printed before start, so the output shows what onCreate alone put on screen.
		show(created.get());
		if (clickSplash) {
			// A click on the surface view ends the splash at once. endSplashTimers then removes
			// its timer threads so that none fires later.
			created.get().findViewById(R.id.SurfaceView).performClick();
			endSplashTimers();
		}
		ActivityController<SDLActivity> game = created.start().resume().visible();
		// The loop lasts up to 20 s, about 1000 rounds of 20 ms. Each round runs posted
		// main-thread work, then gives the surface callbacks once the activity has made its
		// SDLSurface.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			SDLSurface surface = SDLActivity.mSurface;
			if (surface != null && !SDLMain.mSurfaceCreated) {
				SurfaceHolder holder = ((ShadowSurfaceView) shadowOf(surface)).getFakeSurfaceHolder();
				// Robolectric's surface never calls these itself. The format 1 and the 800 by 480
				// size given here are what the game sees as its surface.
				surface.surfaceCreated(holder);
				surface.surfaceChanged(holder, 1, 800, 480);
			}
			// Both conditions must hold. If the deadline passes first, the loop simply ends
			// without failing.
			if (SDLMain.mSurfaceCreated && inNativeInit())
				break;
			sleep(20);
		}
		// waitUntil's result is ignored, so an update still running after 20 s does not fail here.
		waitUntil(() -> !SDLMain.mUpdating, 20000); // the start's settings update, which tells the engine its flags, is over
		// A last idle runs any main-thread work that the update posted.
		shadowOf(Looper.getMainLooper()).idle();
		return game;
	}

	/** Lets the splashes' 5 s timers fire now, so that none fires while a later test counts the engine's calls. */
	static void endSplashTimers() {
		// Scans every live thread's stack for a frame of a nested or anonymous class of
		// ShowVideoSplash, which marks a splash timer thread.
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement frame : e.getValue())
				if (frame.getClassName().startsWith(ShowVideoSplash.class.getName() + "$")) {
					// The interrupt cuts the timer's sleep short. join then waits for that thread
					// to finish, so whatever the interrupt triggers is done before this returns.
					e.getKey().interrupt();
					try {
						e.getKey().join();
					} catch (InterruptedException ex) {
						// Restores the interrupt flag if this thread itself was interrupted while
						// joining.
						Thread.currentThread().interrupt();
					}
					// One matching frame is enough for a thread; the break moves on to the next
					// thread.
					break;
				}
	}

	/** True once the game thread runs the engine's loop (nativeInit). */
	public static boolean inNativeInit() {
		// Element 0 is the innermost frame. This is therefore true only while SDLThread is inside
		// nativeInit itself and not in a Java method it calls. A thread with an empty stack is
		// skipped.
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			if (e.getKey().getName().equals("SDLThread") && e.getValue().length > 0 && e.getValue()[0].getMethodName().equals("nativeInit"))
				return true;
		return false;
	}

	/** Prints the content view and the dialogs that the activity shows. */
	public static void show(SDLActivity activity) {
		// Child 0 of the content frame is the view given to setContentView; when it is null,
		// "none" is printed.
		View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("activity: content view " + (content == null ? "none" : content.getClass().getSimpleName()));
		// getShownDialogs lists every dialog shown so far, including ones closed since, which is
		// why each is tagged showing or closed.
		for (Dialog d : ShadowDialog.getShownDialogs())
			System.out.println("activity: dialog " + d.getClass().getSimpleName() + (d.isShowing() ? " showing" : " closed"));
	}

	/** Waits up to ms for the condition; true when it holds. */
	public static boolean waitUntil(java.util.function.BooleanSupplier done, long ms) {
		// The condition is checked once more after the loop, so one that turns true right at the
		// deadline still counts.
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			sleep(20);
		return done.getAsBoolean();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupted sleep returns early and keeps the flag set, so every later sleep on
			// the same thread returns at once.
			Thread.currentThread().interrupt();
		}
	}
}
