/*
 * Checks the container parsers on small inline strings. It then checks the real lesson resources
 * against the rules the study screens rely on: the right answer must be among the choices, choice
 * counts must fit, picture names must resolve, and puzzle parts must rebuild their phrase.
 */
package com.lanrinix.englishidioms2.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.lanrinix.englishidioms2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContainersTest {

    @Test
    public void wordItemsSplitIntoQuestionAnswersAndRightAnswer() {
        String[] data = {"Very easy|a piece of cake;a bad apple|a piece of cake", "cake|a;b;c;d|c", "extra|a;b|a"};
        // max 2 drops the third item, and getTask returns the same field as getQuestion.
        LessonContainer lessons = new LessonContainer("Title", data, 2);
        assertEquals("Title", lessons.getTitle());
        assertEquals("Very easy", lessons.getTask(0));
        assertEquals("a piece of cake;a bad apple", lessons.getAnswers(0));
        assertEquals("a piece of cake", lessons.getRightAnswer(0));
        // With a different pos, the second item still parses to right answer c.
        assertEquals("c", new WordsContainer("Title", data, 4, 2).getRightAnswer(1));
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void onlyTheFirstMaxItemsAreKept() {
        // Only two items are kept, so index 2 is past the end; the expected exception proves the
        // third item is gone.
        new WordsContainer("Title", new String[]{"a|b;c|b", "d|e;f|e", "g|h;i|h"}, 1, 2).getQuestion(2);
    }

    @Test
    public void puzzlePartsAndTheirCount() {
        String[] data = {"Break a leg|Break;Brake;Break|a leg;a log;a leg;a lag", "Hold on|Hold;Old;Hold|on;in;on", "unused|x;x;y"};
        // max 2 drops the third phrase; the first two have 2 parts each, so the total is 4.
        AudioPuzzleContainer lessons = new AudioPuzzleContainer("Puzzle", data, 2);
        assertEquals("Break a leg", lessons.getQuestionToPlay(0));
        assertEquals("a leg;a log;a leg;a lag", lessons.getAnswers(0, 1));
        assertEquals("a leg", lessons.getRightAnswer(0, 1));
        assertEquals(2, lessons.getAnswersCount(1));
        assertEquals(4, lessons.getAnswersCount());
    }

    private final Resources resources = RuntimeEnvironment.getApplication().getResources();
    private final String packageName = RuntimeEnvironment.getApplication().getPackageName();

    private String[] lesson(int pos) {
        // Looks up Lesson_<pos> by resource name, as TheoryActivity does.
        return resources.getStringArray(resources.getIdentifier("Lesson_" + pos, "array", packageName));
    }

    private void assertPicture(String name) {
        // Id 0 means no mipmap has that name; the name is used as the failure message.
        assertNotEquals(name, 0, resources.getIdentifier(name, "mipmap", packageName));
    }

    /**
     * The screens find the right answer's button by exact match, and pictures by mipmap name;
     * the puzzle's title is its right parts joined.
     */
    @Test
    public void everyLessonNamesItsRightAnswerAmongItsChoices() {
        // Lessons 1 to 7 use the question, choices, right answer format; the first 8 items of each
        // are checked.
        for (int pos = 1; pos <= 7; pos++) {
            WordsContainer lessons = new WordsContainer("", lesson(pos), pos, 8);
            for (int i = 0; i < 8; i++) {
                List<String> answers = Arrays.asList(lessons.getAnswers(i).split(";"));
                assertTrue(pos + ":" + i, answers.contains(lessons.getRightAnswer(i)));
                // Lessons 1 to 3 allow 2 to 4 choices and later lessons need exactly 4, matching
                // the four answer views the screens fill.
                assertTrue(pos + ":" + i, pos <= 3 ? answers.size() >= 2 && answers.size() <= 4 : answers.size() == 4);
                // Lessons 4 and 7 show the question as a picture; lessons 5 and 6 show every
                // choice as one.
                if (pos == 4 || pos == 7) {
                    assertPicture(lessons.getQuestion(i));
                } else if (pos == 5 || pos == 6) {
                    for (String answer : answers) {
                        assertPicture(answer);
                    }
                }
            }
        }
        // Lesson 8 is the audio puzzle, parsed in its own format.
        AudioPuzzleContainer puzzle = new AudioPuzzleContainer("", lesson(8), 8);
        for (int i = 0; i < 8; i++) {
            StringBuilder phrase = new StringBuilder();
            for (int j = 0; j < puzzle.getAnswersCount(i); j++) {
                List<String> choices = Arrays.asList(puzzle.getAnswers(i, j).split(";"));
                // Each part has a right item plus 2 to 4 choices, and the right item must appear
                // among those choices.
                assertTrue(i + ":" + j, choices.size() >= 3 && choices.size() <= 5 && choices.subList(1, choices.size()).contains(choices.get(0)));
                phrase.append(' ').append(choices.get(0));
            }
            // Joining the right items with spaces must give back the phrase, e.g. Break plus a leg
            // gives Break a leg.
            assertEquals(puzzle.getQuestionToPlay(i), phrase.toString().trim());
        }
        // Eight titles, one per lesson.
        assertEquals(8, resources.getStringArray(R.array.lessons).length);
    }
}
