/*
 * Acts as the launcher: reads the saved level, starts that lesson's study screen with the level as
 * the pos extra, and finishes so Back does not return to it.
 */
package com.lanrinix.englishidioms2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens the learner's current lesson and closes itself.
 */
public class StartActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pos = Utils.getLevel(this);
        Intent intent = Utils.getActivityToStart(this, pos, false);
        intent.putExtra("pos", pos);
        startActivity(intent);
        finish();
    }
}
