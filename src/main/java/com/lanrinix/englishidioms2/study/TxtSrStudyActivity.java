/*
 * Runs one speaking lesson: the activity loads the lesson chosen by the "pos" extra into static
 * fields, and the nested fragment walks the learner through its tasks one at a time. For each task
 * the fragment shows the question and up to four answer cards that are read aloud on tap. The
 * microphone button sends a speech-recognition request whose top result is checked against the
 * task's right answer. A match raises the count and advances, while a miss is put into an editable
 * box to fix and recheck. After the last task the fragment shows a pass or fail result, updates
 * the stored level and score through Utils, and offers a retry, the next lesson or a skip.
 */
package com.lanrinix.englishidioms2.study;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanrinix.englishidioms2.R;
import com.lanrinix.englishidioms2.RewardSpendActivity;
import com.lanrinix.englishidioms2.Utils;
import com.lanrinix.englishidioms2.container.LessonContainer;

import java.util.ArrayList;
import java.util.Locale;

/**
 * An activity representing a single Study detail screen.
 * This activity is mostly just a 'shell' that hosts a
 * {@link PlaceholderFragment} representing
 * the study content.
 */
public class TxtSrStudyActivity extends AppCompatActivity {

    /**
     * Lesson number, 1-based, from the "pos" extra; it picks both the Lesson_<n> array and the
     * title at index n-1, and is compared with the stored level.
     */
    static int currentPos;
    /**
     * Index of the task on screen, 0 to max-1; every fragment method that looks up a task or its
     * answers reads it.
     */
    static int wordIndex;
    /**
     * Number of tasks per lesson, passed to LessonContainer and used as the bound in nextWord:
     * with 8, tasks 0 to 7 are shown.
     */
    static int max = 8;
    /**
     * Built in onCreate and rebuilt on retry; static so the nested fragment can read it.
     */
    public static LessonContainer lessons;
    /**
     * Text-to-speech rate applied once the engine initialises; 1 is the normal rate.
     */
    static float speechRate = 1;
    /**
     * Pass mark: a run with fewer correct answers fails, so 5 of 8 fails and 6 of 8 passes.
     */
    static int success = 6;
    /**
     * Language tag for the speech recognizer, read from a string resource in onCreate;
     * localeSource below is the text-to-speech locale built the same way.
     */
    private static String speechInputLang;
    private static Locale localeSource;

    /**
     * Resets the task index, reads the lesson number (1 when the extra is absent) and builds the
     * lesson before the fragment is added, because the fragment reads these static fields as soon
     * as its view is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);

        speechInputLang = getString(R.string.speechInputLang);
        localeSource = new Locale(getString(R.string.lang), "");
        wordIndex = 0;

        Bundle extras = getIntent().getExtras();
        currentPos = extras.getInt("pos", 1);

        // Resolves the array named Lesson_<pos> by name at run time; for pos 3 that is Lesson_3,
        // paired with title entry 2 of the lessons array.
        int lessonArrayId = getResources().getIdentifier("Lesson_" + (currentPos), "array", getPackageName());
        lessons = new LessonContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1], getResources().getStringArray(lessonArrayId), max);

        // Use the lesson title as the screen title.
        this.setTitle(lessons.getTitle());

        // On recreation the fragment manager restores the existing fragment, so adding only on
        // first creation avoids a second copy in the container.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends BaseStudyFragment {


        /**
         * Request code that ties the recognizer result in onActivityResult back to
         * promptSpeechInput.
         */
        private static final int REQ_CODE_SPEECH_INPUT = 100;
        private ImageView btnSpeak;
        View rootView;
        /**
         * Correct answers in the current run, reset by setUpTheory and compared with success and
         * max in lastStep.
         */
        int right = 0;
        /**
         * 1-based position of the chosen answer, compared with getRightAnswerPosition in
         * updateAnswersView; starts at 0.
         */
        int lastAnswer = 0;
        boolean isAnswered = false;
        TextToSpeech tts;
        private FirebaseAnalytics mFirebaseAnalytics;

