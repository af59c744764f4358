/*
 * Provides shared helpers for study screens. It sets up a promo button that opens a store listing
 * when online, and loads and shows an interstitial ad. It also shows a simple alert dialog and
 * switches a given root view between four answer choices and a free-text answer editor. Subclasses
 * call loadAd before showAd, because showAd reads the interstitial field that only loadAd assigns
 * while ads are on.
 */
package com.lanrinix.englishidioms2.study;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.lanrinix.englishidioms2.R;
import com.lanrinix.englishidioms2.Utils;

public abstract class BaseStudyFragment extends Fragment {

    /**
     * Stays null until loadAd runs with ads enabled; subclasses also read it to check whether an
     * ad is ready.
     */
    protected InterstitialAd interstitial;

    protected void promoSetUp(ImageView btnPromo, TextView resTextView, int infoText, int linkTitle)
    {
        resTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.hint_text_size));

        // An empty link-title resource means no promo, so the button is hidden instead.
        if(!getString(linkTitle).equals("")) {
            btnPromo.setVisibility(View.VISIBLE);
            btnPromo.setImageResource(R.mipmap.ic_cloud1);
            resTextView.setText(infoText);
            btnPromo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // When offline, a toast is shown instead of launching the store intent.
                    if(Utils.isOnline(getContext())) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        // The target package id comes from the linkTitle resource and the app's
                        // own id goes into utm_source; the other three tracking fields are fixed.
                        intent.setData(Uri.parse(String.format("market://details?id=%s&utm_source=%s&utm_medium=%s&utm_content=%s&utm_campaign=%s", getString(linkTitle), getString(R.string.app_id), "in-app-promo", "in-app-promo", "in-app-promo")));
                        startActivity(intent);
                    }
                    else {
                        Utils.noInternetToast(getContext());
                    }
                }
            });
        }
        else{
            btnPromo.setVisibility(View.GONE);
        }
    }

    protected void loadAd(){
        // Each call with ads on creates a new ad object that replaces any earlier one and starts
        // its request.
        if(Utils.isAdsOn(getActivity().getBaseContext())) {
            interstitial = new InterstitialAd(getActivity().getBaseContext());
            interstitial.setAdUnitId(getString(R.string.admob_interstitial_id));
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            interstitial.loadAd(adRequest);
        }
    }

    protected void showAd(){
        // isLoaded guards against showing before the request finishes; in that case nothing is
        // shown.
        if(Utils.isAdsOn(getActivity().getBaseContext()) && interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    protected void showWarning(String title, String text){
        AlertDialog.Builder builder;
        // API 21 and newer get the Material alert theme; older devices use the default dialog
        // style.
        if (Build.VERSION.SDK_INT >= 21) {
            builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getContext());
        }
        builder.setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    // The empty listener means the button only dismisses the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * showEditAnswer and hideEditAnswer are inverses; rootView must contain all seven ids, since
     * each findViewById result is used directly.
     */
    protected void showEditAnswer(View rootView){
        hideView(rootView, R.id.answer1);
        hideView(rootView, R.id.answer2);
        hideView(rootView, R.id.answer3);
        hideView(rootView, R.id.answer4);

        showView(rootView, R.id.answerWarn);
        showView(rootView, R.id.editAnswer);
        showView(rootView, R.id.check);
    }

    protected void hideEditAnswer(View rootView){
        hideView(rootView, R.id.answerWarn);
        hideView(rootView, R.id.editAnswer);
        hideView(rootView, R.id.check);

        showView(rootView, R.id.answer1);
        showView(rootView, R.id.answer2);
        showView(rootView, R.id.answer3);
        showView(rootView, R.id.answer4);
    }

    protected void showView(View rootView, int viewId)
    {
        rootView.findViewById(viewId).setVisibility(View.VISIBLE);
    }

    protected void hideView(View rootView, int viewId)
    {
        rootView.findViewById(viewId).setVisibility(View.GONE);
    }
}
