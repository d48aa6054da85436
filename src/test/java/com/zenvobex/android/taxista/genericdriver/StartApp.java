package com.zenvobex.android.taxista.genericdriver;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.activity.LoginActivity;
import com.zenvobex.android.taxista.genericdriver.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): the dispatch-server replacement on loopback,
 * then the manifest's launcher activity in Robolectric, the app's host here. A driver's way in is
 * followed screen by screen; each is printed (activity and visible texts) and drawn to target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	private int screensShown = 0;

	@Test
	public void start() throws Exception {
		show(Robolectric.buildActivity(SplashActivity.class).setup().get());
		LoginActivity login = follow(LoginActivity.class);
		show(login);
		show(signIn(login));
	}

	private void show(Activity screen) throws Exception {
		idle(100);
		StringBuilder texts = new StringBuilder();
		View root = screen.getWindow().getDecorView();
		collect(root, texts);
		System.out.println("SCREEN " + screen.getClass().getSimpleName() + ":" + texts);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap png = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(png));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, (++screensShown) + "-" + screen.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  drawn to " + file);
	}

	private static void collect(View view, StringBuilder texts) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append(" [").append(((TextView) view).getText()).append("]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
	}
}
