/*
 * Runs a picture-to-text quiz for one lesson: the activity hosts a fragment that loads the lesson
 * named by the "pos" intent extra, shows one picture per word with four text choices, and grades
 * each tap. Control cycles updateWords, then answer and checkAnswer, then nextWord for max words,
 * and ends in lastStep, possibly after an interstitial ad is closed. The fragment fields
 * wordIndex, right, lastAnswer and isAnswered carry state between these steps. lastStep compares
 * the score with success and the level and coin counts kept by Utils to pass or fail the lesson,
 * save the score, unlock the next level or offer a skip.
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

public class PicTextStudyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);
        // On recreation the fragment manager restores the existing fragment itself, so adding one
        // again here would stack a second quiz in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    /**
     * Picture-to-text quiz: shows a picture and four text answers per word.
     */
    public static class PlaceholderFragment extends BaseStudyFragment {

        /**
         * Rebuilt from resources in onCreateView and on each retry; every question, answer list
         * and right answer is read from it by wordIndex.
         */
        public WordsContainer lessons;
        private FirebaseAnalytics mFirebaseAnalytics;
        /**
         * Zero-based index of the word on screen, running from 0 to max - 1.
         */
        int wordIndex = 0;
        /**
         * One-based number (1 to 4) of the answer view tapped last, matching the order of the
         * split answer list.
         */
        int lastAnswer = 0;
        /**
         * Count of correct first taps in the current run of the lesson; setUpTheory resets it.
         */
        int right = 0;
        /**
         * Words per lesson, also handed to WordsContainer; with 8, the lesson ends after wordIndex
         * 7.
         */
        int max = 8;
        /**
         * Pass mark: a run with fewer than this many right answers fails, so 5 of 8 fails and 6 of
         * 8 passes.
         */
        int success = 6;
        /**
         * Set after the first tap on a word, so a later tap on an answer moves on instead of
         * grading again.
         */
        boolean isAnswered = false;
        View rootView;
        int currentPos;

        public PlaceholderFragment() {
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Lesson positions are one-based; with no "pos" extra the first lesson is used.
            currentPos = getActivity().getIntent().getExtras().getInt("pos", 1);

            rootView = inflater.inflate(R.layout.fragment_study_pic_text, container, false);
            // For position 3 this looks up the string array "Lesson_3" for the words and item 2 of
            // the lessons array for the title.
            String resName = "Lesson_" + currentPos;
            int idArr = getResources().getIdentifier(resName, "array", getActivity().getPackageName());

            lessons = new WordsContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1], getResources().getStringArray(idArr), currentPos, max);
            setUpTheory();
            return rootView;
        }

        public void setUpTheory() {
            // Only the score is reset here; callers set wordIndex before calling, as the
            // next-button handler in lastStep does.
            this.right = 0;//reset right answers counter after reloading of the lesson.

            getActivity().setTitle(lessons.getTitle());
            TextView tip = rootView.findViewById(R.id.tip);
            tip.setVisibility(View.GONE);
            tip.setText("");
            ImageView question = rootView.findViewById(R.id.question);
            // Question images are mipmap resources found by the name that getQuestion returns.
            question.setImageResource(getResources().getIdentifier(lessons.getQuestion(0), "mipmap", getContext().getPackageName()));
            question.setVisibility(View.VISIBLE);
            TextView target = rootView.findViewById(R.id.answer1);

            // The key "pic_txt_1" identifies this hint among the other showcase hints of the
            // screen.
            ShowcaseUtils.show(getActivity(), target, getResources().getString(R.string.common_title), getString(R.string.pic_txt_1), "pic_txt_1");

            // Skip and download are only used on the result screen, so they are hidden while the
            // quiz runs.
            ImageView skip = rootView.findViewById(R.id.skip);
            skip.setVisibility(View.GONE);
            ImageView download = rootView.findViewById(R.id.download);
            download.setVisibility(View.GONE);
            ImageView next = rootView.findViewById(R.id.next);
            next.setImageResource(R.mipmap.next);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateWords();
                }
            });
            // updateWords binds the next button again, so during the quiz it calls nextWord rather
            // than the listener set just above.
            updateWords();
        }


        public void updateWords() {
            ImageView question = rootView.findViewById(R.id.question);
            // Called for every word and after a retry, so it also undoes what lastStep hides and
            // recolours.
            question.setImageResource(getResources().getIdentifier(lessons.getQuestion(wordIndex), "mipmap", getContext().getPackageName()));
            // Clearing the flag lets the first tap on the new word be graded.
            isAnswered = false;
            // The answers string must hold at least four parts separated by ";"; fewer makes the
            // index reads below throw.
            String answers[] = lessons.getAnswers(wordIndex).split(";");
            ImageView next = rootView.findViewById(R.id.next);
            next.setImageResource(R.mipmap.next);
            // The next button moves on without grading, so a word left unanswered counts as wrong.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextWord();
                }
            });
            TextView answer1 = rootView.findViewById(R.id.answer1);
            // Blue is reset on all four views because checkAnswer may have painted them green or
            // red for the last word.
            answer1.setBackgroundResource(R.drawable.blue_round_background);
            // Visibility is restored since lastStep hides the answers on the result screen.
            answer1.setVisibility(View.VISIBLE);
            answer1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(1);
                }
            });
            answer1.setText(answers[0]);
            TextView answer2 = rootView.findViewById(R.id.answer2);
            answer2.setBackgroundResource(R.drawable.blue_round_background);
            answer2.setVisibility(View.VISIBLE);
            answer2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(2);
                }
            });
            answer2.setText(answers[1]);
            TextView answer3 = rootView.findViewById(R.id.answer3);
            answer3.setBackgroundResource(R.drawable.blue_round_background);
            answer3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(3);
                }
            });
            answer3.setText(answers[2]);
            answer3.setVisibility(View.VISIBLE);
            TextView answer4 = rootView.findViewById(R.id.answer4);
            answer4.setBackgroundResource(R.drawable.blue_round_background);
            answer4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    answer(4);
                }
            });
            answer4.setText(answers[3]);
            answer4.setVisibility(View.VISIBLE);
        }

        /**
         * The first tap grades the word; any further tap on an answer acts like the next button.
         */
        public void answer(int id) {
            if (isAnswered) {
                nextWord();
            } else {
                lastAnswer = id;
                isAnswered = true;
                checkAnswer();
            }
        }

        public void nextWord() {
            // Runs when leaving the second word, so the ad starts loading well before the lesson
            // ends and the next-button hint shows once the user has seen how answers work.
            if (wordIndex == 1) {
                loadAd();
                ImageView next = rootView.findViewById(R.id.next);
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_3), "pic_txt_3");
            }
            // With max 8, indexes 0 to 6 advance; leaving index 7 ends the lesson.
            if (wordIndex < max - 1) {
                wordIndex++;
                updateWords();
            } else {
                showAd();
                // When an ad is shown, the results wait until it is closed; otherwise they appear
                // at once.
                if (Utils.isAdsOn(getActivity().getBaseContext()) && interstitial.isLoaded()) {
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
         * Builds the result screen from four flags read once at the end of the lesson, so later
         * changes to level or coins do not alter this screen.
         */
        private void lastStep() {
            boolean isLevelFailed = right < success;
            // The stored level is the highest lesson reached; a value above currentPos means the
            // next lesson is already open.
            boolean isNextLevelUnlocked = Utils.getLevel(getContext()) > currentPos;
            boolean isCoinsExist = Utils.getSkipsCount(getContext()) > 0;
            // For 10 lessons, positions 1 to 9 are not last and position 10 is.
            boolean isNotLastLevel = currentPos < (getResources().getStringArray(R.array.lessons)).length;
            Log.d("DBG", "isLevelFailed: " + isLevelFailed);
            Log.d("DBG", "isNextLevelUnlocked: " + isNextLevelUnlocked);
            Log.d("DBG", "isCoinsExist: " + isCoinsExist);
            Log.d("DBG", "isNotLastLevel: " + isNotLastLevel);
            ImageView skip = rootView.findViewById(R.id.skip);
            // Skip is offered only for a failed lesson that has a next one: a plain link when
            // already unlocked, a paid skip when coins remain, or a link to get coins.
            if (isNotLastLevel && isLevelFailed) {
                skip.setVisibility(View.VISIBLE);
                if (isNextLevelUnlocked) {
                    skip.setImageResource(R.mipmap.next);
                    skip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The new screen receives the next lesson's position, while
                            // currentPos stays on this lesson for a retry here.
                            Intent i = Utils.getActivityToStart(getContext(), currentPos + 1, false);
                            i.putExtra("pos", currentPos + 1);
                            startActivity(i);
                        }
                    });
                } else {
                    if (isCoinsExist) {
                        skip.setImageResource(R.mipmap.next_paid);
                        skip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Availability is checked again on tap, since coins can be spent
                                // elsewhere after the result screen was built.
                                if (Utils.isSkipAvailable(getContext())) {
                                    // The level is raised before leaving so the next lesson is
                                    // open when the new screen starts.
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
                        // With no coins the button opens the screen for getting them, clearing
                        // activities above it.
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
                }
            }
            ImageView next = rootView.findViewById(R.id.next);
            ImageView download = rootView.findViewById(R.id.download);
            TextView tip = rootView.findViewById(R.id.tip);
            // The tip, hidden during the quiz, now carries the result message.
            tip.setVisibility(View.VISIBLE);

            rootView.findViewById(R.id.question).setVisibility(View.GONE);
            // Hidden, so that a tap on an answer can't end the lesson a second time.
            hideView(rootView, R.id.answer1);
            hideView(rootView, R.id.answer2);
            hideView(rootView, R.id.answer3);
            hideView(rootView, R.id.answer4);
            // A passed last lesson saves its score, and the level is not advanced; a failed one
            // shows the fail text.
            if (!isNotLastLevel && !isLevelFailed) {
                // The refresh icon here means the next button reloads this lesson, as handled
                // below.
                next.setImageResource(R.mipmap.refresh);
                tip.setText(R.string.complete);
                promoSetUp(download, tip, R.string.completeExtra, R.string.nextApp);
                Utils.setScore(getContext(), currentPos, right);
            } else if (isLevelFailed) {
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_5), "pic_txt_5");
                next.setImageResource(R.mipmap.refresh);
                tip.setText(R.string.fail);
                promoSetUp(download, tip, R.string.failExtra, R.string.prevApp);
            } else {
                // Only a first pass raises the level; replaying an earlier lesson keeps a higher
                // stored level.
                if (Utils.getLevel(getContext()) == currentPos) {
                    Utils.updateLevel(getContext());
                }
                Utils.setScore(getContext(), currentPos, right);
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_4), "pic_txt_4");
                // Perfect means every word right, for example 8 of 8; 6 or 7 of 8 gives the plain
                // pass text.
                if (right == max) {
                    tip.setText(R.string.passPerfect);
                    promoSetUp(download, tip, R.string.passPerfectExtra, R.string.nextApp);
                } else {
                    tip.setText(R.string.pass);
                    promoSetUp(download, tip, R.string.passExtra, R.string.otherApp);
                }
            }
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset before either branch, since setUpTheory calls updateWords, which reads
                    // wordIndex.
                    wordIndex = 0;
                    // A failed lesson or the last lesson is replayed in place, with a fresh
                    // WordsContainer built as in onCreateView.
                    if (isLevelFailed || !isNotLastLevel) {
                        String resName = "Lesson_" + currentPos;
                        int idArr = getResources().getIdentifier(resName, "array", getActivity().getPackageName());
                        lessons = new WordsContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1], getResources().getStringArray(idArr), currentPos, max);
                        setUpTheory();
                    } else {
                        // "pos" carries the next lesson, while currentPos stays on this one.
                        // CLEAR_TOP removes activities above it.
                        Intent i = Utils.getActivityToStart(v.getContext(), currentPos + 1, false);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("pos", currentPos + 1);
                        startActivity(i);
                    }
                }
            });
        }

        /**
         * Used after a coin is spent; it opens the next lesson the same way the next button does
         * on a pass.
         */
        private void nextLesson(Context context) {
            Intent i = Utils.getActivityToStart(context, currentPos + 1, false);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("pos", currentPos + 1);
            startActivity(i);
        }

        public void checkAnswer() {
            // Grades by text, case-insensitive: a chosen "Break the ice" matches "break the ice".
            if (lessons.getAnswers(wordIndex).split(";")[lastAnswer - 1].equalsIgnoreCase(lessons.getRightAnswer(wordIndex)))
                right++;
            // Tapping answer 4 leaves this default, so the hint points at the view tapped for
            // every case.
            View target = rootView.findViewById(R.id.answer4);//default showcase target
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
            // Shows the hint on the tapped answer once the colours have changed.
            ShowcaseUtils.show(getActivity(), target, getResources().getString(R.string.common_title), getString(R.string.common_2), "pic_txt_2");
        }

        private void updateAnswersView(View answView) {
            // Grades by position, from the first case-insensitive match in the answer list.
            if (lastAnswer == getRightAnswerPosition()) {
                // Today's progress counts only correct answers.
                Utils.updateTodayProgress(answView.getContext());
                answView.setBackgroundResource(R.drawable.green_round_background);
            } else {
                // On a wrong tap both views are coloured, so the right answer is always shown.
                getRightAnswerView().setBackgroundResource(R.drawable.green_round_background);
                answView.setBackgroundResource(R.drawable.red_round_background);
            }
        }

        /**
         * Returns the first of answers 1 to 3 that equals the right answer ignoring case, else 4;
         * for "a;b;c;d" and right answer "C" it returns 3, and 4 also when nothing matches.
         */
        private int getRightAnswerPosition() {
            String answers[] = lessons.getAnswers(wordIndex).split(";");

            if (lessons.getRightAnswer(wordIndex).equalsIgnoreCase(answers[0])) {
                return 1;
            }
            if (lessons.getRightAnswer(wordIndex).equalsIgnoreCase(answers[1])) {
                return 2;
            }
            if (lessons.getRightAnswer(wordIndex).equalsIgnoreCase(answers[2])) {
                return 3;
            }
            return 4;
        }

        private View getRightAnswerView() {
            // getRightAnswerPosition only returns 1 to 4, so the default branch is never taken.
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
