package com.evsavo.project.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evsavo.project.AppHost;
import com.evsavo.project.R;
import com.evsavo.project.ui.fragment.HomeFragment;

import org.junit.Test;

public class MainActivityTest extends AppHost {

	@Test
	public void startsOnHomeAndOpensTheMenu() {
		MainActivity activity = startMain();
		View home = fragment(activity, HomeFragment.class).getView();
		assertEquals("---", ((TextView) home.findViewById(R.id.tv_curr_temp)).getText().toString());
		assertEquals(activity.getString(R.string.main_start_time_text), ((Button) home.findViewById(R.id.main_start_time_btn)).getText().toString());
		assertEquals(activity.getString(R.string.main_pop_record_text), ((TextView) home.findViewById(R.id.main_middle_text)).getText().toString());
		assertTrue(home.findViewById(R.id.main_progress_view).isShown());

		assertFalse(activity.getSlidingMenu().isMenuShowing());
		home.findViewById(R.id.action_left_layout).performClick();
		assertTrue(activity.getSlidingMenu().isMenuShowing());
		assertTrue(activity.findViewById(R.id.layout_menu).isShown());
	}
}
