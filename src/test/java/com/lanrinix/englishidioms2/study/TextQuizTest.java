/*
 * Tests lessons 1 and 2, which are tap-to-answer text quizzes, and the result screen that all
 * study screens share. A run of eight answers ends on a result whose text depends on the right
 * count and the lesson. The tests then check the stored level and score, and the Skip button's
 * three paths: free when the next lesson is open, paid with a coin, or sending the learner to the
 * coins screen. They also check that the promo button opens a store page or shows an offline
 * toast.
 */
package com.lanrinix.englishidioms2.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrinix.englishidioms2.R;
import com.lanrinix.englishidioms2.RewardSpendActivity;
import com.lanrinix.englishidioms2.Utils;
import com.lanrinix.englishidioms2.container.WordsContainer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * TextText and TextText2, and the result screen that every study screen shares: skip and promo.
 */
public class TextQuizTest extends StudyTest {

    @Test
    public void textTextShowsTheQuestionAndJudgesTaps() throws Exception {
        TextTextStudyActivity.PlaceholderFragment fragment = start(1);
        // The task may hold HTML, so it is compared after the same Html.fromHtml conversion.
        assertEquals(Html.fromHtml(fragment.lessons.getTask(0)).toString(), text(R.id.question));
        String[] answers = fragment.lessons.getAnswers(0).split(";");
        // Choices appear in stored order, one per answer view.
        for (int k = 0; k < answers.length; k++) {
            assertEquals(answers[k], text(ANSWERS[k]));
        }

        View right = answer(fragment.lessons, 0, true);
        assertEquals(R.drawable.green_round_background, background(right));

        click(R.id.next);
        right = answer(fragment.lessons, 1, false);
        assertEquals(R.drawable.green_round_background, background(right));
        assertEquals(R.drawable.red_round_background, background(view(ANSWERS[wrongIndex(fragment.lessons, 1)])));
        // Only the first answer was right, so the score is 1.
        assertEquals(1, fragment.right);
    }

    @Test
    public void textTextPerfectPassRaisesTheLevelAndOpensTheNextLesson() throws Exception {
        TextTextStudyActivity.PlaceholderFragment fragment = start(1);
        // A perfect run on lesson 1 shows the perfect-pass text with three stars as the bottom
        // compound drawable (index 3), raises the level to 2 and stores score 8.
        answerLesson(fragment.lessons, 8);

        assertEquals(app.getString(R.string.passPerfectExtra), text(R.id.question));
        TextView question = view(R.id.question);
        assertEquals(R.mipmap.stars_3, shadowOf(question.getCompoundDrawables()[3]).getCreatedFromResId());
        assertEquals(2, Utils.getLevel(app));
        assertEquals(8, app.getSharedPreferences("progress", Context.MODE_PRIVATE).getInt("score_1", 0));

        click(R.id.next);
        assertStarts(TextText2StudyActivity.class, 2);
    }

    @Test
    public void textText2MarksARightAnswerThatDiffersOnlyInCase() throws Exception {
        TextText2StudyActivity.PlaceholderFragment fragment = start(2);
        // Swaps in one item whose right answer differs only in case from the first choice, then
        // rebuilds the view with setUpTheory.
        fragment.lessons = new WordsContainer("Idioms at work", new String[]{"To stop working for the day|Call it a day;cut corners|call it a day"}, 2, 8);
        fragment.setUpTheory();
        click(R.id.answer1);
        // The tap counts as right, so this comparison ignores case.
        assertEquals(1, fragment.right);
        assertEquals(R.drawable.green_round_background, background(view(R.id.answer1)));
    }

    @Test
    public void textText2OnTheLastLessonReportsAFailAndStoresAPass() throws Exception {
        TextText2StudyActivity.PlaceholderFragment fragment = start(2);
        // currentPos 8 makes the screen treat this as the last lesson: 5 right fails, while 6
        // right completes and stores 6 under score_8.
        fragment.currentPos = 8;
        answerLesson(fragment.lessons, 5);
        assertEquals(app.getString(R.string.fail), text(R.id.question));

        fragment = start(2);
        fragment.currentPos = 8;
        answerLesson(fragment.lessons, 6);
        assertEquals(app.getString(R.string.completeExtra), text(R.id.question));
        assertEquals(6, app.getSharedPreferences("progress", Context.MODE_PRIVATE).getInt("score_8", 0));
    }

    private void failLessonTwo() throws Exception {
        TextText2StudyActivity.PlaceholderFragment fragment = start(2);
        // Five right of eight fails lesson 2 on a fresh level.
        answerLesson(fragment.lessons, 5);
    }

    @Test
    public void textText2FailKeepsTheLevelAndHidesThePromo() throws Exception {
        failLessonTwo();
        assertEquals(app.getString(R.string.fail), text(R.id.question));
        // The fail leaves level 1, shows Skip and hides the download promo.
        assertEquals(1, Utils.getLevel(app));
        assertEquals(View.VISIBLE, view(R.id.skip).getVisibility());
        assertEquals(View.GONE, view(R.id.download).getVisibility());
    }

    @Test
    public void skipIsFreeWhenTheNextLessonIsUnlocked() throws Exception {
        // Two raises make level 3, so lesson 3 is already open and Skip shows the plain next icon.
        Utils.updateLevel(app);
        Utils.updateLevel(app);
        failLessonTwo();
        ImageView skip = view(R.id.skip);
        assertEquals(R.mipmap.next, shadowOf(skip.getDrawable()).getCreatedFromResId());

        click(R.id.skip);
        assertStarts(TxtSrStudyActivity.class, 3);
        // The level stays 3 because the lesson was already open.
        assertEquals(3, Utils.getLevel(app));
    }

    @Test
    public void skipWithACoinSpendsItAndUnlocksTheNextLesson() throws Exception {
        Utils.updateLevel(app);
        // At level 2 with one coin, Skip spends the coin, opens lesson 3 and raises the level to
        // 3.
        Utils.updateSkipsCount(app, 1);
        failLessonTwo();

        click(R.id.skip);
        assertStarts(TxtSrStudyActivity.class, 3);
        assertEquals(0, Utils.getSkipsCount(app));
        assertEquals(3, Utils.getLevel(app));
    }

    @Test
    public void skipWithNoCoinsOpensTheCoinsScreen() throws Exception {
        // At level 2 with no coins, Skip opens the coins screen with CLEAR_TOP and leaves the
        // level at 2.
        Utils.updateLevel(app);
        failLessonTwo();

        click(R.id.skip);
        Intent intent = nextStarted();
        assertEquals(RewardSpendActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(2, Utils.getLevel(app));
    }

    @Test
    public void promoAfterAPassOpensTheStoreOrToastsOffline() throws Exception {
        TextTextStudyActivity.PlaceholderFragment fragment = start(1);
        // Six right of eight on lesson 1 is a plain pass, which shows the promo.
        answerLesson(fragment.lessons, 6);
        assertEquals(app.getString(R.string.passExtra), text(R.id.question));

        click(R.id.download);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The promo opens the store page of the other app named in resources, with further query
        // parameters after its id.
        assertTrue(intent.getDataString().startsWith("market://details?id=" + app.getString(R.string.otherApp) + "&"));

        // With no active network isOnline is false, so no intent starts and the no-internet toast
        // appears.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(R.id.download);
        assertNull(nextStarted());
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }
}
