/*
 * Shows the stored coin balance and lets the learner earn coins by watching a rewarded video.
 * onCreate draws the balance and starts loading an ad into the rewardedAd field. The watch button
 * shows that ad only once it has loaded. Its reward callback adds the granted amount to the same
 * skips counter that the study screens spend, then redraws the balance. When the ad closes, a new
 * load begins.
 */
package com.lanrinix.englishidioms2;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Shows the learner's coins and earns more by watching a rewarded video.
 */
public class RewardSpendActivity extends AppCompatActivity {
    /**
     * Replaced by every loadVideo call; onCreate sets it before the click listener is attached, so
     * a tap never finds it null.
     */
    private RewardedAd rewardedAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_spend);
        updateCoins();
        loadVideo();

        findViewById(R.id.watch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the current load has finished falls to the toast branch and
                // triggers no new load.
                if (rewardedAd.isLoaded()) {
                    rewardedAd.show(RewardSpendActivity.this, new RewardedAdCallback() {
                        @Override
                        public void onUserEarnedReward(RewardItem reward) {
                            // The amount comes from the ad's reward item and is added to the skips
                            // count that Utils keeps.
                            Utils.updateSkipsCount(RewardSpendActivity.this, reward.getAmount());
                            updateCoins();
                        }

                        @Override
                        public void onRewardedAdClosed() {
                            // A rewarded video plays once, so the next one is loaded.
                            loadVideo();
                        }
                    });
                } else {
                    Toast.makeText(RewardSpendActivity.this, R.string.no_video, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void loadVideo() {
        // Uses the ad unit id from resources; the plain RewardedAdLoadCallback handles no load
        // result, so readiness is checked with isLoaded at tap time instead.
        rewardedAd = new RewardedAd(this, getString(R.string.admob_rewarded_id));
        rewardedAd.loadAd(new AdRequest.Builder().build(), new RewardedAdLoadCallback());
    }

    /**
     * Fills the coins string resource with the current count; called at start and after each
     * reward.
     */
    private void updateCoins() {
        ((TextView) findViewById(R.id.coins)).setText(getString(R.string.coins, Utils.getSkipsCount(this)));
    }
}
