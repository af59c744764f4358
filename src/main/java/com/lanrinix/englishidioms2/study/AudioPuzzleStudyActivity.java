/*
 * Runs one audio-puzzle lesson: a phrase is spoken with TextToSpeech, and the user rebuilds it
 * part by part, picking one of up to four choices for each part. The activity works out the lesson
 * number from its intent, loads that lesson's string array into the static AudioPuzzleContainer
 * and hosts the fragment. The fragment reads and advances the static cursors i (phrase) and j
 * (part) through updateWords, answer, nextSubWord and nextWord. After the last phrase, lastStep
 * grades the run with a five-error margin, stores score and level, and sets the buttons for retry,
 * the next lesson or a skip that uses the stored skip count.
 */
package com.lanrinix.englishidioms2.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanrinix.englishidioms2.R;
import com.lanrinix.englishidioms2.RewardSpendActivity;
import com.lanrinix.englishidioms2.ShowcaseUtils;
import com.lanrinix.englishidioms2.Utils;
import com.lanrinix.englishidioms2.container.AudioPuzzleContainer;

import java.util.Locale;

public class AudioPuzzleStudyActivity extends AppCompatActivity {

    /**
     * Built from R.string.lang with an empty country, so only the language is set when the
     * TextToSpeech engine is configured.
     */
    private static Locale localeSource;
    /**
     * Static so the fragment and its click listeners read the same container; it is replaced in
     * onCreate and again when the lesson restarts from the final screen.
     */
    public static AudioPuzzleContainer lessons;
    /**
     * Index of the current phrase, from 0 up to max; static, so every instance shares it and it
     * must be reset before a lesson starts.
     */
    static int i = 0;
    /**
     * Index of the current part within phrase i; it goes back to 0 whenever i moves on.
     */
    static int j = 0;
    /**
     * Number of phrases per lesson; it is passed to the container and bounds i in nextSubWord and
     * nextWord.
     */
    static int max = 8;

