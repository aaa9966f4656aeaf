/*
 * Lets the user pick the live log level and a maximum log size, and passes a size to the host
 * activity when the view-log row is clicked. onCreate reads the settings from the session and,
 * only when the "usl" flag is true, builds the level adapter and its listener. onCreateView either
 * binds these or hides both fields, and onPause writes the level code and the validated size back.
 * The host must implement ViewLogListener, which onAttach checks.
 */
package app.auth;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import app.adapter.TextItemAdapter;
import app.config2.ValueHolder;
import app.logging.AppLog;
import app.logging.LogPriority;
import com.ralrerix.android.R;

import com.ralrerix.android.ui.view.setting.IntegerSettingEditText;
import com.ralrerix.android.ui.view.setting.SettingSpinner;
import com.ralrerix.android.ui.view.setting.SettingText;

import java.util.Arrays;
import java.util.List;

/**
 * Log settings screen: log level, maximum size, and a link that opens the log.
 */
public class LogSettingsFragment extends SettingsFragment {
	/**
	 * Order sets the spinner positions; the saved code is mapped back through fromCode and
	 * getPosition.
	 */
	private static final List<LogPriority> logLevels = Arrays.asList(LogPriority.OFF, LogPriority.INFO, LogPriority.WARNING, LogPriority.ERROR, LogPriority.FATAL);
	/**
	 * Both holders stay null until onCreate finds a session.
	 */
	private ValueHolder<Integer> logLevelSetting;
	private ValueHolder<Integer> maxSizeSetting;
	
	/**
	 * Read once in onCreate. It decides, for the fragment's whole life, which fields exist and
	 * which are shown.
	 */
	private boolean loggingEnabled;
	
	private SettingText viewLogText;
	private SettingSpinner levelSpinner;
	private IntegerSettingEditText maxSizeEditText;
	
	private ArrayAdapter<LogPriority> levelAdapter;
	private AdapterView.OnItemSelectedListener levelListener;
	
	
	/**
	 * Maps the spinner position back to a priority through the adapter. It is called only from
	 * onPause, after the spinner has been bound.
	 */
	private LogPriority getSelectedLevel() {
		return levelAdapter.getItem(levelSpinner.getSelectedItemPosition());
	}
	
	/**
	 * The host activity, set in onAttach. It receives the size to use when the log is opened.
	 */
	private ViewLogListener listener;
	public interface ViewLogListener {
		public void onMaxSizeSelected(int maxSize);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			listener = (ViewLogListener) activity;
		} catch (ClassCastException e) {
			// Fails at attach time so a missing listener shows up at once rather than on the first
			// click.
			throw new ClassCastException(activity.toString() + " must implement onViewLogSelectedListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without a session nothing is set up, and onCreateView then returns no view.
		if (isSessionMissing()) {
			return;
		}
		
		// Read even with logging off, because the view-log click falls back to this stored "mls"
		// value.
		maxSizeSetting = session.getGeneral().getIntSetting("mls");
		// Unboxed straight from the setting, so a null value here throws.
		loggingEnabled = session.getGeneral().getBooleanSetting("usl").getValue();
		

		if (loggingEnabled) {
			// The level setting, adapter and listener exist only when logging is enabled; every
			// later use checks loggingEnabled first.
			logLevelSetting = session.getLoadLimitHolder();
			
			// The adapter follows the logLevels order, so spinner position 0 is OFF and position 4
			// is FATAL.
			levelAdapter = new TextItemAdapter<LogPriority>(getActivity(), logLevels);
			levelListener = new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Changes the live level at once; the stored setting is written only in onPause.
					AppLog.setLevel(levelAdapter.getItem(position));
				}
				public void onNothingSelected(AdapterView<?> parent) { }
			};
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (isSessionMissing()) {
			return null;
		}
		
		View view = inflater.inflate(R.layout.logSettings, container, false);
		levelSpinner = (SettingSpinner) view.findViewById(R.id.logLevelSpinner);
		maxSizeEditText = (IntegerSettingEditText) view.findViewById(R.id.maxLogSize);

		if (loggingEnabled) {
			levelSpinner.setTitle(R.string.logLevelTitle);
			levelSpinner.setAdapter(levelAdapter);
			levelSpinner.setOnItemSelectedListener(levelListener);
			// Selection is set after the listener, so restoring the saved level also reapplies it.
			levelSpinner.setSelection(levelAdapter.getPosition(LogPriority.fromCode(logLevelSetting.getValue())));
			
			// onPause validates this same field against the same holder, so the typed size is
			// written back when the screen pauses.
			bindIntegerField(maxSizeEditText, maxSizeSetting, R.string.maxLogSizeTitle);
			
		} else {
			levelSpinner.setVisibility(View.GONE);
			maxSizeEditText.setVisibility(View.GONE);
		}
		
		viewLogText = (SettingText) view.findViewById(R.id.viewLog);
		viewLogText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (loggingEnabled) {
					String errText = maxSizeEditText.validate();
					// A value that fails validation is silently not sent; the error text itself is
					// not shown here.
					if (errText == null) {
						// Runs only after validate returned null, so the text has already passed
						// the field's own check.
						listener.onMaxSizeSelected(Integer.valueOf(maxSizeEditText.getText()));
					}
					
				} else {
					// With logging off the field is hidden, so the stored size is used as it
					// stands.
					listener.onMaxSizeSelected(maxSizeSetting.getValue());
				}
			}
		});
		
		hideKeyboardOnTouch(view);
		return view;
	}
	
	@Override
	public void onPause() {

		super.onPause();

		// Also returns when no session was found: loggingEnabled then keeps its default false, and
		// the level objects used below were never created.
		if (!loggingEnabled) return;
		
		// Saved on pause, so the chosen level and size persist whenever the screen leaves the
		// foreground.
		logLevelSetting.setValue(getSelectedLevel().getCode());
		
		// Writes the typed size into the "mls" holder through the base helper. The error text it
		// returns is not shown on pause.
		validateInteger(maxSizeEditText, maxSizeSetting);
	}
	
	@Override
	protected void setupActionBar(androidx.appcompat.app.ActionBar actionBar) {
		setToolbarTitle(getString(R.string.loggingTitle));
	}
	
}
