/*
 * Checks that the intro finishes from the skip button, and from the done button after two next
 * clicks, but not from the next clicks alone.
 */
package com.solsavia.headphoneconnect.main.start;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solsavia.headphoneconnect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void skipAndDoneCloseTheIntro() {
        IntroActivity skipped = Robolectric.buildActivity(IntroActivity.class).setup().get();
        skipped.findViewById(R.id.skip).performClick();
        assertTrue(skipped.isFinishing());

        IntroActivity done = Robolectric.buildActivity(IntroActivity.class).setup().get();
        done.findViewById(R.id.next).performClick();
        // Two next clicks move through the pages without finishing; only done closes the intro
        // here.
        done.findViewById(R.id.next).performClick();
        assertFalse(done.isFinishing());
        done.findViewById(R.id.done).performClick();
        assertTrue(done.isFinishing());
    }
}