    static int success = 6;
    /**
     * One-based lesson number; currentPos - 1 indexes R.array.lessons, and currentPos also names
     * the Lesson_ array.
     */
    static int currentPos;
    static float speechRate = 1f;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);

        localeSource = new Locale(getString(R.string.lang), "");

        // Needs the intent to carry an extras bundle; a missing "pos" key falls back to lesson 1.
        currentPos = getIntent().getExtras().getInt("pos", 1);
        // Needs a string-array resource named Lesson_ followed by the number, for example Lesson_3
        // for pos 3.
        int id = getResources().getIdentifier("Lesson_" + currentPos, "array", getPackageName());
        lessons = new AudioPuzzleContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1], getResources().getStringArray(id), max);


        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    /**
     * Fragment that plays a spoken phrase and lets the user pick its parts one by one.
     */
    public static class PlaceholderFragment extends BaseStudyFragment {

        TextToSpeech tts;
        /**
         * Choice number 1 to 4 from the last first tap; it indexes answers, because answers[0] is
         * never shown as a choice.
         */
        int lastAnswer = 0;
        View rootView;
        /**
         * Choices for the current part after shuffling; only indices 1 to 4 are bound to the
         * answer views.
         */
        String[] answers;
        /**
         * Correct first taps across the whole lesson; lastStep compares it with the lesson's total
         * count.
         */
        int right = 0;
        /**
         * True after the first tap on the current part, so a later tap advances instead of scoring
         * again.
         */
        boolean isAnswered = false;
        private FirebaseAnalytics mFirebaseAnalytics;

        public PlaceholderFragment() {
        }

        @Override
        public void onAttach(final Context context) {
            super.onAttach(context);
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // The listener reads rootView, which is only assigned further down, so it relies on
            // the init callback arriving after this method has returned.
            tts = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        tts.setSpeechRate(speechRate);
                        int result = tts.setLanguage(localeSource);

                        // Either result means the engine can't speak this language, so the play
                        // button is left as it is and a warning explains how to install the voice.
                        if (result == TextToSpeech.LANG_MISSING_DATA
                                || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e("error", "This Language is not supported");
                            String title = String.format("%s %s", getString(R.string.lang), getString(R.string.tts_lang_not_supported_title));
                            String text = String.format("%s\n\n%s %s", getString(R.string.tts_lang_not_supported_text), getString(R.string.tts_path), getString(R.string.tts_path_lang));
                            showWarning(title, text);
                        } else {
                            ImageView play = rootView.findViewById(R.id.play);
                            play.setVisibility(View.VISIBLE);
                            // The first phrase is spoken here once the engine is ready;
                            // updateWords speaks later phrases only for i > 0.
                            tts.speak(lessons.getQuestionToPlay(i), TextToSpeech.QUEUE_FLUSH, null);
                        }

                    } else {
                        Log.e("error", "Tts initilization Failed!");
                        String title = getString(R.string.tts_init_failed_title);
                        String text = String.format("%s %s\n\n%s", getString(R.string.tts), getString(R.string.tts_init_failed_text), getString(R.string.tts_path));
                        showWarning(title, text);
                    }
                }
            });

            rootView = inflater.inflate(R.layout.fragment_study_audio_puzzle, container, false);
            // Both cursors are static and may still hold values from an earlier lesson, so they
            // are cleared before the first updateWords.
            i = 0;
            j = 0;

            setUpTheory();

            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        }

        public void setUpTheory() {
            // Restarting the lesson from the final screen also comes through here, so the score
            // starts again at zero.
            right = 0;

            getActivity().setTitle(lessons.getTitle());

            ImageView play = rootView.findViewById(R.id.play);
            play.setVisibility(View.VISIBLE);
            // Replays the whole phrase i at any time, cutting off speech that is still playing.
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tts.speak(lessons.getQuestionToPlay(i), TextToSpeech.QUEUE_FLUSH, null);
                }
            });

            ImageView skip = rootView.findViewById(R.id.skip);
            skip.setVisibility(View.GONE);

            View target = rootView.findViewById(R.id.answer1);
            ShowcaseUtils.show(getActivity(), target, getResources().getString(R.string.common_title), getString(R.string.au_pzl_1), "au_pzl_1");

            TextView title = rootView.findViewById(R.id.question);
            title.setMovementMethod(ScrollingMovementMethod.getInstance());
            title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.study_puzzle_question_size));
            title.setText("");

            ImageView next = rootView.findViewById(R.id.next);
            next.setImageResource(R.mipmap.next);

            //REPEAT
            next.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    updateWords();
                }
            });

            ImageView download = rootView.findViewById(R.id.download);
            download.setVisibility(View.GONE);

            updateWords();
        }

        public void updateWords() {

            TextView title = rootView.findViewById(R.id.question);

            isAnswered = false;
            // j == 0 marks the start of a new phrase, so the text rebuilt from earlier parts is
            // cleared.
            if (j== 0) {

                title.setText("");
            }

            // Phrase 0 is spoken by the init callback instead, because the engine may not be ready
            // on the first call.
            if (i > 0 && j == 0) {
                tts.speak(lessons.getQuestionToPlay(i), TextToSpeech.QUEUE_FLUSH, null);
            }

            // The raw list for part (i, j), separated by semicolons; element 0 is the text added
            // to the question after an answer, and the rest are choices.
            String list = lessons.getAnswers(i, j);
            // The shuffle is given 1, and updateAnswersView still reads the unshuffled element 0
            // from the raw list.
            answers = Utils.shuffle(list.split(";"), 1);

            ImageView next = rootView.findViewById(R.id.next);
            next.setImageResource(R.mipmap.next);
            next.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    nextWord();
                }
            });

            TextView word = rootView.findViewById(R.id.answer1);
            word.setBackgroundResource(R.drawable.blue_round_background);
            word.setVisibility(View.VISIBLE);
            word.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    answer(1);
                }
            });
            word.setText(answers[1]);
            word = rootView.findViewById(R.id.answer2);
            word.setBackgroundResource(R.drawable.blue_round_background);
            word.setVisibility(View.VISIBLE);
            word.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    answer(2);
                }
            });
            word.setText(answers[2]);
            word = rootView.findViewById(R.id.answer3);
            // A list with only three entries, element 0 plus two choices, hides the third and
            // fourth answer views.
            if (answers.length > 3) {
                word.setBackgroundResource(R.drawable.blue_round_background);
                word.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        answer(3);
                    }
                });
                word.setText(answers[3]);
                word.setVisibility(View.VISIBLE);
            } else {
                word.setVisibility(View.GONE);
            }
            word = rootView.findViewById(R.id.answer4);
            if (answers.length > 4) {
                word.setBackgroundResource(R.drawable.blue_round_background);
                word.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        answer(4);
                    }
                });
                word.setText(answers[4]);
                word.setVisibility(View.VISIBLE);
            } else {
                word.setVisibility(View.GONE);
            }
        }

        public void answer(int which) {
            // Any tap after the first one on this part, whichever view was tapped, moves on.
            if (isAnswered) {
                nextSubWord();
            } else {
                lastAnswer = which;
                isAnswered = true;
                checkAnswer();
            }
        }

        public void nextSubWord() {
            // Past the last part of phrase i the cursor moves to the next phrase; for a phrase
            // with 3 parts, j goes 0, 1, 2 and then i rises with j back at 0.
            if (i < max && j >= lessons.getAnswersCount(i) - 1) {
                j = 0;
                i++;
            } else {
                j++;
            }

            // This holds for every part of phrase 1, so loadAd and the showcase run on each step
            // while i is 1.
            if (i == 1) {
                loadAd();

                ImageView next = rootView.findViewById(R.id.next);
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_3), "au_pzl_3");
            }
            if (i == 5) {
                showAd();
            }

            // Once i reaches max, nextWord goes to the branch that ends the lesson, because i <
            // max - 1 is false.
            if (i < max) {
                updateWords();
            } else {
                nextWord();
            }
        }

        public void nextWord() {
            // The next button skips any parts of the current phrase that are left, unscored.
            j = 0;

            if (i == 1) {
                loadAd();
            }

            // With max 8, phrases 0 to 6 move on; at i == 7 the lesson ends.
            if (i < max - 1) {
                i++;
                updateWords();
            } else {
                showAd();
                // When an interstitial is loaded, lastStep waits for the ad to close; otherwise it
                // runs at once.
                if (Utils.isAdsOn(getActivity().getBaseContext()) && interstitial.isLoaded()) {
                    interstitial.setAdListener(new AdListener() {
                        public void onAdClosed() {
                            Log.d("DBG", "Ad Closed.");
                            lastStep();
                        }
                    });
                } else {
                    Log.d("DBG", "Ad didn't load.");
                    lastStep();
                }
            }
        }

        private void lastStep() {
            // The count with no arguments is the total that right is compared with, unlike the
            // per-phrase count used in nextSubWord.
            int wordsCount = lessons.getAnswersCount();
            // More than five wrong fails the lesson: with 20 parts, 15 right passes and 14 fails.
            boolean isFailed = right < (wordsCount - 5);
            // The stored level is the highest lesson unlocked; being above currentPos means the
            // next lesson is already open.
            boolean isNextLevelOpened = Utils.getLevel(getContext()) > currentPos;
            boolean isSkipAvailable = Utils.getSkipsCount(getContext()) > 0;
            // Last lesson when currentPos reaches the number of entries in R.array.lessons.
            boolean isLastLesson = currentPos >= getResources().getStringArray(R.array.lessons).length;

            ImageView skip = rootView.findViewById(R.id.skip);
            // The skip button appears only after a failed lesson that has a next one: a plain
            // arrow if it is already unlocked, a paid arrow if skips remain, otherwise a coin that
            // opens RewardSpendActivity.
            if (!isLastLesson && isFailed) {
                skip.setVisibility(View.VISIBLE);
                if (isNextLevelOpened) {
                    skip.setImageResource(R.mipmap.next);
                    skip.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = Utils.getActivityToStart(getContext(), currentPos + 1, false);
                            intent.putExtra("pos", currentPos + 1);
                            startActivity(intent);
                        }
                    });
                } else {
                    if (isSkipAvailable) {
                        skip.setImageResource(R.mipmap.next_paid);
                        skip.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // The skip count is checked again at tap time, because it may have
                                // changed since lastStep read it.
                                if (Utils.isSkipAvailable(getContext())) {
                                    Utils.updateLevel(getContext());
                                    Utils.updateSkipsCount(getContext(), -1);
                                    Utils.logSpend(mFirebaseAnalytics, "coin", "1");
                                    nextLesson(getContext());
                                } else {
                                    Toast.makeText(getContext(), R.string.no_skips, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } else {
                        skip.setImageResource(R.mipmap.coin);
                        skip.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Utils.logSelect(mFirebaseAnalytics, "no-coins-button", "turn-off");
                                Intent intent = new Intent(getContext(), RewardSpendActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        });
                    }
                }
            }

            ImageView play = rootView.findViewById(R.id.play);
            play.setVisibility(View.GONE);
            // Hidden, so that a tap on an answer can't end the lesson a second time.
            hideView(rootView, R.id.answer1);
            hideView(rootView, R.id.answer2);
            hideView(rootView, R.id.answer3);
            hideView(rootView, R.id.answer4);

            final ImageView next = rootView.findViewById(R.id.next);
            ImageView download = rootView.findViewById(R.id.download);
            TextView title = rootView.findViewById(R.id.question);

            // A passed last lesson has no next lesson to open, so it scores and offers a restart.
            if (isLastLesson && !isFailed) {
                next.setImageResource(R.mipmap.refresh);
                title.setText(R.string.complete);
                promoSetUp(download, title, R.string.completeExtra, R.string.nextApp);
                // Not failed means right >= wordsCount - 5, so 6 here is the exact-margin case;
                // with 20 parts, 20 gives 8, 16 gives 7 and 15 gives 6.
                Utils.setScore(getContext(), currentPos, right == wordsCount ? 8 : right > (wordsCount - 5) ? 7 : 6);
            } else if (isFailed) {
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_5), "au_pzl_5");
                next.setImageResource(R.mipmap.refresh);
                title.setText(R.string.fail);
                promoSetUp(download, title, R.string.failExtra, R.string.prevApp);
            } else {
                // The level rises only when this lesson is the highest unlocked, so replaying an
                // older lesson unlocks nothing.
                if (Utils.getLevel(getContext()) == currentPos) {
                    Utils.updateLevel(getContext());
                }

                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_4), "au_pzl_4");
                if (right == wordsCount) {
                    Utils.setScore(getContext(), currentPos, 8);
                } else if (right > (wordsCount - 5)) {
                    Utils.setScore(getContext(), currentPos, 7);
                } else if (right == (wordsCount - 5)) {
                    Utils.setScore(getContext(), currentPos, 6);
                } else {
                    Utils.setScore(getContext(), currentPos, 5);
                }
                if (right == wordsCount) {
                    title.setText(R.string.passPerfect);
                    promoSetUp(download, title, R.string.passPerfectExtra, R.string.nextApp);
                } else {
                    title.setText(R.string.pass);
                    promoSetUp(download, title, R.string.passExtra, R.string.otherApp);
                }
            }
            updateStars(title, right, wordsCount, wordsCount - 5);

            // Resets the static cursors before the lesson is either started fresh or left for the
            // next lesson.
            next.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    i = 0;
                    j = 0;
                    // Only a passed, non-last lesson moves on; currentPos is raised before the new
                    // activity is started, so the reload below in this fragment uses the next
                    // lesson too.
                    if (!isFailed && !isLastLesson) {
                        currentPos++;
                        Intent intent = Utils.getActivityToStart(v.getContext(), currentPos, false);
                        intent.putExtra("pos", currentPos);
                        startActivity(intent);
                    }
                    // On failure or after the last lesson, currentPos is unchanged, so this
                    // reloads the same lesson and setUpTheory plays it again from phrase 0.
                    int id = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());
                    lessons = new AudioPuzzleContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1], getResources().getStringArray(id), max);
                    setUpTheory();
                }
            });
        }

        private void nextLesson(Context context) {
            Intent intent = Utils.getActivityToStart(context, currentPos + 1, false);
            // CLEAR_TOP applies when an instance of the target activity is already in the back
            // stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("pos", currentPos + 1);
            startActivity(intent);
        }

        /**
         * Uses the same thresholds as the scores in lastStep: all right gives 3 stars, above the
         * margin 2, exactly at it 1, below it 0.
         */
        private void updateStars(TextView title, int right, int wordsCount, int fiveErrorMargin) {
            if (right == wordsCount) {
                title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_3));
            } else if (right > fiveErrorMargin) {
                title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_2));
            } else if (right == fiveErrorMargin) {
                title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_1));
            } else {
                title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_0));
            }
        }

        public void checkAnswer() {

            // The score compares the chosen text with the right answer, ignoring case, while the
            // colouring below compares positions.
            if (answers[lastAnswer].equalsIgnoreCase(lessons.getRightAnswer(i, j))) {
                right++;
            }

            // Case 4 leaves this default in place, so the showcase always points at the tapped
            // view.
            View target = rootView.findViewById(R.id.answer4);

            switch (lastAnswer) {
                case 1: {
                    TextView word = rootView.findViewById(R.id.answer1);
                    updateAnswersView(word);

                    target = rootView.findViewById(R.id.answer1);
                    break;
                }
                case 2: {
                    TextView word = rootView.findViewById(R.id.answer2);
                    updateAnswersView(word);
                    target = rootView.findViewById(R.id.answer2);
                    break;
                }
                case 3: {
                    TextView word = rootView.findViewById(R.id.answer3);
                    updateAnswersView(word);
                    target = rootView.findViewById(R.id.answer3);
                    break;
                }
                case 4: {
                    TextView word = rootView.findViewById(R.id.answer4);
                    updateAnswersView(word);
                    break;
                }
            }

            ShowcaseUtils.show(getActivity(), target, getResources().getString(R.string.common_title), getString(R.string.common_2), "au_pzl_2");
        }

        private void updateAnswersView(TextView word) {
            // A wrong pick also turns the right choice green, so the user sees which one was
            // correct.
            if (lastAnswer == getRightAnswerPosition()) {
                Utils.updateTodayProgress(word.getContext());
                word.setBackgroundResource(R.drawable.green_round_background);
            } else {
                getRightAnswerView().setBackgroundResource(R.drawable.green_round_background);
                word.setBackgroundResource(R.drawable.red_round_background);
            }

            TextView title = rootView.findViewById(R.id.question);
            // Element 0 of the unshuffled raw list is added to the question, so the phrase builds
            // up part by part whatever was chosen.
            String part = lessons.getAnswers(i, j).split(";")[0];
            // String concatenation takes the question's current text as plain characters, and that
            // text is parsed again as HTML together with the new part.
            title.setText(Html.fromHtml(title.getText() + " " + part));
        }

        /**
         * Match ignoring case against choices 1 to 3, falling back to 4; a phrase with fewer
         * choices than its right answer needs raises an exception naming the lesson, position and
         * raw data.
         */
        private int getRightAnswerPosition() {
            // Example: shuffled answers {"x", "a", "b"} with right answer "B" return 2; no match
            // at index 1 or 2 reaches index 3, which is out of bounds for a 3-entry array.
            String rightAnswer = lessons.getRightAnswer(i, j);

            try {
                if (rightAnswer.equalsIgnoreCase(answers[1])) return 1;
                if (rightAnswer.equalsIgnoreCase(answers[2])) return 2;
                if (rightAnswer.equalsIgnoreCase(answers[3])) return 3;
            } catch (ArrayIndexOutOfBoundsException exception) {
                throw new ArrayIndexOutOfBoundsException(String.format("Lesson %s. Pos(%s,%s) - %s. Right : %s", currentPos, i, j, lessons.getAnswers(i, j), rightAnswer));
            }
            return 4;
        }

        /**
         * Maps the position to the same answer views that updateWords filled, in the same order.
         */
        private TextView getRightAnswerView() {
            switch (getRightAnswerPosition()) {
                case 1:
                    return rootView.findViewById(R.id.answer1);
                case 2:
                    return rootView.findViewById(R.id.answer2);
                case 3:
                    return rootView.findViewById(R.id.answer3);
                case 4:
                    return rootView.findViewById(R.id.answer4);
                default:
                    return null;

            }
        }
    }
}
