package com.zenvobex.android.taxista.genericdriver;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.zenvobex.android.taxista.genericdriver.activity.LoginActivity;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import dispatch.DispatchServer;
import dispatch.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: one dispatch-server replacement on a free loopback port for the whole run
 * (the app reads its address from the dispatch.server setting), and helpers that let the main
 * looper and the app's background calls run until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	public static final DispatchServer server = startServer();
	/** The seed's dispatcher driver (stubs/dispatch/seed.json). */
	public static final String EMAIL = "ana.garcia@taxiline.test", PASSWORD = "secret1", DRIVER_ID = "101";

	private static DispatchServer startServer() {
		for (int port = 20000 + (int) (Math.random() * 20000); ; port += 2) {
			try (ServerSocket a = new ServerSocket(port); ServerSocket b = new ServerSocket(port + 1)) {
			} catch (Exception busy) {
				continue;
			}
			System.setProperty("dispatch.server", "127.0.0.1:" + port);
			try {
				return DispatchServer.start(port);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** A phone starts each process with fresh app singletons; Robolectric keeps them between tests. */
	@Before
	public void resetSession() {
		ReflectionHelpers.setStaticField(DriverSocketMessageSender.class, "mInstance", null);
		ReflectionHelpers.setField(DriverMessageHandler.instance(), "reconnectHandler", null);
		MainActivity.displayingTrip = false;
		DriverMessageHandler.instance().setActivity(null);
		if (DriverMessageHandler.mConnection.isConnected())
			DriverMessageHandler.mConnection.disconnect();
	}

	private static ServiceController<PushLocationService> pushService;
	/** Operations a test adds to the server; removed afterwards, so no later session sees them. */
	protected static final List<Store.Operation> made = new ArrayList<Store.Operation>();

	@After
	public void closeSocket() {
		synchronized (server.store) {
			server.store.operations.removeAll(made);
		}
		made.clear();
		if (pushService != null)
			pushService.destroy();
		pushService = null;
		resetSession();
	}

	/** Runs the main looper (advancing its clock) and waits for background calls until cond holds. */
	public static void waitUntil(String what, Callable<Boolean> cond) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!cond.call()) {
				if (System.currentTimeMillis() > end)
					fail("timed out waiting for " + what);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(20);
			}
		} catch (RuntimeException | AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Signs in through the login screen as a driver does and waits for the main screen's socket. */
	public static MainActivity signInToMain() {
		return signIn(Robolectric.buildActivity(LoginActivity.class).setup().get());
	}

	public static MainActivity signIn(LoginActivity login) {
		login.mEmail.setText(EMAIL);
		login.mPassword.setText(PASSWORD);
		login.login.performClick();
		MainActivity main = follow(MainActivity.class);
		startPushService();
		waitUntil("socket open", new Callable<Boolean>() {
			public Boolean call() {
				return DriverMessageHandler.instance().isConnected() && server.sockets.isConnected(DRIVER_ID);
			}
		});
		return main;
	}

	/** Runs the PushLocationService that the app asked the host to start, as the host would. */
	public static ServiceController<PushLocationService> startPushService() {
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull("no service started", start);
		pushService = Robolectric.buildService(PushLocationService.class, start).create().startCommand(0, 1);
		return pushService;
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The host's controller of the screen that follow brought up last, to pause or destroy it. */
	public static ActivityController<? extends Activity> shown;

	/** Waits for the app to start an activity of the given class and brings it up as the host would. */
	public static <T extends Activity> T follow(final Class<T> screen) {
		final Intent[] next = new Intent[1];
		final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		waitUntil("start of " + screen.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				Intent i;
				while ((i = app.getNextStartedActivity()) != null) {
					if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
						next[0] = i;
						return true;
					}
				}
				return false;
			}
		});
		assertNotNull(next[0]);
		assertEquals(screen.getName(), next[0].getComponent().getClassName());
		ActivityController<T> brought = Robolectric.buildActivity(screen, next[0]).setup();
		shown = brought;
		return brought.get();
	}
}
