/*
 * Tests lessons 3 and 7, which take spoken answers, and lesson 6's speech engine warnings. say()
 * taps the speak button and checks that a recognition request was started for a result. It then
 * feeds back a result holding one phrase and runs the main looper so the screen reacts. Lesson 3
 * also has a typed correction mode and a skip path at its end.
 */
package com.lanrinix.englishidioms2.study;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanrinix.englishidioms2.R;
import com.lanrinix.englishidioms2.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * TxtSr and PicSr: spoken and typed answers; and the TextToSpeech warnings.
 */
public class SpeechTest extends StudyTest {

    private void say(String words) {
        click(R.id.btnSpeak);
        // If the screen started nothing for a result, this is null and the next line fails.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
        // EXTRA_RESULTS holds the recognizer's candidate list; here it has only the given phrase.
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words)));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
    }

    @Test
    public void txtSrCountsARightSpokenAnswerAndMovesOn() throws Exception {
        TxtSrStudyActivity.PlaceholderFragment fragment = start(3);
        // The answer is padded with spaces and upper-cased and must still count as right.
        say(" " + TxtSrStudyActivity.lessons.getRightAnswer(0).toUpperCase() + " ");

        assertEquals(1, fragment.right);
        // wordIndex is the activity's static question index; 1 means the screen moved to task 1.
        assertEquals(1, TxtSrStudyActivity.wordIndex);
        assertEquals(TxtSrStudyActivity.lessons.getTask(1), text(R.id.question));
    }

    @Test
    public void txtSrLetsAMisheardAnswerBeCorrected() throws Exception {
        TxtSrStudyActivity.PlaceholderFragment fragment = start(3);
        // A wrong phrase opens correction mode: the text field shows the heard words and the first
        // choice is hidden.
        say("something else");
        EditText edit = view(R.id.editAnswer);
        assertEquals(View.VISIBLE, edit.getVisibility());
        assertEquals(View.GONE, view(R.id.answer1).getVisibility());
        assertEquals("something else", edit.getText().toString());

        click(R.id.check);
        // The toast repeats the checked text, then a period and the wrong-answer message; the
        // index stays at 0.
        assertEquals("something else. " + app.getString(R.string.your_answer_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals(0, TxtSrStudyActivity.wordIndex);

        // Typing the right answer and checking again scores it, moves on to question 1 and closes
        // correction mode.
        edit.setText(TxtSrStudyActivity.lessons.getRightAnswer(0));
        click(R.id.check);
        assertEquals(1, fragment.right);
        assertEquals(1, TxtSrStudyActivity.wordIndex);
        assertEquals(View.GONE, edit.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.answer1).getVisibility());
    }

    @Test
    public void txtSrSpeaksATappedChoiceAndToastsWithNoRecognizer() throws Exception {
        TxtSrStudyActivity.PlaceholderFragment fragment = start(3);
        // Tapping a choice speaks that choice, here the second one.
        click(R.id.answer2);
        assertEquals(TxtSrStudyActivity.lessons.getAnswers(0).split(";")[1], shadowOf(fragment.tts).getLastSpokenText());

        // With activity checks on, nothing resolves the recognizer intent, so the speak button
        // shows the not-supported toast.
        shadowOf(app).checkActivities(true);
        click(R.id.btnSpeak);
        assertEquals(app.getString(R.string.speech_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void txtSrSkipsToTheNextLessonOnceAndRetriesItsOwn() throws Exception {
        // Three raises from level 1 make level 4, so lesson 4 is open.
        for (int k = 1; k < 4; k++) {
            Utils.updateLevel(app);
        }
        start(3);
        // Eight taps on Next pass every question without answering.
        for (int k = 0; k < 8; k++) {
            click(R.id.next);
        }
        click(R.id.skip);
        assertStarts(PicTextStudyActivity.class, 4);
        click(R.id.skip);
        assertStarts(PicTextStudyActivity.class, 4);

        // Next on the result restarts lesson 3, so its title stays the third title.
        click(R.id.next);
        assertEquals(app.getResources().getStringArray(R.array.lessons)[2], TxtSrStudyActivity.lessons.getTitle());
    }

    @Test
    public void picSrShowsThePictureAndCountsARightSpokenAnswer() throws Exception {
        PicSrStudyActivity.PlaceholderFragment fragment = start(7);
        ImageView question = view(R.id.question);
        // The expected picture id is looked up by the question's name in mipmap.
        int picture = app.getResources().getIdentifier(PicSrStudyActivity.lessons.getQuestion(0), "mipmap", app.getPackageName());
        assertEquals(picture, shadowOf(question.getDrawable()).getCreatedFromResId());

        say(PicSrStudyActivity.lessons.getRightAnswer(0));
        assertEquals(1, fragment.right);
        assertEquals(1, PicSrStudyActivity.wordIndex);
    }

    @Test
    public void ttsInitFailureAndAMissingLanguageShowWarnings() throws Exception {
        TtsPicStudyActivity.PlaceholderFragment fragment = start(6);
        // An init error shows the failure dialog; a later success still checks the language and
        // shows its own dialog.
        shadowOf(fragment.tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.tts_init_failed_title), shadowOf(dialog).getTitle());

        shadowOf(fragment.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // In this environment the English check fails, so the title is the language code en
        // followed by the message.
        assertEquals("en " + app.getString(R.string.tts_lang_not_supported_title), shadowOf(dialog).getTitle());
    }
}
