/*
 * Robolectric tests drive the study screens through the StudyTest helpers (start, click,
 * nextStarted) and check the dialogs, started intents and coins screen that result. The first test
 * starts the same lesson twice to see whether its tip is remembered. The second builds the theory
 * screen from the intent the help button captured. The third sets the skips count before the coins
 * screen is built.
 */
package com.lanrinix.englishidioms2.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.lanrinix.englishidioms2.R;
import com.lanrinix.englishidioms2.RewardSpendActivity;
import com.lanrinix.englishidioms2.TheoryActivity;
import com.lanrinix.englishidioms2.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * First-run tips, the theory opened by the help button, and the coins screen.
 */
public class TipsTheoryCoinsTest extends StudyTest {

    @Test
    public void aTipShowsOncePerId() throws Exception {
        start(1);
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.txt_pic_1), shadowOf(tip).getMessage());
        // The number of shown dialogs is saved so the second start of lesson 1 can be proved to
        // add none.
        int shown = ShadowDialog.getShownDialogs().size();

        start(1);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // Answering then shows a dialog with a different message, so a tip already seen does not
        // block later dialogs.
        click(R.id.answer1);
        assertEquals(app.getString(R.string.common_2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void helpOpensTheTheoryOfItsLesson() throws Exception {
        TextText2StudyActivity.PlaceholderFragment fragment = start(2);
        click(R.id.help);
        Intent intent = nextStarted();
        assertEquals(TheoryActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("showTips", false));

        TheoryActivity theory = Robolectric.buildActivity(TheoryActivity.class, intent).setup().get();
        // Starting lesson 2 expects the title at index 1 of the lessons array.
        assertEquals(app.getResources().getStringArray(R.array.lessons)[1], theory.getTitle().toString());
        String text = ((TextView) theory.findViewById(R.id.theory)).getText().toString();
        // The theory text must contain each of the first eight pairs, written as answer, dash,
        // question.
        for (int i = 0; i < 8; i++) {
            assertTrue(text.contains(fragment.lessons.getRightAnswer(i) + " - " + fragment.lessons.getQuestion(i)));
        }
    }

    @Test
    public void coinsScreenShowsTheCountAndToastsWithNoVideo() {
        Utils.updateSkipsCount(app, 2);
        RewardSpendActivity coins = Robolectric.buildActivity(RewardSpendActivity.class).setup().get();
        TextView count = coins.findViewById(R.id.coins);
        assertEquals(app.getString(R.string.coins, 2), count.getText().toString());

        coins.findViewById(R.id.watch).performClick();
        assertEquals(app.getString(R.string.no_video), ShadowToast.getTextOfLatestToast());
        // With no video shown, the count stays at 2.
        assertEquals(2, Utils.getSkipsCount(app));
    }
}
