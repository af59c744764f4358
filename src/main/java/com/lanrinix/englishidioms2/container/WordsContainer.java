/*
 * Parses lesson strings once into fields and then answers lookups by index; split is shared with
 * AudioPuzzleContainer.
 */
package com.lanrinix.englishidioms2.container;

/**
 * The first max items of a lesson, each "question|answer;answer;...|right answer".
 */
public class WordsContainer {
    private final String title;
    private final String[][] items;

    public WordsContainer(String title, String[] data, int pos, int max) {
        this.title = title;
        items = split(data, max);
    }

    /**
     * Splits the first max items of data into their "|"-separated fields.
     */
    static String[][] split(String[] data, int max) {
        // Items beyond max are ignored, and fewer items than max simply give a shorter array: 3
        // items with max 2 keep 2.
        String[][] items = new String[Math.min(max, data.length)][];
        for (int i = 0; i < items.length; i++) {
            // The bar is escaped because split takes a regex, where a bare bar would split between
            // every character.
            items[i] = data[i].split("\\|");
        }
        return items;
    }

    public String getTitle() {
        return title;
    }

    public String getQuestion(int i) {
        return items[i][0];
    }

    public String getAnswers(int i) {
        // Returns the raw ';'-joined choices; callers split them.
        return items[i][1];
    }

    public String getRightAnswer(int i) {
        return items[i][2];
    }
}
