/*
 * Base fragment that reads the application's config object into session during onCreate;
 * isSessionMissing reports when that lookup gave null.
 */
package app.auth;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.config2.ProjectConfig;

import com.ralrerix.android.MstrApplication;

public class SessionFragment extends Fragment {
	protected ProjectConfig session;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MstrApplication app = (MstrApplication) getActivity().getApplication();
		session = app.getConfigObject();
	}

	protected boolean isSessionMissing() {
		return session == null;
	}

}
