/*
 * Runs a picture-and-speech lesson. The activity builds a WordsContainer for the lesson number
 * passed as "pos" and hosts a fragment that shows one picture at a time with four options the user
 * can tap to hear. The user answers by voice: the top recognizer result goes through Utils and is
 * compared case-insensitively with the right answer, and a mismatch opens an editable box for
 * correction. Each correct answer raises right and calls nextWord; after max words, lastStep
 * compares right with success, updates level and score, and offers retry, the next lesson or a
 * skip. Lesson state lives in static fields shared by the activity and the fragment.
 */
package com.lanrinix.englishidioms2.study;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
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
import com.lanrinix.englishidioms2.ShowcaseUtils;
import com.lanrinix.englishidioms2.Utils;
import com.lanrinix.englishidioms2.container.WordsContainer;

import java.util.ArrayList;
import java.util.Locale;

public class PicSrStudyActivity extends AppCompatActivity {

    /**
     * One-based lesson number; it indexes the lessons array at currentPos - 1.
     */
    static int currentPos;
    public static WordsContainer lessons;
    private static Locale localeSource;
    /**
     * Zero-based index of the current word, static so the activity and fragment see the same
     * value; reset by setUpTheory and by the result screen's next button.
     */
    static int wordIndex;
    /**
     * Words per lesson, passed to WordsContainer; the last word index is max - 1, so 7 here.
     */
    static int max = 8;
    /**
     * Minimum correct answers to pass: 6 of 8 passes, 5 fails.
     */
    static int success = 6;
    static float speechRate = 1.0F;
    /**
     * Language tag read from resources and handed to the speech recognizer.
     */
    private static String speechInputLang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);

        speechInputLang = getString(R.string.speechInputLang);
        localeSource = new Locale(this.getString(R.string.lang), "");
        wordIndex = 0;

        // getExtras() must be non-null; a missing "pos" falls back to lesson 1.
        currentPos = getIntent().getExtras().getInt("pos", 1);
        // Looks up the word array by name, e.g. pos 3 resolves the array resource "Lesson_3".
        int id = getResources().getIdentifier("Lesson_" + currentPos, "array", getPackageName());
        lessons = new WordsContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1], getResources().getStringArray(id), currentPos, max);

        setTitle(lessons.getTitle());

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    public static class PlaceholderFragment extends BaseStudyFragment {
        /**
         * Set in onAttach and used to log coin spending and the no-coins button tap.
         */
        private FirebaseAnalytics mFirebaseAnalytics;

        private static final int REQ_CODE_SPEECH_INPUT = 100;
        private ImageView btnSpeak;

        View rootView;
        TextToSpeech tts;
        /**
         * Count of correct answers in the current run; lastStep compares it with success and max.
         */
        int right = 0;
        int lastAnswer = 0;
        boolean isAnswered = false;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Obtain the FirebaseAnalytics instance.
            this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // Initialisation is asynchronous, so speech rate and language are applied in onInit.
            // Missing or unsupported language data and a failed init each open a warning dialog.
            tts = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        tts.setSpeechRate(speechRate);
                        int result = tts.setLanguage(localeSource);
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e("error", "This Language is not supported");
                            String title = String.format("%s %s", getString(R.string.lang), getString(R.string.tts_lang_not_supported_title));
                            String text = String.format("%s\n\n%s %s", getString(R.string.tts_lang_not_supported_text), getString(R.string.tts_path), getString(R.string.tts_path_lang));
                            showWarning(title, text);
                        }
                    } else {
                        Log.e("error", "Tts initilization Failed!");
                        String title = getString(R.string.tts_init_failed_title);
                        String text = String.format("%s %s\n\n%s", getString(R.string.tts), getString(R.string.tts_init_failed_text), getString(R.string.tts_path));
                        showWarning(title, text);
                    }
                }
            });

            // Must be inflated before setUpTheory, which looks up every view through rootView.
            rootView = inflater.inflate(R.layout.fragment_study_pic_sr, container, false);

            setUpTheory();

            return rootView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Releases the engine when the view goes away; a new one is created on each
            // onCreateView.
            if(tts != null){
                tts.stop();
                tts.shutdown();
            }
        }

        // Resets the lesson state and shows the first word
        public void setUpTheory() {

            // Reset here because the result screen's refresh path calls setUpTheory again on the
            // same view.
            right = 0;
            wordIndex = 0;

            ImageView imQuestion = rootView.findViewById(R.id.question);
            imQuestion.setVisibility(View.VISIBLE);
            // The question string names a mipmap resource; updateWords loads the same picture
            // again for index 0.
            imQuestion.setImageResource(getResources().getIdentifier(lessons.getQuestion(0), "mipmap", getContext().getPackageName()));

            // Speech recognition button
            btnSpeak = rootView.findViewById(R.id.btnSpeak);
            btnSpeak.setVisibility(View.VISIBLE);
            btnSpeak.setImageResource(R.mipmap.mic);
            btnSpeak.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promptSpeechInput();
                }
            });

            TextView target = rootView.findViewById(R.id.answer1);

            // The showcase key "pic_sr_1" identifies this hint, as the other keys do for later
            // hints.
            ShowcaseUtils.show(getActivity(), target, getResources().getString(R.string.common_title), getString(R.string.pic_sr_1), "pic_sr_1");

            // Hides the skip button and result text left over from an earlier run.
            rootView.findViewById(R.id.skip).setVisibility(View.GONE);
            TextView resTextView = rootView.findViewById(R.id.resText);
            resTextView.setVisibility(View.GONE);
            resTextView.setText("");

            ImageView next = rootView.findViewById(R.id.next);
            next.setImageResource(R.mipmap.next);

            // This listener is temporary, because the updateWords call below replaces it with one
            // that calls nextWord.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateWords();
                }
            });

            updateWords();
        }

        public void updateWords() {
            ImageView imQuestion = rootView.findViewById(R.id.question);
            imQuestion.setImageResource(getResources().getIdentifier(lessons.getQuestion(wordIndex), "mipmap", getContext().getPackageName()));

            isAnswered = false;

            // The answers string must split on ';' into at least four parts, since indices 0 to 3
            // are read.
            final String[] answers = lessons.getAnswers(wordIndex).split(";");

            ImageView next = rootView.findViewById(R.id.next);
            next.setImageResource(R.mipmap.next);
            // Pressing next moves on without raising right, so a skipped word counts as not
            // answered correctly.
            next.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    nextWord();

                }
            });

            TextView answer1 = rootView.findViewById(R.id.answer1);
            answer1.setBackgroundResource(R.drawable.blue_round_background);
            answer1.setVisibility(View.VISIBLE);
            answer1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping an option only speaks it and flushes any speech in progress; answers
                    // are given by voice, not by tapping.
                    tts.speak(answers[0], TextToSpeech.QUEUE_FLUSH, null);
                }
            });
            answer1.setText(answers[0]);

            TextView answer2 = rootView.findViewById(R.id.answer2);
            answer2.setBackgroundResource(R.drawable.blue_round_background);
            answer2.setVisibility(View.VISIBLE);
            answer2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tts.speak(answers[1], TextToSpeech.QUEUE_FLUSH, null);
                }
            });
            answer2.setText(answers[1]);

            TextView answer3 = rootView.findViewById(R.id.answer3);
            answer3.setBackgroundResource(R.drawable.blue_round_background);
            answer3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tts.speak(answers[2], TextToSpeech.QUEUE_FLUSH, null);
                }
            });
            answer3.setText(answers[2]);
            answer3.setVisibility(View.VISIBLE);

            TextView answer4 = rootView.findViewById(R.id.answer4);
            answer4.setBackgroundResource(R.drawable.blue_round_background);
            answer4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tts.speak(answers[3], TextToSpeech.QUEUE_FLUSH, null);
                }
            });
            answer4.setText(answers[3]);
            answer4.setVisibility(View.VISIBLE);
        }

        public void nextWord() {
            // Restores the four options in case the correction box was open for the previous word.
            hideEditAnswer(rootView);

            // The checks run before the increment, so index 1 means leaving the second word; the
            // ad starts loading here so it can be ready by the end.
            if (wordIndex == 1) {
                loadAd();

                TextView answer1 = rootView.findViewById(R.id.answer1);
                ShowcaseUtils.show(getActivity(), answer1, getResources().getString(R.string.common_title), getString(R.string.pic_sr_2), "pic_sr_2");
            }

            if (wordIndex == 2) {
                ImageView next = rootView.findViewById(R.id.next);
                ShowcaseUtils.show(getActivity(), next, getResources().getString(R.string.common_title), getString(R.string.common_3), "pic_sr_3");
            }

            // With max 8, indices 0 to 6 advance to the next word, and leaving index 7 ends the
            // lesson.
            if (wordIndex < max - 1) {
                wordIndex++;
                updateWords();
            }
            else {
                showAd();

                // Uses the same condition as showAd: when an ad was shown, lastStep waits for it
                // to close; otherwise lastStep runs at once.
                if(Utils.isAdsOn(getActivity().getBaseContext()) && interstitial.isLoaded()) {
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
            boolean failed = right < success;
            // True when the stored level is already past this lesson.
            boolean nextUnlocked = Utils.getLevel(getContext()) > currentPos;
            boolean hasSkips = Utils.getSkipsCount(getContext()) > 0;

            // False on the final lesson; with 10 lessons, pos 10 has no next.
            boolean hasNext = currentPos < getResources().getStringArray(R.array.lessons).length;
            ImageView nextView = rootView.findViewById(R.id.next);
            ImageView skip = rootView.findViewById(R.id.skip);

            // A skip button appears only after failing a lesson that has a next one. The next
            // lesson opens for free if already unlocked, costs one skip if not, and without skips
            // the button leads to RewardSpendActivity.
            if (hasNext && failed) {
                skip.setVisibility(View.VISIBLE);
                if (!nextUnlocked) {
                    if (hasSkips) {
                        skip.setImageResource(R.mipmap.next_paid);

                        skip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Availability is checked again at click time; on success the
                                // level rises, one skip is spent and logged, and the next lesson
                                // starts.
                                if(Utils.isSkipAvailable(getContext())) {
                                    Utils.updateLevel(getContext());
                                    Utils.updateSkipsCount(getContext(), -1);

                                    Utils.logSpend(mFirebaseAnalytics, "coin", "1");

                                    nextLesson(getContext());
                                }
                                else{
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
                            Intent intent = Utils.getActivityToStart(getContext(), currentPos + 1, false);
                            intent.putExtra("pos", currentPos + 1);
                            startActivity(intent);
                        }
                    });
                }
            }

            TextView res = rootView.findViewById(R.id.resText);
            res.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.question).setVisibility(View.GONE);
            // The speech button is reused as the promo button on the result screen.
            final ImageView btnPromo = this.btnSpeak;
            // Only a pass on the final lesson reaches this branch; refresh replays it.
            if (!hasNext && !failed) {
                nextView.setImageResource(R.mipmap.refresh);

                res.setText(R.string.complete);
                promoSetUp(btnPromo, res, R.string.completeExtra, R.string.nextApp);
                // A passed last lesson stores its score.
                Utils.setScore(getContext(), currentPos, right);
            } else {
                if (failed) {
                    nextView.setImageResource(R.mipmap.refresh);

                    ShowcaseUtils.show(getActivity(), nextView, getResources().getString(R.string.common_title), getString(R.string.common_5), "pic_sr_5");
                    res.setText(R.string.fail);
                    promoSetUp(btnPromo, res, R.string.failExtra, R.string.prevApp);
                } else {
                    // The level rises only when the stored level equals this lesson, so passing an
                    // earlier lesson again leaves it unchanged.
                    if (Utils.getLevel(getContext()) == currentPos) {
                        Utils.updateLevel(getContext());
                    }

                    Utils.setScore(getContext(), currentPos, right);

                    ShowcaseUtils.show(getActivity(), nextView, getResources().getString(R.string.common_title), getString(R.string.common_4), "pic_sr_4");
                    // Perfect means every word answered correctly, 8 of 8.
                    if (right == max) {
                        res.setText(R.string.passPerfect);
                        promoSetUp(btnPromo, res, R.string.passPerfectExtra, R.string.nextApp);
                    } else {
                        res.setText(R.string.pass);
                        promoSetUp(btnPromo, res, R.string.passExtra, R.string.otherApp);
                    }
                }
            }

            nextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset before either path so a retry starts from the first word.
                    wordIndex = 0;

                    // A pass with a next lesson opens it with CLEAR_TOP. Otherwise the container
                    // is rebuilt and setUpTheory reruns on the same view to retry or replay.
                    if (!failed && hasNext) {
                        Intent intent = Utils.getActivityToStart(v.getContext(), currentPos + 1, false);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("pos", currentPos + 1);
                        startActivity(intent);
                    } else {
                        int id = getResources().getIdentifier("Lesson_" + currentPos, "array", getActivity().getPackageName());
                        lessons = new WordsContainer(getResources().getStringArray(R.array.lessons)[currentPos - 1], getResources().getStringArray(id), currentPos, max);
                        setUpTheory();
                    }
                }
            });
        }

        private void nextLesson(Context context){
            // Same launch as the pass path, used after spending a skip.
            Intent intent = Utils.getActivityToStart(context, currentPos + 1, false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("pos", currentPos + 1);
            startActivity(intent);
        }

        // VOICE RECOGNITION

        /**
         * Showing google speech input dialog
         */
        private void promptSpeechInput() {
            // Free-form recognition in the configured language; a device with no recognizer raises
            // ActivityNotFoundException, which shows a toast.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, speechInputLang);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));
            try {
                startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
            } catch (ActivityNotFoundException a) {
                Toast.makeText(getContext(), getString(R.string.speech_not_supported), Toast.LENGTH_SHORT).show(); }
        }

        /**
         * Receiving speech input
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            switch (requestCode) {
                case REQ_CODE_SPEECH_INPUT: {
                    // Only a successful result with data is handled; cancelled recognition leaves
                    // the word unchanged.
                    if (resultCode == Activity.RESULT_OK && null != data) {

                        ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        final String rightAnswer = lessons.getRightAnswer(wordIndex);

                        // Only the first candidate is used, normalised through Utils before the
                        // comparison.
                        String speechRecognitionResult = Utils.getSpeechRecognitionResult(getContext(), result.get(0));

                        // A match updates today's progress, counts the answer and moves to the
                        // next word right away.
                        if (rightAnswer.equalsIgnoreCase(speechRecognitionResult)) {
                            Utils.updateTodayProgress(getContext());

                            Toast.makeText(
                                    getContext(),
                                    String.format("%s. %s", speechRecognitionResult, getString(R.string.your_answer_right)),
                                    Toast.LENGTH_LONG)
                                    .show();

                            right += 1;
                            nextWord();
                        } else {
                            // On a mismatch, the heard text is placed in the edit box so the user
                            // can correct it and press check.
                            final EditText editAnswer = rootView.findViewById(R.id.editAnswer);
                            editAnswer.setText(speechRecognitionResult);
                            ImageView checkAnswer = rootView.findViewById(R.id.check);
                            checkAnswer.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    String typedAnswer = editAnswer.getText().toString();
                                    // The listener keeps this word's right answer; a wrong typed
                                    // answer only shows a toast and stays on the word, so the user
                                    // can retry or press next.
                                    if (rightAnswer.equalsIgnoreCase(typedAnswer)) {
                                        Utils.updateTodayProgress(getContext());

                                        Toast.makeText(
                                                getContext(),
                                                String.format("%s. %s", typedAnswer, getString(R.string.your_answer_right)),
                                                Toast.LENGTH_LONG)
                                                .show();
                                        right += 1;
                                        nextWord();
                                    } else {
                                        Toast.makeText(
                                                getContext(),
                                                String.format("%s. %s", typedAnswer, getString(R.string.your_answer_wrong)),
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                }
                            });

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
