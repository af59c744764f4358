/*
 * Robolectric tests for the launcher and the level, coin and shuffle rules; each test starts from
 * empty progress.
 */
package com.lanrinix.englishidioms2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lanrinix.englishidioms2.study.TextText2StudyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherOpensTheCurrentLessonAndCloses() {
        // Raising the level to 2 must open the activity that R.array.lesson_activities lists
        // second, with pos 2, and finish the launcher.
        Utils.updateLevel(app);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();

        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(TextText2StudyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("pos", 0));
        assertTrue(start.isFinishing());
    }

    @Test
    public void coinsAndLevelRules() {
        assertEquals(1, Utils.getLevel(app));
        assertEquals(0, Utils.getSkipsCount(app));
        assertFalse(Utils.isSkipAvailable(app));

        // 2 then -1 leaves 1 coin, which is enough for a skip; the next -1 reaches 0 and
        // isSkipAvailable turns false.
        Utils.updateSkipsCount(app, 2);
        Utils.updateSkipsCount(app, -1);
        Utils.updateLevel(app);
        assertTrue(Utils.isSkipAvailable(app));
        assertEquals(1, Utils.getSkipsCount(app));
        assertEquals(2, Utils.getLevel(app));

        Utils.updateSkipsCount(app, -1);
        assertFalse(Utils.isSkipAvailable(app));
    }

    @Test
    public void shuffleKeepsTheFirstItemsAndEveryItem() {
        String[] parts = {"right", "a", "b", "c", "d"};
        for (int k = 0; k < 20; k++) {
            // Repeated because a single shuffle could keep the order by chance. Index 0 must stay
            // in place, and sorting the tail must give back the same items.
            String[] shuffled = Utils.shuffle(parts, 1);
            assertEquals("right", shuffled[0]);
            Arrays.sort(shuffled, 1, shuffled.length);
            assertArrayEquals(new String[]{"right", "a", "b", "c", "d"}, shuffled);
        }
        // The input array keeps its order because shuffle works on a clone.
        assertArrayEquals(new String[]{"right", "a", "b", "c", "d"}, parts);
    }
}
