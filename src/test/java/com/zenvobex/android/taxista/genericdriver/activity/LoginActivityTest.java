package com.zenvobex.android.taxista.genericdriver.activity;

import com.zenvobex.android.taxista.genericdriver.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class LoginActivityTest extends AppTest {

	@Test
	public void goodCredentialsReachMainWithTheSocketOpen() {
		MainActivity main = signInToMain();
		assertTrue(main.getDS().getCredentials().getEmail().equals(EMAIL));
	}
}
