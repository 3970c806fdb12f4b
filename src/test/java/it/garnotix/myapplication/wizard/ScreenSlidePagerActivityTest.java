/*
 * Follows the first start. LoginActivity starts the slide wizard, which shows its contents after a
 * 4-second logo phase. The test pages through five pages with the next button; finish stays hidden
 * until the last page, where next is hidden instead. Once finish is clicked, a second
 * LoginActivity starts no activity.
 */
package it.garnotix.myapplication.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** J2: the welcome slides the first start opens, paged to the fifth and finished; the next start skips them. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSlidePagerActivityTest {

    @Test
    public void welcomeSlidesShowOnceThenNotAgain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The wizard is built from the exact intent LoginActivity started.
        ScreenSlidePagerActivity wizard = Robolectric.buildActivity(ScreenSlidePagerActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        // The logo animation hands over to the slides after 4 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.activity_screen_slide_contents).getVisibility());

        ViewPager pager = wizard.findViewById(R.id.pager);
        View next = wizard.findViewById(R.id.next_slide_button);
        View finish = wizard.findViewById(R.id.finishButton);
        // Five pages, numbered 0 to 4.
        assertEquals(5, pager.getAdapter().getCount());
        for (int page = 0; page < 4; page++) {
            assertEquals(page, pager.getCurrentItem());
            assertEquals(View.GONE, finish.getVisibility());
            next.performClick();
            // The looper is idled after each click, so the pager has moved before the next page
            // number is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(4, pager.getCurrentItem());
        assertEquals(View.GONE, next.getVisibility());
        finish.performClick();
        // Finish closes the wizard.
        assertTrue(wizard.isFinishing());

        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The second start opens no wizard, so finishing left a record that outlives both
        // activities.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
