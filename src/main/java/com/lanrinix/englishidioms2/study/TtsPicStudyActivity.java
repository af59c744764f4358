/*
 * Runs a listening quiz in which each round speaks a question with TextToSpeech and shows four
 * picture buttons, and the learner taps the matching picture. The activity reads the lesson number
 * from the "pos" extra and loads that lesson into the static lessons container. The fragment reads
 * that container and the static round index i, and moves through updateWords, answer, checkAnswer
 * and nextWord. After the final round, lastStep compares the count of right answers with success,
 * stores score and level through Utils, and sets the buttons to restart, skip ahead or open the
 * reward screen.
 */
package com.lanrinix.englishidioms2.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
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
import com.lanrinix.englishidioms2.container.WordsContainer;

import java.util.Locale;

public class TtsPicStudyActivity extends AppCompatActivity {

    /**
     * Shared with the fragment, which reads each round's question, answers and right answer from
     * it. It is rebuilt in onCreate and again when a finished lesson is restarted.
     */
    public static WordsContainer lessons;
    /**
     * Pass mark for a lesson: a right count below this fails. With max at 8, at least 6 correct
     * picks are needed.
     */
    static int success = 6;
    /**
     * Rounds per lesson. It is passed to WordsContainer and bounds i, so rounds run with i from 0
     * to max - 1.
     */
    static int max = 8;
    /**
     * Index of the current round, shared by the activity and the fragment. It is reset to 0 in
     * onCreate, in setUpTheory and when a finished lesson is restarted.
     */
    static int i;
    /**
     * One-based lesson number. Index currentPos - 1 selects the title in R.array.lessons, and the
     * number is also the suffix of the "Lesson_" array name.
     */
    static int currentPos;
    static float speechRate = 1;
    /**
     * Speech language built from the R.string.lang text with an empty country part.
     */
    private static Locale localeSource;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);


        // Set before the fragment is added, because the fragment's onInit callback reads it.
        localeSource = new Locale(getString(R.string.lang), "");
        i = 0;
        // getExtras() must not be null, so the starting intent has to carry extras. Only a missing
        // "pos" key falls back to lesson 1.
        currentPos = getIntent().getExtras().getInt("pos", 1);
        // Looks up the array by name at run time, so pos 3 reads "Lesson_3". A missing name yields
        // 0, and getStringArray then throws.
        int id = getResources().getIdentifier("Lesson_" + currentPos, "array", getPackageName());
        lessons = new WordsContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1], getResources().getStringArray(id), currentPos, max);
        setTitle(lessons.getTitle());
        // Adds the fragment only on a fresh start. After recreation the fragment manager restores
        // the existing fragment, which avoids a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }


    public static class PlaceholderFragment extends BaseStudyFragment {


        View rootView;
        /**
         * Number of correct picks in the current pass. lastStep compares it with success and max.
         */
        int right = 0;
        /**
         * One-based number, 1 to 4, of the button tapped most recently. checkAnswer subtracts 1 to
         * index the split answer list.
         */
        int lastAnswer = 0;
        /**
         * Makes the first tap in a round grade the pick; any later tap in the same round advances
         * instead.
         */
        boolean isAnswered = false;
        TextToSpeech tts;
        private FirebaseAnalytics mFirebaseAnalytics;
        private ImageView question;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The engine initializes asynchronously, so the first question is spoken from onInit
            // once the engine reports its status.
            tts = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        tts.setSpeechRate(speechRate);
                        int result = tts.setLanguage(localeSource);
                        // Either result means the locale can't be voiced, so a warning names the
                        // language and the settings path. Speaking is still attempted afterwards.
                        if (result == TextToSpeech.LANG_MISSING_DATA
                                || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e("error", "This Language is not supported");
                            String title = String.format("%s %s", getString(R.string.lang), getString(R.string.tts_lang_not_supported_title));
                            String text = String.format("%s\n\n%s %s",
                                    getString(R.string.tts_lang_not_supported_text), getString(R.string.tts_path), getString(R.string.tts_path_lang));
                            showWarning(title, text);
                        }
                        // Speaks the question of whatever round i holds when initialization
                        // finishes.
                        tts.speak(lessons.getQuestion(i), TextToSpeech.QUEUE_FLUSH, null);
                    } else {
                        Log.e("error", "Tts initilization Failed!");
                        String title = getString(R.string.tts_init_failed_title);
                        String text = String.format("%s %s\n\n%s",
                                getString(R.string.tts), getString(R.string.tts_init_failed_text), getString(R.string.tts_path));
                        showWarning(title, text);
                    }
                }
            });

            rootView = inflater.inflate(R.layout.fragment_study_tts_pic, container, false);
            setUpTheory();
            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Stops and releases the engine together with the view. The next onCreateView creates
            // a fresh engine.
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        }

        /**
         * Starts a pass from round 0. It clears the score and index, hides skip, and turns the
         * question image into a replay button before updateWords fills the first round. Restarting
         * after the end runs through here too.
         */
        public void setUpTheory() {
            right = 0;
            i = 0;
            rootView.findViewById(R.id.skip).setVisibility(View.GONE);
            question = rootView.findViewById(R.id.question);
            question.setVisibility(View.VISIBLE);
            question.setImageResource(R.mipmap.play);
            // Reads i at tap time, so the replay always speaks the current round's question.
            question.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tts.speak(lessons.getQuestion(i), TextToSpeech.QUEUE_FLUSH, null);
                }
            });
            ((TextView) rootView.findViewById(R.id.resText)).setText("");
            ImageView next = rootView.findViewById(R.id.next);
            next.setImageResource(R.mipmap.next);
            ShowcaseUtils.show(getActivity(), question, getResources().getString(R.string.common_title), getString(R.string.tts_pic_1), "tts_pic_1");
            // Only briefly active, because updateWords, called just below, rebinds next to
            // nextWord.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateWords();
                }
            });
            updateWords();
        }

        /**
         * The blue background clears the green or red from the previous grading, and VISIBLE
         * undoes lastStep hiding the button. picName is resolved as a mipmap by name, and an
         * unknown name gives id 0.
         */
        private void setUpAnswer(String picName, int viewId, final int answerCode) {
            ImageView answerView = rootView.findViewById(viewId);
            answerView.setBackgroundResource(R.drawable.blue_round_background);
            answerView.setVisibility(View.VISIBLE);
            answerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(answerCode);
                }
            });
            int id = getResources().getIdentifier(picName, "mipmap", getContext().getPackageName());
            answerView.setImageResource(id);
        }

        /**
         * Prepares round i. It splits the answer string on ";" (for example "cat;dog;sun;car"
         * gives buttons 1 to 4), so the string needs at least four entries or indexing throws. The
         * code also clears the answered flag and rebinds next.
         */
        public void updateWords() {
            isAnswered = false;
            String[] pictures = lessons.getAnswers(i).split(";");
            ImageView next = rootView.findViewById(R.id.next);
            next.setImageResource(R.mipmap.next);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextWord();
                }
            });
            setUpAnswer(pictures[0], R.id.answer1, 1);
            setUpAnswer(pictures[1], R.id.answer2, 2);
            setUpAnswer(pictures[2], R.id.answer3, 3);
            setUpAnswer(pictures[3], R.id.answer4, 4);
            tts.speak(lessons.getQuestion(i), TextToSpeech.QUEUE_FLUSH, null);
        }

        /**
         * A tap on a picture after grading acts like the next button.
         */
        public void answer(int which) {
            if (isAnswered) {
                nextWord();
            } else {
                lastAnswer = which;
                isAnswered = true;
                checkAnswer();
            }
        }

        /**
         * Advances while i < max - 1: with max 8, i goes from 0 to 7, and at i 7 the lesson ends.
         * The ad starts loading when the learner leaves round 1 (i == 1), which gives it time
         * before the end.
         */
        public void nextWord() {
            if (i == 1){
                loadAd();
            }
            if (i == 2) {
                ImageView next = rootView.findViewById(R.id.next);
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_3), "tts_pic_3");
            }
            if (i < max - 1) {
                i++;
                updateWords();
            } else {
                showAd();
                // If an ad is shown, lastStep waits for the close callback; otherwise lastStep
                // runs at once.
                if(Utils.isAdsOn(getActivity().getBaseContext())    && interstitial.isLoaded()) {
                    interstitial.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            Log.d("DBG", "Ad Closed.");
                            lastStep();
                        }
                    });
                }
                else {
                    Log.d("DBG", "Ad didn't load.");
                    lastStep();
                }
            }
        }

        private void lastStep() {
            // For example, right 5 fails and right 6 passes, since success is 6.
            boolean isLevelFailed = right < success;
            // True when a later lesson is already unlocked.
            boolean isNextLevelUnlocked = Utils.getLevel(getContext()) > currentPos;
            boolean isSkipAvailable = Utils.getSkipsCount(getContext()) > 0;
            // Lessons are numbered 1 to the array length, so currentPos equal to the length is the
            // last lesson.
            boolean isNotLastLevel = currentPos < getResources().getStringArray(R.array.lessons).length;
            ImageView skip = rootView.findViewById(R.id.skip);
            // Skip appears only when a lesson that isn't the last one is failed. A free next is
            // shown if the following lesson is unlocked, a paid skip if coins remain, and
            // otherwise a link to the reward screen.
            if (isNotLastLevel && isLevelFailed) {
                skip.setVisibility(View.VISIBLE);
                if (!isNextLevelUnlocked) {
                    if (isSkipAvailable) {
                        skip.setImageResource(R.mipmap.next_paid);
                        skip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Checks again at tap time, since the skip count can change after
                                // the button was set.
                                if (Utils.isSkipAvailable(getContext())) {
                                    // Unlocks the level, spends one skip and logs the spend before
                                    // leaving, so the next lesson opens already unlocked.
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
                            @Override
                            public void onClick(View v) {
                                Utils.logSelect(mFirebaseAnalytics, "no-coins-button", "turn-off");
                                Intent intent = new Intent(getContext(), RewardSpendActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        });
                    }
                } else {
                    skip.setImageResource(R.mipmap.next);
                    skip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The following lesson is already unlocked, so moving there costs
                            // nothing.
                            Intent intent = Utils.getActivityToStart(getContext(), currentPos + 1, false);
                            intent.putExtra("pos", currentPos + 1);
                            startActivity(intent);
                        }
                    });
                }
            }

            final ImageView button = rootView.findViewById(R.id.next);
            final TextView resText = rootView.findViewById(R.id.resText);
            // Hidden, so that a tap on an answer can't end the lesson a second time.
            hideView(rootView, R.id.answer1);
            hideView(rootView, R.id.answer2);
            hideView(rootView, R.id.answer3);
            hideView(rootView, R.id.answer4);

            // A passed last level saves its score, and the button restarts the lesson; a failed
            // one shows the fail text.
            if (!isNotLastLevel && !isLevelFailed) {
                button.setImageResource(R.mipmap.refresh);
                resText.setText(R.string.complete);
                promoSetUp(question, resText, R.string.completeExtra, R.string.nextApp);
                Utils.setScore(getContext(), currentPos, right);
            } else if (isLevelFailed) {
                button.setImageResource(R.mipmap.refresh);
                ShowcaseUtils.show(getActivity(), button, getResources().getString(R.string.common_title), getString(R.string.common_5), "tts_pic_5");
                resText.setText(R.string.fail);
                promoSetUp(question, resText, R.string.failExtra, R.string.prevApp);
            } else {
                // Raises the level only when this is the highest unlocked lesson, so passing an
                // earlier lesson again unlocks nothing new.
                if (Utils.getLevel(getContext()) == currentPos) {
                    Utils.updateLevel(getContext());
                }
                Utils.setScore(getContext(), currentPos, right);
                ShowcaseUtils.show(getActivity(), button, getResources().getString(R.string.common_title), getString(R.string.common_4), "tts_pic_4");
                // All rounds right, for example 8 of 8.
                if (right == max) {
                    resText.setText(R.string.passPerfect);
                    promoSetUp(question, resText, R.string.passPerfectExtra, R.string.nextApp);
                } else {
                    resText.setText(R.string.pass);
                    promoSetUp(question, resText, R.string.passExtra, R.string.otherApp);
                }
            }
            // The restart-or-advance decision uses the results captured when the lesson ended.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset before either branch so the reloaded or next lesson begins at round 0.
                    i = 0;
                    if (isLevelFailed || !isNotLastLevel) {
                        // Reload the current lesson and start over
                        int id = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());
                        lessons = new WordsContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1], getResources().getStringArray(id), currentPos, max);
                        setUpTheory();
                    } else {
                        nextLesson(v.getContext());
                    }
                }
            });

        }

        private void nextLesson(Context context) {
            // The next screen gets the following lesson as "pos"; the shared lesson number stays
            // on this lesson.
            Intent intent = Utils.getActivityToStart(context, currentPos + 1, false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("pos", currentPos + 1);
            startActivity(intent);
        }

        public void checkAnswer() {
            // Compares the tapped picture's name with the right answer, ignoring case. lastAnswer
            // 1 to 4 maps to index 0 to 3.
            if (lessons.getAnswers(i).split(";")[lastAnswer - 1].equalsIgnoreCase(lessons.getRightAnswer(i)))
                right++;
            View target = rootView.findViewById(R.id.answer4);
            switch (lastAnswer) {
                case 1:
                    updateAnswersView(rootView.findViewById(R.id.answer1));
                    target = rootView.findViewById(R.id.answer1);
                    break;
                case 2:
                    updateAnswersView(rootView.findViewById(R.id.answer2));
                    target = rootView.findViewById(R.id.answer2);
                    break;
                case 3:
                    updateAnswersView(rootView.findViewById(R.id.answer3));
                    target = rootView.findViewById(R.id.answer3);
                    break;
                case 4:
                    updateAnswersView(rootView.findViewById(R.id.answer4));
                    break;
            }

            // target is preset to answer4, which covers case 4, so the hint always points at the
            // tapped button.
            ShowcaseUtils.show(getActivity(), target, getResources().getString(R.string.common_title), getString(R.string.common_2), "tts_pic_2");
        }

        /**
         * A right pick turns green and adds to today's progress. A wrong pick turns red and the
         * correct button turns green.
         */
        private void updateAnswersView(View answer) {
            if (lastAnswer == getRightAnswerPosition()) {
                Utils.updateTodayProgress(answer.getContext());
                answer.setBackgroundResource(R.drawable.green_round_background);
            } else {
                getRightAnswerView().setBackgroundResource(R.drawable.green_round_background);
                answer.setBackgroundResource(R.drawable.red_round_background);
            }
        }

        /**
         * Returns the first of positions 1 to 3 whose name equals the right answer, ignoring case,
         * and 4 otherwise. For example, answers "a;b;c;d" with right answer "C" give 3.
         */
        private int getRightAnswerPosition() {
            final String[] answers = lessons.getAnswers(i).split(";");
            if (lessons.getRightAnswer(i).equalsIgnoreCase(answers[0])) {
                return 1;
            } else if (lessons.getRightAnswer(i).equalsIgnoreCase(answers[1])) {
                return 2;
            } else if (lessons.getRightAnswer(i).equalsIgnoreCase(answers[2])) {
                return 3;
            } else {
                return 4;
            }
        }

        /**
         * Maps the right answer's position to its button view, so the correct picture can be
         * highlighted.
         */
        private View getRightAnswerView() {
            switch (getRightAnswerPosition()) {
                case 1:
                    return rootView.findViewById(R.id.answer1);
                case 2:
                    return rootView.findViewById(R.id.answer2);
                case 3:
                    return rootView.findViewById(R.id.answer3);
                case 4:
                    return rootView.findViewById(R.id.answer4);
            }
            return null;
        }
    }
}
