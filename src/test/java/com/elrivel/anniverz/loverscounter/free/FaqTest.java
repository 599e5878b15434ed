/*
 * Checks the FAQ screen built from the test server's answer: five entries listed, answers folded
 * until their question is tapped and folded again by a second tap, and toggling that follows the
 * entry a recycled row is bound to. A stopped server or an empty reply each show an error toast
 * and finish the screen.
 */
package com.elrivel.anniverz.loverscounter.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FaqTest extends AppTestCase {

	private TextView text(ListView list, int row, int child) {
		// Child 0 of a row is the question and child 1 the answer.
		return (TextView) ((ViewGroup) list.getChildAt(row)).getChildAt(child);
	}

	@Test
	public void theServersEntriesAreListedAndATapExpandsAnAnswer() throws Exception {
		FaqActivity faq = start(FaqActivity.class);
		waitFor("the entries", () -> faq.getListAdapter() != null);
		ListView list = faq.getListView();
		assertEquals(5, list.getCount());
		// getCount counts adapter items, while child rows exist only after layout, so the rows are
		// waited for separately.
		waitFor("the rows", () -> list.getChildCount() == 5);
		assertEquals("How does the love score work?", text(list, 0, 0).getText().toString());
		assertEquals(View.GONE, text(list, 1, 1).getVisibility());
		// answers are shown as HTML on every row, the first ones too
		assertTrue(text(list, 3, 1).getText().toString().endsWith("Enter both to confirm."));

		text(list, 1, 0).performClick();
		waitFor("the answer", () -> text(list, 1, 1).getVisibility() == View.VISIBLE);
		assertTrue(text(list, 1, 1).getText().toString().startsWith("When neither of you logs an activity for a week"));
		assertEquals(View.GONE, text(list, 0, 1).getVisibility());

		text(list, 1, 0).performClick();
		waitFor("the answer folded", () -> text(list, 1, 1).getVisibility() == View.GONE);

		// a row that the list recycles for another entry toggles that entry
		((ViewGroup) faq.getListAdapter().getView(4, list.getChildAt(0), list)).getChildAt(0).performClick();
		waitFor("the recycled row's answer", () -> text(list, 4, 1).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, text(list, 0, 1).getVisibility());
	}

	@Test
	public void aServerFailureOrAnEmptyAnswerShowsItsToastAndCloses() throws Exception {
		// With the server stopped, the screen's request fails.
		mServer.stop();
		FaqActivity faq = start(FaqActivity.class);
		waitFor("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(faq.getString(R.string.error_server_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(faq.isFinishing());

		// Clears the earlier toast, so the next wait cannot pass on it.
		ShadowToast.reset();
		answerAllWith("");
		FaqActivity empty = start(FaqActivity.class);
		waitFor("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(empty.isFinishing());
	}
}
