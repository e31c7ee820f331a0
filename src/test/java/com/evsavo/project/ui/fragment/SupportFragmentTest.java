/*
 * Robolectric tests of the support section. They cover the model list opened from the side menu
 * and the ItemActivity that copies a model's PDF manual into external storage and shows it with a
 * page counter. They also cover leaving that screen early. manual() polls until the support view
 * holds the reader and the counter, and assertManual compares the copied file byte for byte with
 * an asset. manualFor builds the same intent the model list sends, so the manual screen can be
 * opened directly.
 */
package com.evsavo.project.ui.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsavo.project.AppHost;
import com.evsavo.project.R;
import com.evsavo.project.ui.ItemActivity;
import com.evsavo.project.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

public class SupportFragmentTest extends AppHost {

	@Test
	public void modelOpensItsManualWithPageCounter() throws Exception {
		MainActivity main = startMain();
		// The side menu is shown first so the support entry can be clicked; the model list then
		// shows all three model rows.
		main.showOrHideMenu();
		main.findViewById(R.id.menu_support).performClick();
		idle();
		View list = fragment(main, ModelListFragment.class).getView();
		for (int id : new int[] {R.id.set_model_2239, R.id.set_model_2273, R.id.set_model_5309295}) {
			assertTrue(list.findViewById(id).isShown());
		}
		list.findViewById(R.id.set_model_2239).performClick();
		// Only the model extra and the target class of the started intents are checked, and the
		// 2273 intent is reused to build the manual screen.
		assertEquals("2239", shadowOf(main).getNextStartedActivity().getStringExtra("device_model"));
		list.findViewById(R.id.set_model_2273).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ItemActivity.class.getName(), intent.getComponent().getClassName());

		ItemActivity item = Robolectric.buildActivity(ItemActivity.class, intent).setup().get();
		ViewGroup pdf = manual(item);
		// In the default locale the English manual is copied under its own name, and the reader
		// starts on page 1 of 3.
		assertManual(item, "EM2273_en.pdf", "EM2273_en.pdf");
		TextView counter = (TextView) pdf.getChildAt(1);
		assertEquals("1 / 3", counter.getText().toString());
		View reader = pdf.getChildAt(0);
		// A right-to-left swipe turns one page forward, a third one at the last page stays on 3 /
		// 3, and a left-to-right swipe goes back a page.
		swipe(reader, 600, 100);
		assertEquals("2 / 3", counter.getText().toString());
		swipe(reader, 600, 100);
		swipe(reader, 600, 100);
		assertEquals("3 / 3", counter.getText().toString());
		swipe(reader, 100, 600);
		assertEquals("2 / 3", counter.getText().toString());
	}

	@Test
	@Config(qualifiers = "de")
	public void manualFallsBackToEnglish() throws Exception {
		// each model falls back to its own English manual
		String[][] models = { { "2239", "de.pdf", "en.pdf" }, { "2273", "EM2273_de.pdf", "EM2273_en.pdf" }, { "5309295", "5309295_de.pdf", "5309295_en.pdf" } };
		for (String[] m : models) {
			ItemActivity item = Robolectric.buildActivity(ItemActivity.class, manualFor(m[0])).setup().get();
			assertEquals("1 / 3", ((TextView) manual(item).getChildAt(1)).getText().toString());
			// In German the copy carries the German file name but holds the English asset's bytes,
			// and it still opens at 1 / 3.
			assertManual(item, m[1], m[2]);
		}
	}

	@Test
	public void leavingBeforeTheManualShowsIsHarmless() {
		// AsyncTask work runs inline, and the controller stops at resume. After destroy, the idled
		// work adds neither reader nor counter to the view.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// the copy is done, the screen goes before it shows the manual
		ActivityController<ItemActivity> screen = Robolectric.buildActivity(ItemActivity.class, manualFor("2273")).create().start().resume();
		ViewGroup pdf = screen.get().findViewById(R.id.support_pdf_view);
		screen.pause().stop().destroy();
		idle();
		assertEquals(0, pdf.getChildCount());
	}

	private static Intent manualFor(String model) {
		// The support item key and the model number as device_model, the same extras the model
		// list puts on its intent.
		return new Intent().putExtra(ItemActivity.KEY_ITEM, ItemActivity.SET_SURPPORT).putExtra("device_model", model);
	}

	/** Waits for the copy, which runs on a pool thread, and the reader it then adds. */
	private static ViewGroup manual(ItemActivity item) throws Exception {
		ViewGroup pdf = item.findViewById(R.id.support_pdf_view);
		// Polls up to 500 times at 20 ms, about 10 s, until two children exist; index 0 is the
		// reader and index 1 the page counter.
		for (int i = 0; i < 500 && pdf.getChildCount() < 2; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(2, pdf.getChildCount());
		return pdf;
	}

	private static void assertManual(ItemActivity item, String copy, String asset) throws Exception {
		try (InputStream in = item.getAssets().open(asset)) {
			// The copy is looked for under the external files directory BBQ/support/.
			// try-with-resources closes the asset stream even when the bytes differ.
			File file = new File(item.getExternalFilesDir("BBQ" + File.separator + "support" + File.separator), copy);
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
		}
	}

	private static void swipe(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// A DOWN and an UP 100 ms apart at y 300 with no MOVE between them; fromX greater than toX
		// is a leftward swipe.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 300, 0));
	}
}
