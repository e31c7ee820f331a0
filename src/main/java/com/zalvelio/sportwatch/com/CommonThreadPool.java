/*
 * Holds one lazily created cached thread pool and the Application, which initApplication also
 * passes to BLEManager; getApplication returns null until initApplication runs.
 */
package com.zalvelio.sportwatch.com;

import android.app.Application;

import com.zalvelio.sportwatch.ble.BLEManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CommonThreadPool {
	private ExecutorService mThreadPool;
	private static CommonThreadPool mInstance;

	private CommonThreadPool() {
		mThreadPool = Executors.newCachedThreadPool();
	}

	public static CommonThreadPool getInstance() {
		if (mInstance == null) {
			mInstance = new CommonThreadPool();
		}
		return mInstance;
	}

	public WeakReference<Future<?>> submit(Runnable runable) {
		// The caller gets only a weak reference, so the Future may be collected and get() return
		// null unless it is held elsewhere.
		return new WeakReference<Future<?>>(mThreadPool.submit(runable));
	}
	
	public void shundown(){
		if(mThreadPool != null){
			mThreadPool.shutdown();
			// Clearing the instance makes the next getInstance build a fresh pool.
			mInstance = null;
		}
	}

	private static Application mApplication;

	public static void initApplication(Application aapplication) {
		mApplication = aapplication;
		BLEManager.initApplication(aapplication);
	}

	public static Application getApplication() {
		return mApplication;
	}
}
