/*
 * Plays puzzle lesson 8 through its screen. Picking each part's right choice must rebuild the
 * phrase in the question view. Finishing every phrase must then show the completion message and
 * store the lesson 8 score. The screen's position and lesson data are read from static fields of
 * the activity.
 */
package com.lanrinix.englishidioms2.study;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import com.lanrinix.englishidioms2.R;

import org.junit.Test;

public class AudioPuzzleTest extends StudyTest {

    /**
     * Taps the right choice of the current part.
     */
    private void pickRightPart(AudioPuzzleStudyActivity.PlaceholderFragment fragment) {
        for (int id : ANSWERS) {
            TextView choice = view(id);
            // If no answer view shows the text, nothing is tapped and the method returns silently.
            if (choice.getText().toString().equals(fragment.answers[0])) {
                click(id);
                return;
            }
        }
    }

    @Test
    public void rightPartsBuildThePhraseAndTheLastLessonCompletes() throws Exception {
        AudioPuzzleStudyActivity.PlaceholderFragment fragment = start(8);
        int parts = AudioPuzzleStudyActivity.lessons.getAnswersCount(0);
        for (int j = 0; j < parts; j++) {
            // The first part is picked at once; each later part is preceded by a tap on answer1.
            if (j > 0) {
                click(ANSWERS[0]);
            }
            pickRightPart(fragment);
        }
        // With every part right, the question view holds the full phrase, compared after trim.
        assertEquals(AudioPuzzleStudyActivity.lessons.getQuestionToPlay(0), text(R.id.question).trim());

        click(ANSWERS[0]);
        // i is the activity's static phrase index; the loop runs until it reaches 8, the number of
        // phrases kept.
        while (AudioPuzzleStudyActivity.i < 8) {
            pickRightPart(fragment);
            click(ANSWERS[0]);
        }
        // A perfect run counts every part, so right equals the total part count over all phrases.
        assertEquals(AudioPuzzleStudyActivity.lessons.getAnswersCount(), fragment.right);
        assertEquals(app.getString(R.string.completeExtra), text(R.id.question));
        // Completion writes the lesson 8 score into the progress file that Utils.setScore uses.
        assertEquals(8, app.getSharedPreferences("progress", Context.MODE_PRIVATE).getInt("score_8", 0));
    }
}
