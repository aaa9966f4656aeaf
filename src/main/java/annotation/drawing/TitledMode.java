/*
 * Base for editing modes that replace the action bar with a custom header holding a title and a
 * confirm control. setUp inflates the header, puts the content layout (a done button by default)
 * at its first position and wires a click on it to onConfirm; back also confirms. setUp must run
 * before setTitle, since it is what finds titleView.
 */
package annotation.drawing;

import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.ralrerix.android.R;

public abstract class TitledMode extends BaseMode {
    private TextView titleView;

    public abstract int getTitleRes();

    public abstract void onConfirm();

    public TitledMode(AnnotationFragment context) {
        super(context);
    }

    @Override
    public void setUp() {
        ActionBar _actionBar = this.activity.getSupportActionBar();
        _actionBar.setBackgroundDrawable(this.activity.getResources().getDrawable(R.drawable.editActionBarBackground));
        _actionBar.setDisplayOptions(16, 30);
        LayoutInflater _inflater = LayoutInflater.from(this.activity);
        ViewGroup _headerLayout = (ViewGroup) _inflater.inflate(R.layout.editActionBarHeader, null);
        View _contentWrapper = _inflater.inflate(getContentLayout(), null);
        _contentWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
        _headerLayout.addView(_contentWrapper, 0, new ViewGroup.LayoutParams(-2, -1));
        this.titleView = (TextView) _headerLayout.findViewById(R.id.editTitle);
        setTitle(getTitleRes());
        _actionBar.setCustomView(_headerLayout);
        // The menu is rebuilt only after titleView is set, because DrawMode.onCreateMenu calls
        // setTitle.
        this.activity.invalidateOptionsMenu();
    }

    @Override
    public boolean onBack() {
        onConfirm();
        return true;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem _item) {
        return false;
    }

    @Override
    public void onCreateMenu(Menu _menu) {
    }

    public int getContentLayout() {
        return R.layout.editDoneButton;
    }

    public void setTitle(int _title) {
        if (_title != 0) {
            // A zero resource id has no string, so the title is cleared instead.
            this.titleView.setText(_title);
        } else {
            this.titleView.setText("");
        }
    }
}
