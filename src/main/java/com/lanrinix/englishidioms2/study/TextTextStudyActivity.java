/*
 * Runs a multiple-choice lesson screen: the activity hosts one fragment that reads the lesson
 * number from the "pos" intent extra and loads that lesson's tasks from string resources. Each
 * task shows a question and two to four answer buttons. The first tap on an answer grades it and
 * colours the buttons; a second tap, or the next button, moves to the following task. After the
 * last task an interstitial may be shown, and then lastStep shows the result screen, stores score
 * and level, and offers a skip, retry or next lesson. The fragment fields wordIndex, right,
 * isAnswered, lastAnswer and lessons carry this state between the handlers, and setUpTheory must
 * run before the first updateWords.
 */
package com.lanrinix.englishidioms2.study;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.lanrinix.englishidioms2.TheoryActivity;
import com.lanrinix.englishidioms2.Utils;
import com.lanrinix.englishidioms2.container.LessonContainer;

public class TextTextStudyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);

        // Only added on first creation; on recreation the fragment manager restores the existing
        // fragment, so adding here again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    public static class PlaceholderFragment extends BaseStudyFragment {
        public LessonContainer lessons;
        /**
         * wordIndex is the zero-based task index from 0 to max - 1, currentPos is the one-based
         * lesson number, lastAnswer is the tapped button number from 1 to 4, and right counts
         * correct answers; with max 8 and success 6 a lesson passes at 6 of 8.
         */
        int wordIndex = 0,
                currentPos,
                lastAnswer = 0,
                right = 0, max = 8, success = 6;
        /**
         * While false, an answer tap is graded; once true, any answer tap advances instead, so
         * each task is scored at most once.
         */
        boolean isAnswered = false;

        View rootView;
        private FirebaseAnalytics mFirebaseAnalytics;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Used only by the skip and no-coins handlers built in lastStep.
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_study_text_text, container, false);
            // The launching intent must carry an extras bundle; inside it "pos" defaults to 1.
            currentPos = getActivity().getIntent().getExtras().getInt("pos", 1);
            // Resolves the array by name, e.g. pos 3 looks up R.array.Lesson_3, so a Lesson_N
            // array must exist for every lesson position.
            int resId = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());

            // The title is read one-based from R.array.lessons, so pos 1 reads element 0; max sets
            // how many tasks the container serves.
            lessons = new LessonContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1],
                    getResources().getStringArray(resId), max);
            setUpTheory();
            return rootView;
        }

        /**
         * Resets the score and restores the question layout; used on first creation and by the
         * result-screen button. It does not reset wordIndex, so callers must do that first, as the
         * result handler does.
         */
        public void setUpTheory() {
            right = 0;
            getActivity().setTitle(lessons.getTitle());
            rootView.findViewById(R.id.skip).setVisibility(View.GONE);
            TextView question = rootView.findViewById(R.id.question);
            question.setMovementMethod(ScrollingMovementMethod.getInstance());
            // Removes the star drawable that updateStars attaches to the question on the result
            // screen.
            question.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            question.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.study_text_text_question_size));

            View target = rootView.findViewById(R.id.answer1);
            // The last argument is the ShowcaseUtils key; each hint on this screen uses its own
            // key, from txt_txt_1 to txt_txt_5.
            ShowcaseUtils.show(getActivity(), target, getResources().getString(R.string.common_title), getString(R.string.txt_pic_1), "txt_txt_1");

            ImageView nextButton = rootView.findViewById(R.id.next);
            nextButton.setImageResource(R.mipmap.next);
            // updateWords, called just below, replaces this listener with one that calls nextWord.
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateWords();
                }
            });
            rootView.findViewById(R.id.download).setVisibility(View.GONE);
            updateWords();
        }

        /**
         * Renders the task at wordIndex. Answers are split on ';', e.g. "a;b;c" fills three
         * buttons and hides the fourth; at least two entries are required because the second is
         * read without a length check.
         */
        public void updateWords() {
            TextView question = rootView.findViewById(R.id.question);
            // Cleared so that the first tap on this task is graded.
            isAnswered = false;
            // Task text may carry HTML markup, which is rendered rather than shown raw.
            question.setText(Html.fromHtml(lessons.getTask(wordIndex)));
            final String[] answers = lessons.getAnswers(wordIndex).split(";");

            final ImageView help = rootView.findViewById(R.id.help);
            help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent myIntent = new Intent(getContext(), TheoryActivity.class);
                    myIntent.putExtra("pos", currentPos);
                    myIntent.putExtra("showTips", true);
                    startActivity(myIntent);
                }
            });
            // The listener is still attached, but the button stays hidden when the showTips
            // resource is false.
            if (!getResources().getBoolean(R.bool.showTips)) {
                help.setVisibility(View.GONE);
            }

            ImageView nextButton = rootView.findViewById(R.id.next);
            nextButton.setImageResource(R.mipmap.next);
            // Next moves on without grading, and nextWord never touches right, so a skipped task
            // counts as not correct.
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    nextWord();
                }
            });
            TextView answer;
            answer = rootView.findViewById(R.id.answer1);
            // Backgrounds are reset to blue because checkAnswer painted the previous task's
            // buttons green or red.
            answer.setBackgroundResource(R.drawable.blue_round_background);
            answer.setVisibility(View.VISIBLE);
            answer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    answer(1);
                }
            });
            answer.setText(answers[0]);

            answer = rootView.findViewById(R.id.answer2);
            answer.setBackgroundResource(R.drawable.blue_round_background);
            answer.setVisibility(View.VISIBLE);
            answer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    answer(2);
                }
            });
            answer.setText(answers[1]);

            answer = rootView.findViewById(R.id.answer3);
            // Buttons three and four appear only when that many answers exist, and are otherwise
            // removed from the layout.
            if (answers.length > 2) {
                answer.setBackgroundResource(R.drawable.blue_round_background);
                answer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        answer(3);
                    }
                });
                answer.setText(answers[2]);
                answer.setVisibility(View.VISIBLE);
            } else {
                answer.setVisibility(View.GONE);
            }
            answer = rootView.findViewById(R.id.answer4);
            if (answers.length > 3) {
                answer.setBackgroundResource(R.drawable.blue_round_background);
                answer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        answer(4);
                    }
                });
                answer.setText(answers[3]);
                answer.setVisibility(View.VISIBLE);
            } else {
                answer.setVisibility(View.GONE);
            }
        }

        /**
         * Taps on any answer button route here, so a second tap on a graded task acts as a next
         * press.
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

        public void nextWord() {
            // Moving on from the second task triggers loadAd and a hint on the next button; loadAd
            // and showAd are inherited from BaseStudyFragment.
            if (wordIndex == 1) {
                loadAd();
                ImageView nextButton = rootView.findViewById(R.id.next);
                ShowcaseUtils.show(getActivity(), nextButton, getResources().getString(R.string.common_title), getString(R.string.common_3), "txt_txt_3");
            }
            // With max 8 the indices run 0 to 7, and leaving index 7 ends the lesson.
            if (wordIndex < max - 1) {
                wordIndex++;
                updateWords();
            } else {
                showAd();
                // When ads are on and the interstitial is loaded, lastStep waits for the ad's
                // close callback; otherwise it runs at once.
                if (Utils.isAdsOn(getActivity().getBaseContext())
                        && interstitial.isLoaded()) {
                    interstitial.setAdListener(new AdListener() {
                        @Override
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

        /**
         * Builds the result screen from four flags. For example, with right 5 and success 6 the
         * lesson counts as failed.
         */
        private void lastStep() {
            final boolean failed = right < success,
                    next_unlocked = Utils.getLevel(getContext()) > currentPos,
                    coins_available = Utils.getSkipsCount(getContext()) > 0,
                    next_exist = currentPos < getResources().getStringArray(R.array.lessons).length;
            ImageView skip = rootView.findViewById(R.id.skip);
            // The skip button appears only when the lesson failed and a next lesson exists: it is
            // a paid skip when coins remain, a shop link when none remain, or a free move when the
            // next lesson is already unlocked.
            if (next_exist) {
                if (failed) {
                    skip.setVisibility(View.VISIBLE);
                    if (!next_unlocked) {
                        if (coins_available) {
                            skip.setImageResource(R.mipmap.next_paid);
                            skip.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Rechecked at tap time because the skip count can change
                                    // after the screen was built.
                                    if (Utils.isSkipAvailable(getContext())) {
                                        // The level is raised and the coin spent before moving on,
                                        // so the next lesson opens already unlocked.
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
                                    // CLEAR_TOP lets the coin screen reuse an existing instance of
                                    // RewardSpendActivity in the back stack.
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
                                // The next lesson is already unlocked, so moving to it costs
                                // nothing.
                                Intent intent = Utils.getActivityToStart(getContext(), currentPos + 1, false);
                                intent.putExtra("pos", currentPos + 1);
                                startActivity(intent);
                            }
                        });
                    }
                }
            }
            ImageView nextButton = rootView.findViewById(R.id.next);
            ImageView downloadButton = rootView.findViewById(R.id.download);
            TextView questionView = rootView.findViewById(R.id.question);
            // Hidden, so that a tap on an answer can't end the lesson a second time.
            hideView(rootView, R.id.answer1);
            hideView(rootView, R.id.answer2);
            hideView(rootView, R.id.answer3);
            hideView(rootView, R.id.answer4);
            // There are three outcomes: passing the final lesson, failing any lesson, or passing
            // with a next lesson. Only passes store a score.
            if (!next_exist && !failed) {
                nextButton.setImageResource(R.mipmap.refresh);
                questionView.setText(R.string.complete);
                promoSetUp(downloadButton, questionView, R.string.completeExtra, R.string.nextApp);
                // The final lesson has no next level to unlock, so only the score is saved.
                Utils.setScore(getContext(), currentPos, right);
            } else if (failed) {
                ShowcaseUtils.show(getActivity(), nextButton, getResources().getString(R.string.common_title), getString(R.string.common_5), "txt_txt_5");
                nextButton.setImageResource(R.mipmap.refresh);
                questionView.setText(R.string.fail);
                promoSetUp(downloadButton, questionView, R.string.failExtra, R.string.prevApp);
            } else {
                // The level rises only when this lesson is the current frontier, so replaying
                // lesson 2 at level 4 leaves the level at 4.
                if (Utils.getLevel(getContext()) == currentPos)
                    Utils.updateLevel(getContext());
                Utils.setScore(getContext(), currentPos, right);
                ShowcaseUtils.show(getActivity(), nextButton, getResources().getString(R.string.common_title), getString(R.string.common_4), "txt_txt_4");

                // A perfect result needs every task right, i.e. 8 of 8 with max 8.
                if (right == max) {
                    questionView.setText(R.string.passPerfect);
                    promoSetUp(downloadButton, questionView, R.string.passPerfectExtra, R.string.nextApp);
                } else {
                    questionView.setText(R.string.pass);
                    promoSetUp(downloadButton, questionView, R.string.passExtra, R.string.otherApp);
                }
            }
            // Stars are attached below the question and cleared again by setUpTheory.
            updateStars(questionView, right);
            // On a pass with a next lesson, this starts that lesson's activity and also reloads
            // this fragment with it. Otherwise it reloads the same lesson as a retry. wordIndex is
            // zeroed here because setUpTheory resets only right.
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wordIndex = 0;
                    if (!failed && next_exist) {
                        currentPos++;
                        Intent intent = Utils.getActivityToStart(v.getContext(), currentPos, false);
                        intent.putExtra("pos", currentPos);
                        startActivity(intent);
                    }
                    int resId = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());
                    lessons = new LessonContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1],
                            getResources().getStringArray(resId), max);
                    setUpTheory();
                }
            });
        }

        /**
         * Utils.getActivityToStart supplies the intent for the next lesson. CLEAR_TOP is added
         * because this path follows a paid skip.
         */
        private void nextLesson(Context context) {
            Intent intent = Utils.getActivityToStart(context, currentPos + 1, false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("pos", currentPos + 1);
            startActivity(intent);
        }

        /**
         * The thresholds are fixed numbers that match max 8 and success 6: 8 gives three stars, 7
         * gives two, 6 gives one, and anything lower gives none. Changing max or success does not
         * move them.
         */
        private void updateStars(TextView questionView, int right) {
            if (right == 8) {
                questionView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_3));
            } else if (right == 7) {
                questionView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_2));
            } else if (right == 6) {
                questionView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_1));
            } else {
                questionView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_0));
            }
        }

        /**
         * Compares the chosen text with the right answer ignoring case, e.g. answers "go;went",
         * right answer "WENT" and lastAnswer 2 add one to right.
         */
        public void checkAnswer() {
            String[] answers = lessons.getAnswers(wordIndex).split(";");
            if (answers[lastAnswer - 1].equalsIgnoreCase(lessons.getRightAnswer(wordIndex))) {
                right++;
            }
            // Defaults to answer4, so case 4 below needs no assignment for the hint target.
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
            ShowcaseUtils.show(getActivity(), target, getResources().getString(R.string.common_title), getString(R.string.common_2), "txt_txt_2");
        }

        /**
         * Today's progress is counted only on a correct answer. On a wrong one the correct button
         * turns green and the chosen one red.
         */
        private void updateAnswersView(TextView userAnswer) {
            if (lastAnswer == getRightAnswerPosition()) {
                Utils.updateTodayProgress(userAnswer.getContext());
                userAnswer.setBackgroundResource(R.drawable.green_round_background);
            } else {
                getRightAnswerView().setBackgroundResource(R.drawable.green_round_background);
                userAnswer.setBackgroundResource(R.drawable.red_round_background);
            }
        }

        /**
         * Returns the first position whose text matches ignoring case, so with duplicate answers
         * the earlier one wins. It returns 4 whenever none of the first three match, without
         * checking the fourth.
         */
        private int getRightAnswerPosition() {
            String[] answers = lessons.getAnswers(wordIndex).split(";");
            if (lessons.getRightAnswer(wordIndex).equalsIgnoreCase(answers[0]))
                return 1;
            else if (lessons.getRightAnswer(wordIndex).equalsIgnoreCase(answers[1]))
                return 2;
            else if (answers.length > 2 && lessons.getRightAnswer(wordIndex).equalsIgnoreCase(answers[2]))
                return 3;
            else return 4;
        }

        /**
         * getRightAnswerPosition only ever returns 1 to 4, so the null return after the switch is
         * never reached.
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
            }
            return null;
        }
    }
}
