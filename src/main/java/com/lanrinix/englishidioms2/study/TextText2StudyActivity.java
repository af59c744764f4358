/*
 * Runs one lesson of a text quiz, where each question offers two to four text answers. The
 * activity hosts a single fragment that loads the lesson chosen by the "pos" intent extra into a
 * WordsContainer and shows its questions one at a time. Each first tap on an answer is scored, and
 * once the last question is passed the fragment shows a result screen. That screen can save the
 * score and open the next level, offer a paid or free skip, or restart the quiz. Most screen state
 * is kept in fragment fields that setUpTheory resets, updateWords fills, and nextWord and lastStep
 * move forward.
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
import com.lanrinix.englishidioms2.container.WordsContainer;

public class TextText2StudyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);
        // The fragment is added only on first creation, because after a configuration change the
        // fragment manager restores the existing one and a second add would stack two quizzes in
        // the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }


    }


    /**
     * Text quiz: a question with up to four text answers, {@code max} questions per lesson.
     */
    public static class PlaceholderFragment extends BaseStudyFragment {
        /**
         * Set in onAttach, before any view exists, so the coin-spend and button-select events
         * logged from lastStep always have an instance.
         */
        private FirebaseAnalytics mFirebaseAnalytics;

        /**
         * 1-based lesson number, read from the "pos" extra with a default of 1. It indexes
         * R.array.lessons as currentPos - 1 and picks the "Lesson_<n>" array by name.
         */
        int currentPos;

        View rootView;
        public WordsContainer lessons;
        /**
         * 0-based index of the current question, running from 0 to max - 1.
         */
        int wordIndex = 0;
        /**
         * 1-based number of the answer button last tapped (1 to 4), which checkAnswer uses to find
         * the chosen text.
         */
        int lastAnswer = 0;
        /**
         * Count of correctly answered questions in this run. setUpTheory resets it to zero on each
         * restart.
         */
        int right = 0;
        /**
         * Questions per lesson. It is passed to WordsContainer and bounds wordIndex in nextWord,
         * so with 8 the indices run from 0 to 7.
         */
        int max = 8;
        /**
         * Lowest score that passes. With max at 8, scores from 6 to 8 pass and earn one to three
         * stars in updateStars.
         */
        int success = 6;

        /**
         * Set by the first tap on an answer. It turns any later tap on an answer into "go to next
         * question" until updateWords clears it.
         */
        boolean isAnswered = false;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_study_text_text, container, false);

            // getExtras() is dereferenced directly, so the starting intent must carry extras. A
            // missing "pos" key inside them falls back to lesson 1.
            currentPos = getActivity().getIntent().getExtras().getInt("pos", 1);

            // The resource is looked up by name, so each lesson position needs a string array
            // named "Lesson_" plus its number. For example, pos 3 resolves to Lesson_3.
            int resId = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());

            lessons = new WordsContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1],  getResources().getStringArray(resId), currentPos, max);
            setUpTheory();
            return rootView;
        }


        /**
         * Starts or restarts the quiz. It zeroes the score, hides the skip and download buttons
         * that the result screen may have shown, and restores the question text style. It then
         * shows the first question through updateWords, using whatever wordIndex is at that
         * moment.
         */
        public void setUpTheory() {
            right = 0;
            getActivity().setTitle(lessons.getTitle());

            final ImageView skipImage = rootView.findViewById(R.id.skip);
            skipImage.setVisibility(View.GONE);

            final TextView textField = rootView.findViewById(R.id.question);
            textField.setMovementMethod(ScrollingMovementMethod.getInstance());//make the text scrollable
            // Removes the star drawable that updateStars attaches under the question on the result
            // screen, so it does not carry over into a restarted quiz.
            textField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            textField.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.study_text_text_question_size));

            View answerView = rootView.findViewById(R.id.answer1);
            ShowcaseUtils.show(getActivity(), answerView, getResources().getString(R.string.common_title), getString(R.string.txt_pic_1), "txt_txt_1");

            ImageView nextImage = rootView.findViewById(R.id.next);
            nextImage.setImageResource(R.mipmap.next);
            // This listener is replaced in updateWords, which runs at the end of this method, so
            // the next button ends up calling nextWord.
            nextImage.setOnClickListener((new View.OnClickListener() {

                public void onClick(View v) {
                    updateWords();
                }
            }));

            ImageView download = rootView.findViewById(R.id.download);
            download.setVisibility(View.GONE);

            updateWords();
        }


        /**
         * Shows question wordIndex and rebinds all four answer buttons. The answers come as one
         * ';'-separated string. At least two entries are needed, because the first two are read
         * without a length check, and any third or fourth button is hidden when its entry is
         * absent.
         */
        public void updateWords() {
            final TextView textField = rootView.findViewById(R.id.question);

            // Cleared first so that the first tap on the new question is scored and not treated as
            // "advance".
            isAnswered = false;
            textField.setText(Html.fromHtml(lessons.getQuestion(wordIndex)));
            String[] rawAnswers = lessons.getAnswers(wordIndex).split(";");


            ImageView help = rootView.findViewById(R.id.help);
            help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), TheoryActivity.class);
                    intent.putExtra("pos", currentPos);
                    intent.putExtra("showTips", true);
                    startActivity(intent);            }
            });
            if (!getResources().getBoolean(R.bool.showTips)) {
                help.setVisibility(View.GONE);
            }


            ImageView nextImage = rootView.findViewById(R.id.next);
            nextImage.setImageResource(R.mipmap.next);
            // Lets the user move on without answering. The question then counts as wrong, since
            // right only grows in checkAnswer.
            nextImage.setOnClickListener((new View.OnClickListener() {

                public void onClick(View v) {
                    nextWord();
                }
            }));

            TextView answer1 = rootView.findViewById(R.id.answer1);
            // Resets the green or red highlight that updateAnswersView left on the previous
            // question.
            answer1.setBackgroundResource(R.drawable.blue_round_background);
            answer1.setVisibility(View.VISIBLE);
            answer1.setOnClickListener((new View.OnClickListener() {

                public void onClick(View v) {
                    answer(1);
                }
            }));
            answer1.setText(rawAnswers[0]);


            TextView answer2 = rootView.findViewById(R.id.answer2);
            answer2.setBackgroundResource(R.drawable.blue_round_background);
            answer2.setVisibility(View.VISIBLE);
            answer2.setOnClickListener((new View.OnClickListener() {

                public void onClick(View v) {
                    answer(2);
                }
            }));
            answer2.setText(rawAnswers[1]);


            TextView answer3 = rootView.findViewById(R.id.answer3);
            if (rawAnswers.length > 2) {
                answer3.setBackgroundResource(R.drawable.blue_round_background);
                answer3.setOnClickListener((new View.OnClickListener() {

                    public void onClick(View v) {
                        answer(3);
                    }
                }));
                answer3.setText(rawAnswers[2]);
                answer3.setVisibility(View.VISIBLE);
            } else {
                answer3.setVisibility(View.GONE);
            }

            TextView answer4 = rootView.findViewById(R.id.answer4);
            if (rawAnswers.length > 3) {
                answer4.setBackgroundResource(R.drawable.blue_round_background);
                answer4.setOnClickListener((new View.OnClickListener() {

                    public void onClick(View v) {
                        answer(4);
                    }
                }));
                answer4.setText(rawAnswers[3]);
                answer4.setVisibility(View.VISIBLE);
            } else {
                answer4.setVisibility(View.GONE);
            }
        }

        /**
         * Called from the answer buttons with their 1-based number. The first tap records and
         * scores the choice. A second tap on any button moves to the next question, so the
         * highlighted result stays visible until the user taps again.
         */
        public void answer(int answer) {
            if (isAnswered) {
                nextWord();
            } else {
                lastAnswer = answer;
                isAnswered = true;
                checkAnswer();
            }
        }

        /**
         * Advances to the next question or, after the last one, finishes the lesson. With max 8,
         * indices 0 to 6 move forward, and at index 7 the ad step and lastStep run. The ad is
         * loaded when leaving the second question (index 1), well before the end.
         */
        public void nextWord() {
            if (wordIndex == 1) {
                loadAd();
                ImageView nextImage = rootView.findViewById(R.id.next);
                ShowcaseUtils.show(getActivity(), nextImage, getResources().getString(R.string.common_title), getString(R.string.common_3), "txt_txt_3");
            }
            if (wordIndex < max - 1) {

                wordIndex++;
                updateWords();
            } else {
                showAd();

                // When ads are enabled and the interstitial is loaded, lastStep is deferred to the
                // ad's close callback so the result screen appears only after the ad is dismissed.
                // Otherwise it runs at once.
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
         * Builds the result screen from the final score. A lesson fails when right < success, so
         * with success 6 a score of 5 fails and 6 passes. The skip button appears only when the
         * lesson failed and another lesson exists. A level-progress value above currentPos means
         * the next lesson is already open, and a positive skip count means coins are available.
         */
        private void lastStep() {
            boolean failed = (right < success);
            boolean openedLevel = Utils.getLevel(getContext()) > currentPos;
            boolean hasCoins = Utils.getSkipsCount(getContext()) > 0;
            boolean nextAvailable = currentPos < getResources().getStringArray(R.array.lessons).length;

            final ImageView skipImage = rootView.findViewById(R.id.skip);

            if (nextAvailable && failed) {
                skipImage.setVisibility(View.VISIBLE);
                if (!openedLevel) {
                    // The paid skip checks isSkipAvailable again when tapped, because the coin
                    // count may have changed since the result screen was built. On success it
                    // raises the level, spends one coin and logs the spend before opening the next
                    // lesson.
                    if (hasCoins) {
                        skipImage.setImageResource(R.mipmap.next_paid);
                        skipImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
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
                        skipImage.setImageResource(R.mipmap.coin);
                        skipImage.setOnClickListener(new View.OnClickListener() {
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

                    skipImage.setImageResource(R.mipmap.next);

                    skipImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = Utils.getActivityToStart(getContext(), currentPos + 1, false);
                            intent.putExtra("pos", currentPos + 1);
                            startActivity(intent);
                        }
                    });
                }
            }

            final ImageView nextImage = rootView.findViewById(R.id.next);
            final ImageView download = rootView.findViewById(R.id.download);
            final TextView textField = rootView.findViewById(R.id.question);
            // Hidden, so that a tap on an answer can't end the lesson a second time.
            hideView(rootView, R.id.answer1);
            hideView(rootView, R.id.answer2);
            hideView(rootView, R.id.answer3);
            hideView(rootView, R.id.answer4);

            // Passing the final lesson saves the score and shows the completion message, with the
            // refresh image because there is no further lesson to move to.
            if (!nextAvailable && !failed) {
                nextImage.setImageResource(R.mipmap.refresh);
                textField.setText(R.string.complete);
                promoSetUp(download, textField, R.string.completeExtra, R.string.nextApp);
                Utils.setScore(getContext(), currentPos, right);

            } else if (failed) {
                ShowcaseUtils.show(getActivity(), nextImage, getResources().getString(R.string.common_title), getString(R.string.common_5), "txt_txt_5");

                nextImage.setImageResource(R.mipmap.refresh);
                textField.setText(R.string.fail);
                promoSetUp(download, textField, R.string.failExtra, R.string.prevApp);

            } else {
                // The level is raised only when this lesson is the highest one unlocked, so
                // replaying an earlier lesson does not unlock anything beyond it.
                if (Utils.getLevel(getContext()) == currentPos) {
                    Utils.updateLevel(getContext());
                }

                Utils.setScore(getContext(), currentPos, right);

                ShowcaseUtils.show(getActivity(), nextImage, getResources().getString(R.string.common_title), getString(R.string.common_4), "txt_txt_4");
                // A perfect run, for example 8 of 8, gets its own message and promo. Any other
                // passing score, such as 6 or 7, gets the plain pass text.
                if (right == max) {
                    textField.setText(R.string.passPerfect);
                    promoSetUp(download, textField, R.string.passPerfectExtra, R.string.nextApp);

                } else {
                    textField.setText(R.string.pass);
                    promoSetUp(download, textField, R.string.passExtra, R.string.otherApp);

                }
            }

            updateStars(textField, right);


            nextImage.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The question index must be reset before setUpTheory, because setUpTheory
                    // resumes at the current wordIndex.
                    wordIndex = 0;

                    // After a pass with a following lesson, the next lesson's activity is started
                    // and currentPos moves on. The lines below then load that same lesson into
                    // this fragment as well. In every other case, the current lesson is reloaded
                    // and restarted here.
                    if (!failed && nextAvailable) {
                        currentPos++;
                        Intent intent = Utils.getActivityToStart(v.getContext(), currentPos, false);
                        intent.putExtra("pos", currentPos);
                        startActivity(intent);
                    }
                    int resId = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());
                    lessons = new WordsContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1], getResources().getStringArray(resId), currentPos, max);
                    setUpTheory();
                }
            }));
        }

        /**
         * Opens the next lesson's activity with FLAG_ACTIVITY_CLEAR_TOP. It is used only by the
         * paid skip, after the level has already been raised.
         */
        private void nextLesson(Context context) {
            Intent intent = Utils.getActivityToStart(context, currentPos + 1, false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("pos", currentPos + 1);
            startActivity(intent);
        }

        /**
         * Maps the score to a star image shown below the text. 8 gives three stars, 7 gives two, 6
         * gives one, and anything lower gives none. These bounds are fixed numbers, separate from
         * max and success.
         */
        private void updateStars(TextView textField, int right) {
            if (right == 8) {
                textField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_3));
            } else if (right == 7) {
                textField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_2));
            } else if (right == 6) {
                textField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_1));
            } else {
                textField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.mipmap.stars_0));
            }

        }

        /**
         * Scores the tapped answer by comparing its text with the right answer, ignoring case, and
         * then colours the buttons. For example, if the right answer is "Piece of cake" and the
         * tapped text is "piece of cake", the score goes up by one.
         */
        public void checkAnswer() {
            String[] rawAnswers = lessons.getAnswers(wordIndex).split(";");
            String answer = rawAnswers[lastAnswer - 1];
            String right_answer = lessons.getRightAnswer(wordIndex);

            if (answer.equalsIgnoreCase(right_answer)) {
                right++;

            }
            // Starts as answer4, so case 4 does not need to reassign it. The view is the anchor
            // for the showcase hint shown after each answer.
            View answerView = rootView.findViewById(R.id.answer4);
            switch (lastAnswer) {
                case 1:
                    updateAnswersView(rootView.findViewById(R.id.answer1));
                    answerView = rootView.findViewById(R.id.answer1);
                    break;
                case 2:
                    updateAnswersView(rootView.findViewById(R.id.answer2));
                    answerView = rootView.findViewById(R.id.answer2);
                    break;
                case 3:
                    updateAnswersView(rootView.findViewById(R.id.answer3));
                    answerView = rootView.findViewById(R.id.answer3);
                    break;
                case 4:
                    updateAnswersView(rootView.findViewById(R.id.answer4));
                    break;
            }
            ShowcaseUtils.show(getActivity(), answerView, getResources().getString(R.string.common_title), getString(R.string.common_2), "txt_txt_2");
        }

        /**
         * Colours the tapped button by position. A match turns it green and counts toward today's
         * progress. A miss turns it red and turns the right answer's button green.
         */
        private void updateAnswersView(TextView view) {
            if (lastAnswer == getRightAnswerPosition()) {

                Utils.updateTodayProgress(view.getContext());
                view.setBackgroundResource(R.drawable.green_round_background);
            } else {
                getRightAnswerView().setBackgroundResource(R.drawable.green_round_background);
                view.setBackgroundResource(R.drawable.red_round_background);
            }
        }

        /**
         * Returns the 1-based button of the right answer, ignoring case as scoring does. It gives 4
         * whenever none of the first three match.
         */
        private int getRightAnswerPosition() {
            String[] rawAnswers = lessons.getAnswers(wordIndex).split(";");
            if (lessons.getRightAnswer(wordIndex).equalsIgnoreCase(rawAnswers[0])) {
                return 1;
            } else if (lessons.getRightAnswer(wordIndex).equalsIgnoreCase(rawAnswers[1])) {
                return 2;
            } else if (rawAnswers.length > 2 && lessons.getRightAnswer(wordIndex).equalsIgnoreCase(rawAnswers[2])) {
                return 3;
            } else {
                return 4;
            }
        }

        /**
         * Maps the 1-based position from getRightAnswerPosition to its button. Since that method
         * returns only 1 to 4, the final null return is not reached.
         */
        private TextView getRightAnswerView() {
            switch (getRightAnswerPosition()){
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