        /**
         * The analytics instance is taken once attached, since skip and coin taps log through it.
         */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }


        /**
         * A new text-to-speech engine is made with each view and released in onDestroyView; the
         * rate and language can only be set in the listener, once the engine reports its init
         * status.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            tts = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // On success the rate and locale are applied; missing or unsupported language
                    // data leads to a warning naming the language and the settings path.
                    if (status == TextToSpeech.SUCCESS) {
                        tts.setSpeechRate(speechRate);
                        int result = tts.setLanguage(localeSource);
                        if (result == TextToSpeech.LANG_MISSING_DATA
                                || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e("error", "This Language is not supported");
                            String title = String.format("%s %s",
                                    getString(R.string.lang),
                                    getString(R.string.tts_lang_not_supported_title));

                            String text = String.format("%s\n\n%s %s",
                                    getString(R.string.tts_lang_not_supported_text),
                                    getString(R.string.tts_path),
                                    getString(R.string.tts_path_lang)
                            );
                            showWarning(title, text);
                        }
                    } else {
                        // Init failure shows its own warning, with the text-to-speech settings
                        // path.
                        Log.e("error", "Tts initilization Failed!");
                        String title = getString(R.string.tts_init_failed_title);

                        String text = String.format("%s %s\n\n%s",
                                getString(R.string.tts),
                                getString(R.string.tts_init_failed_text),
                                getString(R.string.tts_path));
                        showWarning(title, text);
                    }
                }
            });

            rootView = inflater.inflate(R.layout.fragment_study_text_sr, container, false);

            // setUpTheory looks up views in rootView, so it must run after inflation.
            setUpTheory();

            return rootView;
        }


        /**
         * Stops any speech and shuts the engine down so it does not outlive the view that created
         * it.
         */
        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if(tts != null)
            {
                tts.stop();
                tts.shutdown();
            }
        }

        /**
         * Starts or restarts a run: clears the count and index, shows the first task, wires the
         * microphone and hides the skip button and result text left from a previous run.
         */
        public void setUpTheory(){

            right = 0;
            wordIndex = 0;

            // set the first task to the view
            TextView questionView = rootView.findViewById(R.id.question);
            questionView.setVisibility(View.VISIBLE);
            // Plain text here; updateWords at the end of this method replaces it with the
            // HTML-rendered task.
            questionView.setText(lessons.getTask(0));

            btnSpeak = rootView.findViewById(R.id.btnSpeak);
            btnSpeak.setVisibility(View.VISIBLE);
            btnSpeak.setImageResource(R.mipmap.mic);
            btnSpeak.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    promptSpeechInput();
                }
            });

            ImageView skipButton = rootView.findViewById(R.id.skip);
            skipButton.setVisibility(View.GONE);

            TextView results = rootView.findViewById(R.id.resText);
            results.setVisibility(View.GONE);
            results.setText("");

            ImageView nextButton = rootView.findViewById(R.id.next);
            nextButton.setImageResource(R.mipmap.next);
            // This listener is replaced at once, because updateWords at the end binds the button
            // to nextWord.
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateWords();
                }
            });

            updateWords();
        }

        /**
         * Shows the task at wordIndex and its answers, stored as one semicolon-separated string:
         * "a;b;c" gives three cards with the fourth hidden. The first two cards are always filled,
         * so each task needs at least two answers.
         */
        public void updateWords()
        {
            TextView questionView = rootView.findViewById(R.id.question);
            questionView.setText(Html.fromHtml(lessons.getTask(wordIndex)));

            isAnswered = false;

            final String[] words = lessons.getAnswers(wordIndex).split(";");

            final ImageView nextButton = rootView.findViewById(R.id.next);
            nextButton.setImageResource(R.mipmap.next);
            // Next moves on without raising right; only a matched spoken or edited answer in
            // onActivityResult does that.
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    nextWord();
                }
            });

            // set each answer to its view; tapping it speaks the answer
            TextView answerView = rootView.findViewById(R.id.answer1);
            // Background reset to blue so colours set by updateAnswersView for an earlier task do
            // not carry over.
            answerView.setBackgroundResource(R.drawable.blue_round_background);
            answerView.setVisibility(View.VISIBLE);

            answerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // QUEUE_FLUSH cuts off any card still being read, so only the tapped one is
                    // heard.
                    tts.speak(words[0], TextToSpeech.QUEUE_FLUSH, null);
                }
            });

            answerView.setText(words[0]);

            answerView = rootView.findViewById(R.id.answer2);
            answerView.setBackgroundResource(R.drawable.blue_round_background);
            answerView.setVisibility(View.VISIBLE);
            answerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tts.speak(words[1], TextToSpeech.QUEUE_FLUSH, null);
                }
            });
            answerView.setText(words[1]);

            answerView = rootView.findViewById(R.id.answer3);
            // Cards three and four are hidden when the task has fewer answers, so no text from the
            // previous task stays visible.
            if(words.length > 2)
            {
                answerView.setBackgroundResource(R.drawable.blue_round_background);
                answerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tts.speak(words[2], TextToSpeech.QUEUE_FLUSH, null);
                    }
                });
                answerView.setText(words[2]);
                answerView.setVisibility(View.VISIBLE);
            }
            else {
                answerView.setVisibility(View.GONE);
            }

            answerView = rootView.findViewById(R.id.answer4);
            if(words.length > 3)
            {
                answerView.setBackgroundResource(R.drawable.blue_round_background);
                answerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tts.speak(words[3], TextToSpeech.QUEUE_FLUSH, null);
                    }
                });
                answerView.setText(words[3]);
                answerView.setVisibility(View.VISIBLE);
            }
            else {
                answerView.setVisibility(View.GONE);
            }
        }


        /**
         * Advances after a matched answer or a Next tap. The interstitial is requested when
         * leaving task index 1 so it has time to load before the last task.
         */
        public void nextWord()
        {
            hideEditAnswer(rootView);
            if(wordIndex == 1)
            {
                loadAd();
            }
            // load new words
            if (wordIndex < max - 1) {
                // With max 8 this branch runs for indices 0 to 6; at index 7 the else branch ends
                // the lesson.
                wordIndex++;
                updateWords();
            }
            // finish the lesson
            else {
                // After showAd, lastStep waits for the ad's close callback when ads are on and one
                // is loaded; otherwise it runs at once.
                showAd();

                if(Utils.isAdsOn(getActivity().getBaseContext()) && interstitial.isLoaded())
                {
                    interstitial.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            Log.d("DBG", "Ad Closed.");
                            lastStep();

                        }});
                }
                else
                {
                    Log.d("DBG", "Ad didn't load.");
                    lastStep();
                }
            }
        }

        /**
         * Builds the result screen. Example: right 5 with success 6 fails; on lesson 2 of 10 the
         * skip button appears, and if the stored level is still 2 its action depends on whether
         * skips remain.
         */
        private void lastStep() {
            final boolean isLevelFailed = right < success;
            // The next lesson counts as unlocked when the stored level is past this one, such as
            // level 4 while on lesson 3.
            boolean isNextLevelOpened = Utils.getLevel(getContext()) > currentPos;
            boolean isSkipsAvailable = Utils.getSkipsCount(getContext()) > 0;

            final boolean isNotLastLevel = currentPos < getResources().getStringArray(R.array.lessons).length;
            ImageView skipButton = rootView.findViewById(R.id.skip);
            // Skip is offered only after a failed lesson that has a successor; after a failed last
            // lesson it stays hidden as setUpTheory left it.
            if(isNotLastLevel && isLevelFailed)
            {
                skipButton.setVisibility(View.VISIBLE);
                if (!isNextLevelOpened)
                {
                    if(isSkipsAvailable) {
                        skipButton.setImageResource(R.mipmap.next_paid);
                        skipButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Skips are checked again at tap time since the count may have
                                // changed after the button was set up; the next level is unlocked
                                // and one skip spent before leaving.
                                if(Utils.isSkipAvailable(getContext())) {
                                    Utils.updateLevel(getContext());
                                    Utils.updateSkipsCount(getContext(), -1);
                                    Utils.logSpend(mFirebaseAnalytics, "coin", "1");
                                    nextLesson(getContext());
                                }
                                else {
                                    Toast.makeText(getContext(), R.string.no_skips, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                    else
                    {
                        // With no skips left the button logs the tap and opens
                        // RewardSpendActivity, with CLEAR_TOP so activities above an existing
                        // instance are cleared.
                        skipButton.setImageResource(R.mipmap.coin);
                        skipButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Utils.logSelect(mFirebaseAnalytics, "no-coins-button", "turn-off");

                                Intent intent = new Intent(getContext(), RewardSpendActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        });
                    }
                }
                else {
                    // Next lesson already unlocked: the button moves on without spending a skip.
                    skipButton.setImageResource(R.mipmap.next);
                    skipButton.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View view) {
                       // Only the new screen gets the next lesson number, as its "pos" extra;
                       // the shared one stays on this lesson for a retry here.
                       Intent newIntent = Utils.getActivityToStart(getContext(), currentPos + 1, false);

                       newIntent.putExtra("pos", currentPos + 1);
                       startActivity(newIntent);
                   }
               });
                }
            }

            final ImageView nextButton = rootView.findViewById(R.id.next);
            final TextView results = rootView.findViewById(R.id.resText);
            results.setVisibility(View.VISIBLE);

            View question = rootView.findViewById(R.id.question);
            // The question is hidden so the result text takes its place.
            question.setVisibility(View.GONE);

            ImageView mic = btnSpeak;
            // Three outcomes: a passed last lesson, any failed lesson, or a passed lesson with a
            // successor; the first two turn Next into a retry.
            if (!isNotLastLevel && !isLevelFailed) {
                nextButton.setImageResource(R.mipmap.refresh);
                results.setText(R.string.complete);
                promoSetUp(mic, results, R.string.completeExtra, R.string.nextApp);

                // A passed last lesson stores its score.
                Utils.setScore(getContext(), currentPos, right);
            } else if (isLevelFailed) {
                nextButton.setImageResource(R.mipmap.refresh);
                results.setText(R.string.fail);
                promoSetUp(mic, results, R.string.failExtra, R.string.prevApp);
            }
            else {

                // The stored level only advances when it equals this lesson, so replaying an
                // earlier lesson leaves it alone.
                if(Utils.getLevel(getContext()) == currentPos)
                    Utils.updateLevel(getContext());

                Utils.setScore(getContext(), currentPos, right);

                // A perfect run is every task right, 8 of 8 with max 8.
                if(right == max) {
                    results.setText(R.string.passPerfect);
                    promoSetUp(mic, results, R.string.passPerfectExtra, R.string.nextApp);
                }
                else {
                    results.setText(R.string.pass);
                    promoSetUp(mic, results, R.string.passExtra, R.string.otherApp);
                }
            }

            // Retry rebuilds the lesson from resources and restarts the run in place; otherwise
            // Next opens the following lesson.
            nextButton.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View view) {
                                                 wordIndex = 0;

                                                 if (isLevelFailed || !isNotLastLevel) {
                                                     int lessonArrayId = getResources().getIdentifier("Lesson_" + (currentPos), "array", getActivity().getPackageName());
                                                     lessons = new LessonContainer(getResources().getStringArray(R.array.lessons)[currentPos-1], getResources().getStringArray(lessonArrayId), max);
                                                     setUpTheory();
                                                 } else {
                                                     Intent newIntent = Utils.getActivityToStart(view.getContext(), currentPos + 1, false);
                                                     newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                     newIntent.putExtra("pos", currentPos + 1);
                                                     startActivity(newIntent);
                                                 }
                                             }
                                         });


        }

        /**
         * Opens lesson currentPos+1 in the activity Utils picks for it, clearing activities above
         * an existing instance.
         */
        private void nextLesson(Context context ) {
            Intent newIntent = Utils.getActivityToStart(context, currentPos + 1, false);

            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            newIntent.putExtra("pos", currentPos + 1);
            startActivity(newIntent);
        }

        /**
         * Colours the chosen card green and counts today's progress when it matches the right
         * answer; otherwise colours the chosen card red and the right one green.
         */
        private void updateAnswersView(View answerView)
        {
            if(lastAnswer == getRightAnswerPosition())
            {
                Utils.updateTodayProgress(answerView.getContext());
                answerView.setBackgroundResource(R.drawable.green_round_background);
            }
            else
            {
                getRightAnswerView().setBackgroundResource(R.drawable.green_round_background);
                answerView.setBackgroundResource(R.drawable.red_round_background);
            }
        }

        /**
         * Finds the right answer's 1-based card position by exact string match against the
         * semicolon list; anything not matching the first three is treated as card 4.
         */
        private int getRightAnswerPosition()
        {
            final String[] words = lessons.getAnswers(wordIndex).split(";");
            if(lessons.getRightAnswer(wordIndex).equals(words[0]))
            {
                return 1;
            }
            else if(lessons.getRightAnswer(wordIndex).equals(words[1]))
            {
                return 2;
            }
            else if(lessons.getRightAnswer(wordIndex).equals( words[2])) {
                return 3;
            }
            else
                return 4;
        }

        /**
         * Maps the position from getRightAnswerPosition to its card view; any other position
         * returns null.
         */
        private View getRightAnswerView()
        {
            switch (getRightAnswerPosition()){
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


        /**
         * Sends a free-form recognition request in the lesson's language; the result arrives in
         * onActivityResult under REQ_CODE_SPEECH_INPUT. A device with no recognizer throws
         * ActivityNotFoundException, shown as a toast.
         */
        private void promptSpeechInput() {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, speechInputLang);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                    getString(R.string.speech_prompt));
            try {
                startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
            } catch (ActivityNotFoundException a) {
                Toast.makeText(getContext(),
                        getString(R.string.speech_not_supported),
                        Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Receiving speech input
         * */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case REQ_CODE_SPEECH_INPUT: {
                    // A cancelled or empty result leaves the task as it is.
                    if (resultCode == RESULT_OK && null != data) {

                        ArrayList<String> result = data
                                .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        // Captured now, so the check button below compares against this task's
                        // answer.
                        final String rightAnswer = lessons.getRightAnswer(wordIndex);
                        // Only the top hypothesis is used, passed through Utils before a
                        // case-insensitive compare, so "Break a leg" matches "break a leg".
                        final String userAnswer = Utils.getSpeechRecognitionResult(getContext(), result.get(0));

                        if(rightAnswer.equalsIgnoreCase(userAnswer))
                        {
                            Utils.updateTodayProgress(getContext());
                            Toast.makeText(getContext(), String.format("%s. %s", userAnswer, getString(R.string.your_answer_right)), Toast.LENGTH_LONG).show();
                            right++;
                            nextWord();
                        }
                        else {
                            // On a miss the recognized text goes into an editable box for the
                            // learner to correct; the check button is rebound on each miss,
                            // replacing the previous listener.
                            final EditText editAnswer = rootView.findViewById(R.id.editAnswer);
                            editAnswer.setText(userAnswer);
                            ImageView checkAnswerBtn = rootView.findViewById(R.id.check);
                            checkAnswerBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String userEditAnswer = editAnswer.getText().toString();
                                    if(rightAnswer.equalsIgnoreCase(userEditAnswer))
                                    {
                                        Utils.updateTodayProgress(getContext());
                                        Toast.makeText(getContext(), String.format("%s. %s", userEditAnswer, getString(R.string.your_answer_right)), Toast.LENGTH_LONG).show();
                                        right++;
                                        nextWord();
                                    }
                                    else {
                                        Toast.makeText(getContext(), String.format("%s. %s", userEditAnswer, getString(R.string.your_answer_wrong)), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });

                            // The box stays shown until nextWord hides it again through
                            // hideEditAnswer.
                            showEditAnswer(rootView);
                            editAnswer.requestFocus();
                        }
                    }
                    break;
                }
            }
        }

    }
}
