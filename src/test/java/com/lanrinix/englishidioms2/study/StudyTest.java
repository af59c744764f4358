/*
 * Base class for the study screen tests. start() builds the intent exactly as the launcher does,
 * loads the activity class by name, runs the activity through its lifecycle and returns the
 * fragment in R.id.container. click() runs queued main-thread work after each tap, so assertions
 * see its effects. The answer helpers find the right choice and a wrong choice by text in the
 * lesson's ';' list and map them onto the four answer ids.
 */
package com.lanrinix.englishidioms2.study;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lanrinix.englishidioms2.R;
import com.lanrinix.englishidioms2.Utils;
import com.lanrinix.englishidioms2.container.WordsContainer;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Starts study screens as the app does and taps them as a learner would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StudyTest {
    /**
     * Answer views by position, so choice k of a lesson appears in ANSWERS[k].
     */
    static final int[] ANSWERS = {R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4};
    final Application app = RuntimeEnvironment.getApplication();
    AppCompatActivity activity;

    @SuppressWarnings("unchecked")
    <T extends Fragment> T start(int pos) throws Exception {
        Intent intent = Utils.getActivityToStart(app, pos, false);
        intent.putExtra("pos", pos);
        // The class is known only as a name from R.array.lesson_activities, so it is loaded by
        // reflection.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        activity = (AppCompatActivity) Robolectric.buildActivity(type, intent).setup().get();
        idle();
        // The cast is unchecked, so a wrong fragment type fails at the caller's assignment.
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static void idle() {
        // Runs the tasks queued on the main looper, such as those posted by click handlers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    static int rightIndex(WordsContainer lessons, int i) {
        // Returns -1 when the right answer is not among the choices, which ContainersTest rules
        // out for the real lessons.
        return Arrays.asList(lessons.getAnswers(i).split(";")).indexOf(lessons.getRightAnswer(i));
    }

    static int wrongIndex(WordsContainer lessons, int i) {
        // Takes the choice after the right one, wrapping around: right at 3 of 4 gives 0, so with
        // two or more choices it is never the right one.
        return (rightIndex(lessons, i) + 1) % lessons.getAnswers(i).split(";").length;
    }

    /**
     * Taps answer i of the lesson, right or wrong, and returns the view of the right one.
     */
    View answer(WordsContainer lessons, int i, boolean right) {
        click(ANSWERS[right ? rightIndex(lessons, i) : wrongIndex(lessons, i)]);
        // Returns the right view even after a wrong tap, so the caller can check both colours.
        return view(ANSWERS[rightIndex(lessons, i)]);
    }

    /**
     * Answers the whole lesson, the first rightCount questions right, tapping Next after each.
     */
    void answerLesson(WordsContainer lessons, int rightCount) {
        // Eight questions per lesson; questions 0 to rightCount-1 are answered right, so 5 gives
        // five right and three wrong.
        for (int i = 0; i < 8; i++) {
            answer(lessons, i, i < rightCount);
            click(R.id.next);
        }
    }

    static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    Intent nextStarted() {
        // Each call takes the next started intent; it returns null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    void assertStarts(Class<?> type, int pos) {
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(pos, intent.getIntExtra("pos", 0));
    }
}
