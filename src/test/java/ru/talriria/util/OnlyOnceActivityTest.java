package ru.talriria.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnlyOnceActivityTest {

	@Test
	public void hiddenForGoodAfterHideButton() {
		OnlyOnceActivity notice = Robolectric.buildActivity(OnlyOnceActivity.class).setup().get();
		assertFalse(notice.isFinishing());
		// Back is consumed and does not close the notice.
		assertTrue(notice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(notice.isFinishing());
		ViewGroup layout = (ViewGroup) ((ViewGroup) notice.findViewById(android.R.id.content)).getChildAt(0);
		// The second child of the layout is the hide button.
		layout.getChildAt(1).performClick();
		assertTrue(notice.isFinishing());

		// A fresh launch now finishes at once, so the hidden state outlives the instance.
		assertTrue(Robolectric.buildActivity(OnlyOnceActivity.class).setup().get().isFinishing());
	}

	@Test
	public void leavingTheNoticeHidesIt() {
		// Pausing alone is enough to hide the notice for later launches.
		Robolectric.buildActivity(OnlyOnceActivity.class).setup().pause();
		assertTrue(Robolectric.buildActivity(OnlyOnceActivity.class).setup().get().isFinishing());
	}
}
