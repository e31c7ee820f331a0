package com.evsavo.project;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.evsavo.project.app.MainApplication;
import com.evsavo.project.ui.ItemActivity;
import com.evsavo.project.ui.MainActivity;
import com.evsavo.project.utils.ALocationManager;
import com.evsavo.project.utils.RunningPool;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * What the phone does for the tests: Bluetooth on, the app's singletons fresh for each test (the
 * app's classes stay loaded between tests), and the app started as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

	public static final String MAC = "C0:FF:EE:00:00:01";

	@Before
	public void freshPhone() throws Exception {
		// Static fields survive between tests, so the app's singletons are cleared before each
		// one.
		reset(RunningPool.class, "instance");
		reset(ALocationManager.class, "mInstance");
		MainApplication.isUnbound = false;
		MainApplication.isNofity = false;
		// Turned on for every test, since search and auto-connect give up when Bluetooth is off.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// the animation clock keeps an earlier test's later time until read outside a frame
		AnimationUtils.currentAnimationTimeMillis();
	}

	private static void reset(Class<?> type, String field) throws Exception {
		// Throws NoSuchFieldException if the field is renamed.
		Field f = type.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	public static MainActivity startMain() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the startup work the activity posted to the main looper.
		idle();
		return activity;
	}

	public static void idle() {
		// Runs only the tasks that are already due; delayed tasks wait for idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long millis) {
		// Moves the clock forward, which runs delayed tasks such as the 10 s scan timer.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		// Returns null when no fragment of that type is attached.
		return null;
	}

	/** Opens a row of the settings screen as the user does: side menu, Settings, the row. **/
	public static ActivityController<ItemActivity> openSetItem(MainActivity main, int row) {
		main.findViewById(R.id.menu_set).performClick();
		idle();
		main.findViewById(row).performClick();
		// Built from the intent that the settings row fired.
		ActivityController<ItemActivity> item = Robolectric.buildActivity(ItemActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		idle();
		return item;
	}
}
