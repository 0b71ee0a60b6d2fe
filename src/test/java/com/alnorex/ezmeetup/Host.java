/*
 * Drives Robolectric's activity and service lifecycles for the tests, since Robolectric only
 * records startActivity, startService, bindService and stopService. start builds an activity on
 * top of the stack and pauses and stops the one below it. pump works in rounds: it drains the
 * recorded service starts, bindings and stops, then the activity starts, then ends finishing
 * activities, then runs the main looper, and it repeats until a round does nothing. stack,
 * connected and service are shared by pump, end and shutdown. A test calls launchApp or start
 * first and shutdown last.
 */
package com.alnorex.ezmeetup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part under Robolectric, which records startActivity, startService,
 * bindService and stopService without acting on them: it creates each started activity on top of
 * the others, creates the started service and hands its binder to the bound connections, and
 * destroys finished activities and the stopped service. Shared by the start example and the tests.
 */
public class Host {
	/**
	 * shadowApp is the record of the app's start, bind and stop requests that pump drains.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	/**
	 * Used both to mark the service unbindable and as the name handed to onServiceConnected.
	 */
	private final ComponentName serviceName = new ComponentName(app, AmsipService.class);
	/** Open activities, the top one last. */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Connections that already received the binder; add returns false for these, so no connection
	 * is connected twice.
	 */
	private final Set<ServiceConnection> connected = new HashSet<ServiceConnection>();
	/**
	 * Null while no service runs; pump creates it on the first recorded start and clears it on a
	 * recorded stop.
	 */
	private ServiceController<AmsipService> service;

	public Host() {
		// Robolectric would connect with no binder; the host connects once the service runs.
		shadowApp.declareComponentUnbindable(serviceName);
	}

	/** Starts the app as the launcher does. */
	public Activity launchApp() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class));
	}

	public Activity start(Intent intent) {
		Class<? extends Activity> cls;
		try {
			// Only explicit intents can be started, because the class comes from the intent's
			// component.
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		// The order follows Android's: pause the old top, bring the new activity to resumed with
		// setup, and only then stop the old one.
		ActivityController<? extends Activity> below = topController();
		if (below != null)
			below.pause();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.add(c);
		c.setup();
		if (below != null)
			below.stop();
		return c.get();
	}

	private ActivityController<? extends Activity> topController() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	public Activity top() {
		// Returns null when no activity is open.
		return stack.isEmpty() ? null : topController().get();
	}

	/** The newest open activity of that class, or null. */
	public <T extends Activity> T find(Class<T> cls) {
		// Searches from the end, so the newest instance of the class wins.
		for (int i = stack.size() - 1; i >= 0; i--)
			if (cls.isInstance(stack.get(i).get()))
				return cls.cast(stack.get(i).get());
		return null;
	}

	public AmsipService service() {
		return service == null ? null : service.get();
	}

	/**
	 * Does the host's work and runs the main looper until neither has anything left to do. A
	 * started activity is created before the messages queued after its start are handled.
	 */
	public void pump() {
		// Each step can queue work for another (a looper message may start an activity), so rounds
		// repeat until one finds nothing to do.
		boolean busy = true;
		while (busy) {
			busy = false;
			Intent intent;
			// Only the first recorded start creates the service; later starts reach the same
			// instance as further startCommand calls.
			while ((intent = shadowApp.getNextStartedService()) != null) {
				if (service == null)
					service = Robolectric.buildService(AmsipService.class, intent).create();
				service.startCommand(0, 0);
				busy = true;
			}
			// Connections bound before the service existed wait here until it is created; unbound
			// ones and ones already connected are skipped.
			if (service != null)
				for (ServiceConnection c : shadowApp.getBoundServiceConnections())
					if (!shadowApp.getUnboundServiceConnections().contains(c) && connected.add(c)) {
						c.onServiceConnected(serviceName, service.get().onBind(new Intent(app, AmsipService.class)));
						busy = true;
					}
			// Handles one recorded stop per round; a stop that arrives with no running service is
			// dropped, and the next start creates a new service.
			if (shadowApp.getNextStoppedService() != null && service != null) {
				service.destroy();
				service = null;
				busy = true;
			}
			while ((intent = shadowApp.getNextStartedActivity()) != null) {
				start(intent);
				busy = true;
			}
			// Iterates over a copy because end removes controllers from stack.
			for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(stack))
				if (c.get().isFinishing()) {
					end(c);
					busy = true;
				}
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				busy = true;
			}
		}
	}

	private void end(ActivityController<? extends Activity> c) {
		// Only the top is paused and stopped here; activities below it were already stopped by
		// start.
		boolean top = c == topController();
		if (top)
			c.pause().stop();
		c.destroy();
		stack.remove(c);
		// The activity below comes back only if it is not itself finishing; otherwise this loop
		// ends it next.
		if (top && !stack.isEmpty() && !topController().get().isFinishing())
			topController().restart().resume();
	}

	/**
	 * Pumps, letting 100 ms pass on the main looper's clock each round and a little real time
	 * for the network, until the condition holds; fails after timeoutMs of real time.
	 */
	public void waitUntil(String what, BooleanSupplier condition, long timeoutMs) {
		// The deadline is wall-clock time, apart from the looper's own clock.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			pump();
			// The condition is checked after each pump, so one that holds at the deadline still
			// passes.
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; top: " + top());
			// Each round moves the looper clock 100 ms and sleeps 20 ms of real time; a 5000 ms
			// timeout therefore allows at most about 250 rounds, about 25 s of looper time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Ends every activity and the service, as the system does when the process goes. */
	public void shutdown() {
		// Finishes from the top down; the pump that follows ends each one through end.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (!c.get().isFinishing())
				c.get().finish();
		}
		pump();
		if (service != null)
			service.destroy();
		service = null;
	}
}
