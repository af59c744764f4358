/*
 * Builds a scrollable list of one lesson's idioms. The pos extra picks both the Lesson_<pos>
 * string array and the title from R.array.lessons. Each item is written as right answer, a dash,
 * then the question, with a blank line between items.
 */
package com.lanrinix.englishidioms2;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanrinix.englishidioms2.container.WordsContainer;

/**
 * The theory of lesson "pos": each idiom (right answer) with its meaning (question).
 */
public class TheoryActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theory);

        // A missing pos falls back to lesson 1, but the extras bundle itself must exist.
        int pos = getIntent().getExtras().getInt("pos", 1);
        // pos is 1-based: pos 3 reads the array named Lesson_3 and the title at index 2 of
        // R.array.lessons.
        int resId = getResources().getIdentifier("Lesson_" + pos, "array", getPackageName());
        String[] data = getResources().getStringArray(resId);
        // max is the array length, so every item of the lesson is kept.
        WordsContainer lessons = new WordsContainer(getResources().getStringArray(R.array.lessons)[pos - 1], data, pos, data.length);
        setTitle(lessons.getTitle());

        StringBuilder theory = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            theory.append(lessons.getRightAnswer(i)).append(" - ").append(lessons.getQuestion(i)).append("\n\n");
        }
        TextView theoryView = findViewById(R.id.theory);
        theoryView.setMovementMethod(ScrollingMovementMethod.getInstance());
        // trim drops the trailing blank line left after the last item.
        theoryView.setText(theory.toString().trim());
    }
}
