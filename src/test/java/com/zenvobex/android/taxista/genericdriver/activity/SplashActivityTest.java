package com.zenvobex.android.taxista.genericdriver.activity;

import com.zenvobex.android.taxista.genericdriver.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTest {

	@Test
	public void withoutStoredCredentialsSplashRoutesToLogin() {
		Robolectric.buildActivity(SplashActivity.class).setup();
		follow(LoginActivity.class);
	}
}
