package app.auth;

import android.os.Bundle;

import app.resources.ResourceIds2;
import app.routing.DeviceUtils;

public class LegalFragment extends WebPageFragment {

	@Override
	public void L0(Bundle savedState) {
		super.L0(savedState);

		DeviceUtils.forActivity(U()).setLabel("Legal");
	}

	@Override
	public void R0(Bundle savedInstanceState) {
		super.R0(savedInstanceState);
		// The URL is set in R0, before onCreateView, because the base class loads it when the view
		// is created.
		setUrl(p0().getString(ResourceIds2.legalUrl));
	}
}
