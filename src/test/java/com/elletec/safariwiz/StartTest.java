/*
 * Robolectric tests of the app's entry screens: the splash screen routes to onboarding on the
 * first launch and to login after that, the onboarding pager steps through three slides with its
 * dots, Next and Back buttons, and the posts screen opens.
 */
package com.elletec.safariwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elletec.safariwiz.activityViews.DriverMapActivity;
import com.elletec.safariwiz.activityViews.PostsActivity;
import com.elletec.safariwiz.activityViews.SplashActivity;
import com.elletec.safariwiz.activityViews.UserLogin;
import com.elletec.safariwiz.activityViews.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Drains the looper and checks for a started activity up to 100 times, 50 ms apart (about 5
     * s), and returns null on timeout, which makes the caller fail with an exception.
     */
    static Intent waitForNextActivity(android.app.Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null)
                return next;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void splashOpensWelcomeOnFirstLaunchAndLoginAfter() throws Exception {
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(WelcomeActivity.class.getName(), waitForNextActivity(first).getComponent().getClassName());

        // The second splash runs in the same test after the first, so it sees what the first
        // launch left and must route to login.
        SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(UserLogin.class.getName(), waitForNextActivity(second).getComponent().getClassName());
    }

    @Test
    public void onboardingMovesThroughThreeSlides() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = welcome.findViewById(R.id.welcome_screen_view_pager);
        LinearLayout dots = welcome.findViewById(R.id.indicator_container);
        Button back = welcome.findViewById(R.id.welcome_screen_back_btn);
        Button next = welcome.findViewById(R.id.welcome_screen_next_btn);
        // The colour of the dot for the current slide.
        int active = welcome.getResources().getColor(R.color.colorPrimaryDark);

        assertEquals(3, dots.getChildCount());
        assertEquals(active, ((TextView) dots.getChildAt(0)).getCurrentTextColor());

        // Two Next clicks move the pager from slide 0 to slide 2, the last, where Next reads
        // Finish and the third dot is active.
        next.performClick();
        next.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(active, ((TextView) dots.getChildAt(2)).getCurrentTextColor());
        assertEquals("Finish", next.getText().toString());

        back.performClick();
        assertEquals(1, pager.getCurrentItem());
        back.performClick();
        assertEquals("Skip", back.getText().toString());
        // At slide 0 the Back button reads Skip, and clicking it starts DriverMapActivity.
        back.performClick();
        Intent skip = shadowOf(welcome).getNextStartedActivity();
        assertEquals(DriverMapActivity.class.getName(), skip.getComponent().getClassName());
    }

    @Test
    public void postsActivityOpens() {
        PostsActivity posts = Robolectric.buildActivity(PostsActivity.class).setup().get();
        // Only checks that the layout was inflated.
        assertNotNull(posts.getWindow().getDecorView().findViewById(android.R.id.content));
    }
}
