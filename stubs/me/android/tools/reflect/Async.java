// Replacement for the maker's me.android.tools async proxy, written from this project's callers: a call whose
// last argument is an Async.Observer runs on a background thread and reports through the given executor.
package me.android.tools.reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Async {

	public interface Observer<T> {
		void onResult(T result);

		void onError(Throwable error);
	}

	private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

	private final Executor mResultExecutor;

	public Async(Executor resultExecutor) {
		mResultExecutor = resultExecutor;
	}

	@SuppressWarnings("unchecked")
	public <T> T wrap(Class<T> iface, final T impl) {
		return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface },
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
						if (args != null && args.length > 0 && args[args.length - 1] instanceof Observer) {
							final Observer<Object> observer = (Observer<Object>) args[args.length - 1];
							BACKGROUND.execute(new Runnable() {
								@Override
								public void run() {
									try {
										final Object result = method.invoke(impl, args);
										mResultExecutor.execute(new Runnable() {
											@Override
											public void run() {
												observer.onResult(result);
											}
										});
									} catch (Throwable t) {
										final Throwable error = t instanceof InvocationTargetException ? t.getCause() : t;
										mResultExecutor.execute(new Runnable() {
											@Override
											public void run() {
												observer.onError(error);
											}
										});
									}
								}
							});
							return null;
						}
						try {
							return method.invoke(impl, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				});
	}
}
