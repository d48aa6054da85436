// Replacement for the maker's me.android.tools view binding, written from this project's callers:
// @Content fields get the view whose id name is the field name, @Listener methods x_OnClick(View) become
// click listeners of the view whose id name is x.
package me.android.tools.reflect;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Inject {

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Content {
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Listener {
	}

	private static final String CLICK_SUFFIX = "_OnClick";

	public static void into(Activity activity) {
		into(activity, activity, activity.getWindow().getDecorView());
	}

	public static void into(final Object target, Context context, View view) {
		for (Class<?> c = target.getClass(); c != null && c != Object.class
				&& !c.getName().startsWith("android."); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (!field.isAnnotationPresent(Content.class))
					continue;
				View found = find(context, view, field.getName());
				if (found == null)
					continue;
				try {
					field.setAccessible(true);
					field.set(target, found);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
			for (final Method method : c.getDeclaredMethods()) {
				String name = method.getName();
				if (!method.isAnnotationPresent(Listener.class) || !name.endsWith(CLICK_SUFFIX))
					continue;
				View found = find(context, view, name.substring(0, name.length() - CLICK_SUFFIX.length()));
				if (found == null)
					continue;
				method.setAccessible(true);
				found.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							method.invoke(target, v);
						} catch (InvocationTargetException e) {
							Throwable cause = e.getCause();
							if (cause instanceof RuntimeException)
								throw (RuntimeException) cause;
							if (cause instanceof Error)
								throw (Error) cause;
							throw new RuntimeException(cause);
						} catch (IllegalAccessException e) {
							throw new RuntimeException(e);
						}
					}
				});
			}
		}
	}

	private static View find(Context context, View root, String idName) {
		int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
		return id == 0 || root == null ? null : root.findViewById(id);
	}
}
