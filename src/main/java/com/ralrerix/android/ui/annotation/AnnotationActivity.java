/*
 * Hosts an annotation fragment for an image described by intent extras: title, image URI and an
 * optional screen orientation. onCreate reads the extras, sets the layout, loads the default
 * shared preferences, shows the welcome pager dialog when its flag allows, then adds the fragment.
 * Cancelling the welcome dialog opens a confirmation with a "don't show again" checkbox that can
 * clear the flag. Back presses commit the active tool instead of leaving, and onDestroy deletes
 * the shared image stored under the title.
 */
package com.ralrerix.android.ui.annotation;

import app.data.ImageShare;
import com.ralrerix.android.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.ralrerix.android.ui.activity.MstrBaseActivity;

import annotation.drawing.AnnotationFragment;
import annotation.drawing.OptionsPagerAdapter;

public class AnnotationActivity extends MstrBaseActivity {

    private AnnotationFragment annotationFragment;
    private String documentTitle;
    private String imageUri;
    private SharedPreferences preferences;

    private boolean shouldShowWelcome() {
        // Defaults to true, so the welcome dialog shows until the flag has been written as false.
        return preferences.getBoolean("showWelcomePage", true);
    }

    public void markWelcomeShown() {
        // commit() writes the preference synchronously before returning.
        preferences.edit().putBoolean("showWelcomePage", false).commit();
    }

    public String getDocumentTitle() {
        return documentTitle;
    }

    public String getImageUri() {
        return imageUri;
    }

    public void inflateMenu(int menuResId, Menu menu) {
        getMenuInflater().inflate(menuResId, menu);
    }

    public void showWelcomeDialog() {
        // Reads preferences, so it must only run after onCreate has assigned them.
        if (shouldShowWelcome()) {
            final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().getAttributes().dimAmount = 0.8f;
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.setCancelable(true);
            // Back or an outside touch cancels the pager dialog. The confirmation shown in its
            // place cannot be cancelled and closes only through its OK button.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    AlertDialog confirmDialog = new AlertDialog.Builder(AnnotationActivity.this).create();
                    confirmDialog.setCanceledOnTouchOutside(false);
                    confirmDialog.setCancelable(false);

                    final CheckBox checkBox = new CheckBox(AnnotationActivity.this);
                    confirmDialog.setTitle(R.string.welcomeTitle);

                    checkBox.setText(R.string.dontShowAgain);
                    confirmDialog.setView(checkBox);
                    confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.okLabel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The flag is saved only when OK is pressed with the box ticked;
                            // otherwise the welcome dialog returns the next time the activity is
                            // created.
                            if(i == AlertDialog.BUTTON_POSITIVE && checkBox.isChecked()) {
                                markWelcomeShown();
                            }
                        }
                    });
                    confirmDialog.show();
                }
            });
            final ViewPager pager = new ViewPager(this);
            dialog.setContentView(pager);
            dialog.show();
            // The adapter is given the pager and the dialog after the dialog is shown.
            pager.setAdapter(new OptionsPagerAdapter(this, pager, dialog));
        }
    }

    @Override
    protected boolean shouldShowOfflineIndicator() {
        return false;
    }

    @Override
    public void onBackPressed() {

        // super is not called, so a back press never finishes the activity by itself; it only
        // commits the fragment's current tool.
        if (annotationFragment != null) {
            annotationFragment.commitTool();
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        documentTitle = getIntent().getStringExtra("title");
        imageUri = getIntent().getStringExtra("imageUriString");
        int orientation = getIntent().getIntExtra("requestedOrientation", -1);
        // -1 stands for a missing extra, in which case the activity keeps its default orientation.
        if (orientation != -1) {
            setRequestedOrientation(orientation);
        }
        setContentView(R.layout.annotationActivity);
        setupActionBarIfNecessary();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        showWelcomeDialog();
        annotationFragment = new AnnotationFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentContainer, annotationFragment);
        // commitAllowingStateLoss lets the transaction commit even after state has been saved, at
        // the cost of possibly losing it on restore.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImageShare.deleteImage(documentTitle, this);
    }
}
