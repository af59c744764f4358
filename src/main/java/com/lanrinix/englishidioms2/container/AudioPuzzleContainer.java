/*
 * Holds puzzle phrases parsed by WordsContainer.split. Field 0 is the phrase to play, and each
 * later field holds one part's ';'-separated choices, so part j sits at field j+1.
 */
package com.lanrinix.englishidioms2.container;

/**
 * The first max phrases of a lesson, each "phrase to speak|part|part|...", where a part is
 * "right;choice;choice[;choice[;choice]]".
 */
public class AudioPuzzleContainer {
    private final String title;
    private final String[][] items;

    public AudioPuzzleContainer(String title, String[] data, int max) {
        this.title = title;
        items = WordsContainer.split(data, max);
    }

    public String getTitle() {
        return title;
    }

    public String getQuestionToPlay(int i) {
        return items[i][0];
    }

    public String getAnswers(int i, int j) {
        return items[i][j + 1];
    }

    public String getRightAnswer(int i, int j) {
        // The right choice is the first ';' item, e.g. "a leg;a log;a leg" gives "a leg".
        return getAnswers(i, j).split(";")[0];
    }

    public int getAnswersCount(int i) {
        // Field 0 is the phrase, so a phrase with two parts has three fields and this returns 2.
        return items[i].length - 1;
    }

    /**
     * Sums the part counts of all kept phrases, e.g. 2 + 2 = 4 for two phrases of two parts.
     */
    public int getAnswersCount() {
        int count = 0;
        for (int i = 0; i < items.length; i++) {
            count += getAnswersCount(i);
        }
        return count;
    }
}
