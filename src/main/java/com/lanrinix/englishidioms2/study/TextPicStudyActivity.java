/*
 * Runs one picture-choice lesson: the host activity adds a single fragment, which loads the
 * lesson's questions and answer image names from string-array resources picked by the "pos" extra,
 * then steps through them one at a time. Each question goes through updateWords, then answer and
 * checkAnswer on a tap, then nextWord, which either shows the next question or, after the last
 * one, calls lastStep (after any loaded interstitial is closed). lastStep scores the lesson
 * against the pass mark, stores level and score through Utils, and sets the next button to go to
 * the following lesson or to rebuild and restart this one. Question index, answer count and
 * answered flag are fields shared by all these methods.
 */
package com.lanrinix.englishidioms2.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

/**
 * Study screen where each question is answered by picking one of four pictures.
 */
public class TextPicStudyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);

        // On recreation the fragment manager restores the existing fragment itself, so adding it
        // again here would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
        }
    }

    /**
     * Fragment holding the question, the four picture answers and the lesson result.
     */
    public static class PlaceholderFragment extends  BaseStudyFragment {

        View rootView;
        /**
         * wordIndex is the 0-based current question, lastAnswer the 1-based tapped picture, right
         * the count of correct picks; max is the number of questions per lesson and success the
         * pass mark, so 6 of 8 passes and 5 of 8 fails.
         */
        int wordIndex = 0, lastAnswer = 0, right = 0, currentPos,  max = 8, success = 6;
        /**
         * Set once the current question has been scored, so later taps on answers move on instead
         * of scoring again.
         */
        boolean isAnswered = false;
        public WordsContainer lessons;
        private FirebaseAnalytics mFirebaseAnalytics;

        public PlaceholderFragment() {
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // The analytics instance is later passed to Utils when a skip is spent or the coin
            // button is pressed.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            Bundle bundle = getActivity().getIntent().getExtras();
            // Lessons are numbered from 1; a missing extra falls back to lesson 1, but a null
            // extras bundle is not handled.
            currentPos = bundle.getInt("pos", 1);
            rootView = inflater.inflate(R.layout.fragment_study_text_pic, container, false);

            // The lesson content array is found by name, so lesson 3 reads the array named
            // "Lesson_3".
            int lessonsRes = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());
            // The title comes from the lessons array at index currentPos - 1, so lesson 3 uses
            // entry 2.
            lessons = new WordsContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1], getResources().getStringArray(lessonsRes), currentPos, max);

            setUpTheory();
            return rootView;
        }


        /**
         * Reset the lesson screen and show the current question
         */
        public void setUpTheory() {

            // Only the score is cleared here; wordIndex is reset by the result screen's button
            // before a restart.
            right = 0;
            getActivity().setTitle(lessons.getTitle());
            TextView question = rootView.findViewById(R.id.question);
            // The question is set again from wordIndex by the updateWords call at the end of this
            // method.
            question.setText(lessons.getQuestion(0));
            question.setVisibility(View.VISIBLE);

            ImageView answerView1 = rootView.findViewById(R.id.answer1);
            ShowcaseUtils.show(getActivity(), answerView1,
                    getResources().getString(R.string.common_title),
                    getString(R.string.txt_pic_1), "txt_pic_1");

            ImageView skipBt = rootView.findViewById(R.id.skip);
            // Skip, tip and promo views are left over from a previous result screen, so a
            // restarted lesson hides them again.
            skipBt.setVisibility(View.GONE);
            TextView tip = rootView.findViewById(R.id.tip);
            tip.setVisibility(View.GONE);
            tip.setText("");
            ImageView downloadApp = rootView.findViewById(R.id.download);
            downloadApp.setVisibility(View.GONE);
            ImageView nextBt = rootView.findViewById(R.id.next);
            nextBt.setImageResource(R.mipmap.next);
            // updateWords replaces this listener with one that calls nextWord before any tap can
            // reach it.
            nextBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateWords();
                }
            });

            updateWords();
        }

        /**
         * Show the current question and its four picture answers
         */
        public void updateWords() {

            TextView question = rootView.findViewById(R.id.question);
            question.setText(lessons.getQuestion(wordIndex));
            // Cleared for each new question so the first tap on it is scored.
            isAnswered = false;

            // The answers entry must hold at least four names separated by ";"; entry 0 goes to
            // answer1 through entry 3 to answer4.
            String[] words = lessons.getAnswers(wordIndex).split(";");

            ImageView nextBt = rootView.findViewById(R.id.next);
            nextBt.setImageResource(R.mipmap.next);
            nextBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextWord();
                }
            });

            ImageView answerView1 = rootView.findViewById(R.id.answer1);
            // The blue background removes the green or red marking left from the previous
            // question.
            answerView1.setBackgroundResource(R.drawable.blue_round_background);
            // Answer views are hidden by lastStep, so they are shown again for each question.
            answerView1.setVisibility(View.VISIBLE);
            answerView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(1);
                }
            });
            // Each answer name is looked up as an image in the mipmap resources of the app's
            // package.
            answerView1.setImageResource(getResources().getIdentifier(words[0], "mipmap", getContext().getPackageName()));

            ImageView answerView2 = rootView.findViewById(R.id.answer2);
            answerView2.setBackgroundResource(R.drawable.blue_round_background);
            answerView2.setVisibility(View.VISIBLE);
            answerView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(2);
                }
            });
            answerView2.setImageResource(getResources().getIdentifier(words[1], "mipmap", getContext().getPackageName()));

            ImageView answerView3 = rootView.findViewById(R.id.answer3);
            answerView3.setBackgroundResource(R.drawable.blue_round_background);
            answerView3.setVisibility(View.VISIBLE);
            answerView3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(3);
                }
            });
            answerView3.setImageResource(getResources().getIdentifier(words[2], "mipmap", getContext().getPackageName()));

            ImageView answerView4 = rootView.findViewById(R.id.answer4);
            answerView4.setBackgroundResource(R.drawable.blue_round_background);
            answerView4.setVisibility(View.VISIBLE);
            answerView4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(4);
                }
            });
            answerView4.setImageResource(getResources().getIdentifier(words[3], "mipmap", getContext().getPackageName()));
        }

        public void answer(int answerNo) {

            // A second tap on any picture after the question is scored acts like the next button,
            // so one picture can both answer and advance.
            if (isAnswered) {
                nextWord();
            } else {
                lastAnswer = answerNo;
                isAnswered = true;
                checkAnswer();
            }

        }

        public void nextWord() {

            // When leaving the second question the interstitial starts loading, giving it time
            // before the lesson ends.
            if (wordIndex == 1) {
                loadAd();
                ImageView nextBt = rootView.findViewById(R.id.next);
                ShowcaseUtils.show(getActivity(), nextBt,
                        getResources().getString(R.string.common_title),
                        getString(R.string.common_3), "txt_pic_3");
            }

            // With max 8, indices 0 to 6 move on; at index 7, the eighth question, the lesson
            // ends. Next does not check isAnswered, so a skipped question simply does not add to
            // right.
            if (wordIndex < max - 1) {
                wordIndex++;
                updateWords();
            } else {
                showAd();
                // When ads are on and the interstitial is loaded, lastStep waits for the ad to
                // close; otherwise the result is shown at once.
                if (Utils.isAdsOn(getActivity().getBaseContext()) && interstitial.isLoaded()) {
                    interstitial.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            // Show the lesson result once the ad is dismissed.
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

        /**
         * Set up buttons at the end of the lesson
         */
        private void lastStep() {

            // isFailed is captured by the next button's listener below, so it must stay unchanged
            // after this line.
            boolean isFailed = right < success;
            // The stored level is the highest unlocked lesson; a value above currentPos means the
            // next lesson is already open.
            boolean isNextLevelUnlocked = Utils.getLevel(getContext()) > currentPos;
            boolean isSkipAvailable = Utils.getSkipsCount(getContext()) > 0;
            // False only on the last lesson, where a pass leads to the completion text instead of a
            // next step.
            boolean isNotLastLevel = currentPos < getResources().getStringArray(R.array.lessons).length;
            ImageView skip = rootView.findViewById(R.id.skip);

            // The skip button appears only on a failed lesson that has a next lesson after it.
            if (isNotLastLevel && isFailed) {
                skip.setVisibility(View.VISIBLE);
                if (!isNextLevelUnlocked) {
                    if (isSkipAvailable) {
                        // Locked next lesson with skips left: a tap spends one skip to unlock and
                        // open it.
                        skip.setImageResource(R.mipmap.next_paid);
                        skip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Availability is checked again at tap time, since the count may
                                // have changed since the result screen was built.
                                if (Utils.isSkipAvailable(getContext())) {
                                    Utils.updateLevel(getContext());
                                    // Level is raised and one skip taken away before nextLesson
                                    // opens the following lesson.
                                    Utils.updateSkipsCount(getContext(), -1);
                                    Utils.logSpend(mFirebaseAnalytics , "coin", "1");
                                    nextLesson(getContext());
                                } else {
                                    Toast.makeText(getContext(), R.string.no_skips, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } else {
                        // With no skips left, the coin icon sends the user to RewardSpendActivity
                        // instead of moving on.
                        skip.setImageResource(R.mipmap.coin);
                        skip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Utils.logSelect(mFirebaseAnalytics , "no-coins-button", "turn-off");
                                Intent intentReward = new Intent(getContext(), RewardSpendActivity.class);
                                intentReward.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                startActivity(intentReward);
                            }
                        });
                    }
                } else {
                    // The next lesson is already unlocked, so the skip opens it without spending;
                    // unlike nextLesson, this intent has no CLEAR_TOP flag.
                    skip.setImageResource(R.mipmap.next);
                    skip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = Utils.getActivityToStart(getContext(), currentPos + 1, false);
                            intent.putExtra("pos", currentPos + 1);
                            startActivity(intent);
                        }
                    });
                }
            }

            final ImageView nextBt = rootView.findViewById(R.id.next);
            ImageView downloadApp = rootView.findViewById(R.id.download);
            TextView tip = rootView.findViewById(R.id.tip);
            tip.setVisibility(View.VISIBLE);
            // The result screen replaces the question with the tip text.
            rootView.findViewById(R.id.question).setVisibility(View.GONE);
            // Hidden, so that a tap on an answer can't end the lesson a second time.
            hideView(rootView, R.id.answer1);
            hideView(rootView, R.id.answer2);
            hideView(rootView, R.id.answer3);
            hideView(rootView, R.id.answer4);

            // Passing the last lesson shows the completion text and a refresh icon, because there
            // is no further lesson to open.
            if (!isNotLastLevel && !isFailed) {
                nextBt.setImageResource(R.mipmap.refresh);
                tip.setText(R.string.complete);
                promoSetUp(downloadApp, tip, R.string.completeExtra, R.string.nextApp);
                // A passed last lesson saves its score, and the level is not changed.
                Utils.setScore(getContext(), currentPos, right);
            } else if (isFailed) {
                // A failed lesson saves no score and leaves the level unchanged.
                ShowcaseUtils.show(getActivity(), nextBt,
                        getResources().getString(R.string.common_title),
                        getString(R.string.common_5), "txt_pic_5");
                nextBt.setImageResource(R.mipmap.refresh);
                tip.setText(R.string.fail);
                promoSetUp(downloadApp, tip, R.string.failExtra, R.string.prevApp);
            } else {
                // The level rises only when this lesson is the highest unlocked one, so replaying
                // an older lesson never moves progress.
                if (Utils.getLevel(getContext()) == currentPos) {
                    Utils.updateLevel(getContext());
                }
                Utils.setScore(getContext(), currentPos, right);
                ShowcaseUtils.show(getActivity(), nextBt,
                        getResources().getString(R.string.common_title),
                        getString(R.string.common_4), "txt_pic_4");
                // A perfect lesson is right equal to max, 8 of 8; 6 or 7 correct gets the plain
                // pass text.
                if (right == max) {
                    tip.setText(R.string.passPerfect);
                    promoSetUp(downloadApp, tip, R.string.passPerfectExtra, R.string.nextApp);
                } else {
                    tip.setText(R.string.pass);
                    promoSetUp(downloadApp, tip, R.string.passExtra, R.string.otherApp);
                }
            }

            nextBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Reset first, so that both going on and restarting begin at question 0.
                    wordIndex = 0;
                    // Only a passed lesson that is not the last opens the next one; a fail or a
                    // passed last lesson restarts this lesson.
                    if (!isFailed && isNotLastLevel) {
                        Intent intent = Utils.getActivityToStart(v.getContext(), currentPos + 1, false);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("pos", currentPos + 1);
                        startActivity(intent);
                    } else {

                        // Restart the same lesson
                        int lessonsRes = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());
                        // The container is rebuilt the same way as in onCreateView before
                        // setUpTheory clears the score and shows question 0.
                        lessons = new WordsContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1], getResources().getStringArray(lessonsRes), currentPos, max);
                        setUpTheory();
                    }
                }
            });
        }

        private void nextLesson(Context context) {
            Intent intent = Utils.getActivityToStart(context, currentPos + 1, false);
            // CLEAR_TOP lets an existing instance of the target activity in the task take the
            // intent instead of piling up more screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("pos", currentPos + 1);
            startActivity(intent);
        }

        public void checkAnswer() {

            String[] answers = lessons.getAnswers(wordIndex).split(";");

            // lastAnswer is 1-based, so a tap on answer3 reads answers[2].
            String userAnswer = answers[lastAnswer - 1];
            // Scoring ignores case, and so does the green highlight in getRightAnswerPosition.
            if (userAnswer.equalsIgnoreCase(lessons.getRightAnswer(wordIndex))) {
                right++;
            }
            // Defaults to the fourth answer; the switch below replaces it with the tapped view for
            // taps 1 to 4.
            View viewShowCase = rootView.findViewById(R.id.answer4);
            switch (lastAnswer) {
                case 1:
                    viewShowCase = rootView.findViewById(R.id.answer1);
                    updateAnswersView(rootView.findViewById(R.id.answer1));
                    break;
                case 2:
                    viewShowCase = rootView.findViewById(R.id.answer2);
                    updateAnswersView(rootView.findViewById(R.id.answer2));
                    break;
                case 3:
                    viewShowCase = rootView.findViewById(R.id.answer3);
                    updateAnswersView(rootView.findViewById(R.id.answer3));
                    break;
                case 4:
                    viewShowCase = rootView.findViewById(R.id.answer4);
                    updateAnswersView(rootView.findViewById(R.id.answer4));
                    break;
                default:
                    break;
            }

            // A guide keyed "txt_pic_2" is pointed at the tapped picture.
            ShowcaseUtils.show(getActivity(), viewShowCase,
                    getResources().getString(R.string.common_title),
                    getString(R.string.common_2), "txt_pic_2");
        }

        /**
         * Update views after user picked one of them
         * @param answerView the picked answer view
         */
        private void updateAnswersView(View answerView) {

            // The position check uses the same case-insensitive match as scoring, so the highlight
            // agrees with the score.
            if (lastAnswer == getRightAnswerPosition()) {
                // Today's progress goes up only for a correct pick.
                Utils.updateTodayProgress(answerView.getContext());
                answerView.setBackgroundResource(R.drawable.green_round_background);
            } else {
                // On a wrong pick the correct picture turns green and the tapped one red, so both
                // are shown.
                getRightAnswerView().setBackgroundResource(R.drawable.green_round_background);
                answerView.setBackgroundResource(R.drawable.red_round_background);
            }
        }

        /**
         * Get position of right answer by lesson progress
         * @return position of the right answer, from 1 to 4
         */
        private int getRightAnswerPosition() {

            // For answers "cat;dog;sun;tree" and right answer "Sun", the third entry matches and 3
            // is returned.
            String[] answers = lessons.getAnswers(wordIndex).split(";");

            if (lessons.getRightAnswer(wordIndex).equalsIgnoreCase(answers[0])) {
                return 1;
            }
            if (lessons.getRightAnswer(wordIndex).equalsIgnoreCase(answers[1])) {
                return 2;
            }
            if (lessons.getRightAnswer(wordIndex).equalsIgnoreCase(answers[2])) {
                return 3;
            }
            // Position 4 is returned whenever none of the first three match, without checking the
            // fourth entry.
            return 4;
        }

        /**
         * Get right answer ImageView
         * @return the view of the right answer
         */
        private View getRightAnswerView() {
            // getRightAnswerPosition only returns 1 to 4, so the null default is never reached.
            switch (getRightAnswerPosition()) {
                case 1:
                    return rootView.findViewById(R.id.answer1);
                case 2:
                    return rootView.findViewById(R.id.answer2);
                case 3:
                    return rootView.findViewById(R.id.answer3);
                case 4:
                    return rootView.findViewById(R.id.answer4);
                default: {
                    return null;
                }
            }
        }

    }
}
