/*
 * Parses exactly as WordsContainer does; the parent does nothing with its pos argument, which is
 * passed here as 0.
 */
package com.lanrinix.englishidioms2.container;

/**
 * A WordsContainer whose questions are called tasks.
 */
public class LessonContainer extends WordsContainer {

    public LessonContainer(String title, String[] data, int max) {
        super(title, data, 0, max);
    }

    public String getTask(int i) {
        return getQuestion(i);
    }
}
