/*
 * Tests lessons 4, 5 and 6, whose questions or choices are mipmap pictures named by the lesson
 * text. The helpers resolve a name to a mipmap id and read which resource an ImageView's drawable
 * was created from, so a shown picture is compared by id. The lesson 6 test drives the speech
 * engine's init by hand and reads what it last spoke.
 */
package com.lanrinix.englishidioms2.study;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;

import com.lanrinix.englishidioms2.R;
import com.lanrinix.englishidioms2.Utils;
import com.lanrinix.englishidioms2.container.WordsContainer;

import org.junit.Test;

/**
 * PicText, TextPic and TtsPic: pictures as questions or answers.
 */
public class PictureTest extends StudyTest {

    /**
     * Returns 0 when no mipmap has that name.
     */
    private int picture(String name) {
        return app.getResources().getIdentifier(name, "mipmap", app.getPackageName());
    }

    private int shown(int id) {
        // Robolectric's drawable shadow records the resource id the drawable was loaded from.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void picTextShowsThePictureAndEndsAfterEightAnswers() throws Exception {
        PicTextStudyActivity.PlaceholderFragment fragment = start(4);
        assertEquals(picture(fragment.lessons.getQuestion(0)), shown(R.id.question));
        // Choices appear in stored order, so the fourth text choice is shown in answer4.
        assertEquals(fragment.lessons.getAnswers(0).split(";")[3], text(R.id.answer4));

        // All eight answered right: the question view is hidden and the tip shows the perfect-pass
        // message.
        answerLesson(fragment.lessons, 8);
        assertEquals(View.GONE, view(R.id.question).getVisibility());
        assertEquals(app.getString(R.string.passPerfectExtra), text(R.id.tip));
    }

    @Test
    public void textPicShowsFourPicturesAndJudgesThem() throws Exception {
        TextPicStudyActivity.PlaceholderFragment fragment = start(5);
        WordsContainer lessons = fragment.lessons;
        assertEquals(lessons.getQuestion(0), text(R.id.question));
        String[] answers = lessons.getAnswers(0).split(";");
        for (int k = 0; k < 4; k++) {
            assertEquals(picture(answers[k]), shown(ANSWERS[k]));
        }

        // Tapping the right picture turns it green. After Next, a wrong tap marks the right
        // picture green and the tapped one red, leaving the right count at 1.
        assertEquals(R.drawable.green_round_background, background(answer(lessons, 0, true)));
        click(R.id.next);
        View right = answer(lessons, 1, false);
        assertEquals(R.drawable.green_round_background, background(right));
        assertEquals(R.drawable.red_round_background, background(view(ANSWERS[wrongIndex(lessons, 1)])));
        assertEquals(1, fragment.right);
    }

    @Test
    public void textPicOpensTheNextLessonOnceAndRetriesItsOwn() throws Exception {
        // Five raises from level 1 make level 6, so lesson 6 is already open when lesson 5 ends.
        for (int k = 1; k < 6; k++) {
            Utils.updateLevel(app);
        }
        TextPicStudyActivity.PlaceholderFragment fragment = start(5);
        // Skip opens lesson 6 on both taps, because the unlocked lesson costs nothing and can be
        // opened again.
        answerLesson(fragment.lessons, 5);
        click(R.id.skip);
        assertStarts(TtsPicStudyActivity.class, 6);
        click(R.id.skip);
        assertStarts(TtsPicStudyActivity.class, 6);

        // Next on this result restarts lesson 5 in place with its own title; after a perfect run,
        // each further Next opens lesson 6.
        click(R.id.next);
        assertEquals(app.getResources().getStringArray(R.array.lessons)[4], activity.getTitle().toString());
        answerLesson(fragment.lessons, 8);
        click(R.id.next);
        assertStarts(TtsPicStudyActivity.class, 6);
        click(R.id.next);
        assertStarts(TtsPicStudyActivity.class, 6);
    }

    @Test
    public void ttsPicSpeaksEachQuestionAndAgainOnPlay() throws Exception {
        TtsPicStudyActivity.PlaceholderFragment fragment = start(6);
        // Init success is delivered through the shadow's listener, after which question 0 is
        // spoken.
        shadowOf(fragment.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(TtsPicStudyActivity.lessons.getQuestion(0), shadowOf(fragment.tts).getLastSpokenText());

        click(R.id.next);
        assertEquals(TtsPicStudyActivity.lessons.getQuestion(1), shadowOf(fragment.tts).getLastSpokenText());
        // Clearing first proves that tapping the question speaks again rather than leaving the
        // earlier text.
        shadowOf(fragment.tts).clearLastSpokenText();
        click(R.id.question);
        assertEquals(TtsPicStudyActivity.lessons.getQuestion(1), shadowOf(fragment.tts).getLastSpokenText());
    }
}
