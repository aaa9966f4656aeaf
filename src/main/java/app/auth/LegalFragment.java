package app.auth;

import com.ralrerix.android.R;

import android.os.Bundle;

import app.routing.DeviceUtils;

public class LegalFragment extends WebPageFragment {

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);

		DeviceUtils.forActivity(getActivity()).setLabel("Legal");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The URL is set in onCreate, before onCreateView, because the base class loads it when the view
		// is created.
		setUrl(getResources().getString(R.string.legalUrl));
	}
}
