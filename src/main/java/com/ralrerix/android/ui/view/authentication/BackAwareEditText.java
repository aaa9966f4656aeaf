/*
 * An EditText that tells an optional listener about back key releases before the input method
 * handles the key.
 */
package com.ralrerix.android.ui.view.authentication;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class BackAwareEditText extends EditText {

    private BackPressedListener backPressedListener;

    public BackAwareEditText(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event){
        // Only the release of the back key triggers the callback, so one press notifies once.
        if( event.getKeyCode() == KeyEvent.KEYCODE_BACK  ){
            if( event.getAction()==KeyEvent.ACTION_UP ){
                if( backPressedListener != null ){
                    backPressedListener.onBackPressed(this);
                }
            }
        }
        // The callback does not consume the key. The event then goes through this view's normal
        // dispatchKeyEvent, and that result is returned.
        return super.dispatchKeyEvent(event);
    }

    public void setBackPressedListener(BackPressedListener listener) {
        this.backPressedListener = listener;
    }

    public interface BackPressedListener {
        void onBackPressed(BackAwareEditText editText);
    }
}
