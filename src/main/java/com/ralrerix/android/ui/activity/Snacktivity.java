/*
 * Snackbar-style transient activity: a small floating window near the bottom of the screen with a
 * message and an optional action button. Its text, button label, broadcast action and exit
 * animation come from the intent extras. Tapping the button sends the action as a local broadcast
 * and dismisses the window. Each onStart also schedules an automatic dismiss after three seconds.
 */
package com.ralrerix.android.ui.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import broadcast.LocalBroadcaster;
import com.ralrerix.android.R;

public class Snacktivity extends MstrBaseActivity {
    private Handler handler;
    /**
     * -1 means no custom exit animation, so the system default transition is used.
     */
    private int exitAnimation;

    private void dismiss() {
        finish();
        if (this.exitAnimation != -1) {
            // Must follow finish() to override the closing transition.
            overridePendingTransition(R.anim.snack_dismiss_enter, this.exitAnimation);
        }
    }

    @Override
    public void onBackPressed() {
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle params = getIntent().getExtras();
        if (params == null) {
            // Finishing in onCreate makes Android skip onStart, so the null handler is never used
            // on this path.
            finish();
            return;
        }
        final String action = params.getString("action");
        // With no message extra, a placeholder reminding the caller to set one is shown.
        String message = params.getString("message", "Message needs to be set");
        String buttonText = params.getString("button", "");
        this.exitAnimation = params.getInt("exit_animation", -1);
        // Wrap-content window at the bottom center that lets outside touches pass through.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // 0x20 is FLAG_NOT_TOUCH_MODAL.
        layoutParams.flags |= 0x20;
        layoutParams.height = -2;
        layoutParams.width = -2;
        // 81 is Gravity.BOTTOM combined with CENTER_HORIZONTAL.
        layoutParams.gravity = 81;
        // Raises the window by 10% of the screen height from the bottom edge.
        layoutParams.verticalMargin = 0.1f;
        getWindow().setAttributes(layoutParams);
        // Color 0 is fully transparent, so only the snack layout itself is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(R.layout.snack_view);
        this.handler = new Handler();
        ((TextView) findViewById(R.id.snack_message)).setText(message);
        Button button = (Button) findViewById(R.id.snack_button);
        if (TextUtils.isEmpty(buttonText)) {
            button.setVisibility(View.GONE);
            // Without a label, no click listener is attached and the action extra is never
            // broadcast.
            return;
        }
        button.setText(buttonText);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action string is broadcast only inside this app's local broadcaster.
                LocalBroadcaster.getInstance(Snacktivity.this).sendBroadcast(new Intent(action));
                Snacktivity.this.dismiss();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posted again on every start, so returning to the screen restarts the three-second timer.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Snacktivity.this.dismiss();
            }
        }, 3000);
    }

    @Override
    protected boolean shouldShowOfflineIndicator() {
        return false;
    }
}
