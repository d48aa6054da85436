/*
 * Checks that LoginActivity shows no update dialog while the versions match. When the server
 * reports a higher version code, a pause and resume shows an update dialog that cannot be
 * cancelled.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.app.AlertDialog;

import com.zenvobex.android.taxista.genericdriver.AppTest;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class UpdateCheckTest extends AppTest {

	@Test
	public void aNewerVersionShowsAnUncancellableDialogOnResume() throws Exception {
		ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
		// About a second of idling and sleeping, 20 rounds of 50 ms each, gives the check at start
		// time room to finish before the test asserts that no dialog appeared.
		for (int i = 0; i < 20; i++) {
			idle(50);
			Thread.sleep(50);
		}
		assertNull("same version: no dialog", ShadowAlertDialog.getLatestAlertDialog());
		int appVersion = server.store.company.versionCode;
		// The finally block restores the version even if the wait fails, so later tests see the
		// original value.
		server.setVersionCode(appVersion + 1);
		try {
			screen.pause().resume();
			waitUntil("update dialog", new Callable<Boolean>() {
				public Boolean call() {
					return ShadowAlertDialog.getLatestAlertDialog() != null;
				}
			});
		} finally {
			server.setVersionCode(appVersion);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(server.store.company.updateContent, shadowOf(dialog).getMessage().toString());
		assertFalse(shadowOf(dialog).isCancelable());
	}
}
