/*
 * Shows the device certificate held by the secure client. When a key store file exists,
 * onCreateView reads the certificate and splits its issuer and subject names into common name,
 * organization and unit with CertificateInfo. It fills the layout with those values, the serial
 * number and the two validity dates. An options menu item clears the certificate and closes the
 * screen.
 */
package app.auth;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.data.DateFormatter;
import com.ralrerix.android.R;

import com.ralrerix.android.network.SecureClientHelper;

import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CertificateFragment extends SettingsFragment {

    /**
     * Shared formatter for the validity dates: a four-digit year, a two-digit month and a
     * two-digit day, joined by hyphens.
     */
    public static final DateFormatter DATE_FORMAT = DateFormatter.getInstance("yyyy-MM-dd");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here skips enabling the options menu, so a screen with no session never offers
        // the clear action.
        if (isSessionMissing()) {
            return;
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.certificateMenu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.certificateLayout,
                container, false);

        final SecureClientHelper secureClient = SecureClientHelper.getInstance();
        // Without a key store file the fields keep the text the layout defines.
        if (secureClient.hasKeyStoreFile(getActivity())) {

            try {
                X509Certificate cert = SecureClientHelper.getInstance().getCertificate();
                // getName() gives the distinguished name as one comma-separated string, which
                // CertificateInfo then parses with its patterns.
                CertificateInfo issuerObj = new CertificateInfo(cert.getIssuerX500Principal().getName());
                ((TextView) layout.findViewById(R.id.issuerCommonName)).setText(issuerObj.getCommonName());
                ((TextView) layout.findViewById(R.id.issuerOrganization)).setText(issuerObj.getOrganization());
                ((TextView) layout.findViewById(R.id.issuerOrgUnit)).setText(issuerObj.getOrgUnit());
                ((TextView) layout.findViewById(R.id.serialNumber)).setText(cert.getSerialNumber().toString());

                CertificateInfo subjectObj = new CertificateInfo(cert.getSubjectX500Principal().getName());
                ((TextView) layout.findViewById(R.id.subjectCommonName)).setText(subjectObj.getCommonName());
                ((TextView) layout.findViewById(R.id.subjectOrganization)).setText(subjectObj.getOrganization());
                ((TextView) layout.findViewById(R.id.subjectOrgUnit)).setText(subjectObj.getOrgUnit());

                ((TextView) layout.findViewById(R.id.validFrom)).setText(DATE_FORMAT.format(cert.getNotBefore()));
                ((TextView) layout.findViewById(R.id.validTo)).setText(DATE_FORMAT.format(cert.getNotAfter()));
            } catch (Exception e) {
                // Any failure while reading or parsing is only logged; the layout is still
                // returned, with whatever fields were set before the failure.
                Log.e("MSTR Android", e.getLocalizedMessage(), e);
            }
        }

        return layout;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.clearCertificate) {
            // After clearing, the back press closes this screen, so the removed certificate is no
            // longer shown.
            SecureClientHelper.getInstance().clearDeviceCertificate();
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, so the listener is attached again on every
        // preparation.
        final MenuItem item = menu.findItem(R.id.clearCertificate);
        // The item uses a custom action view, so its clicks are forwarded to onOptionsItemSelected here.
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(item);
            }
        });
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setupActionBar(androidx.appcompat.app.ActionBar actionBar) {
        // The passed action bar is not used; the title goes through setToolbarTitle, which needs
        // the host activity to be a SettingActivity.
        setToolbarTitle(getString(R.string.certificateTitle));
    }

    /**
     * Pulls three attributes out of a distinguished name string; each field stays null when its
     * attribute is not found.
     */
    public static class CertificateInfo {
        /**
         * Each pattern captures the text after its key up to the next comma, and a match needs
         * that comma: in "CN=Alice,OU=Eng,O=Acme,C=US" the patterns give Alice, Acme and Eng,
         * while in "O=Acme,CN=Alice" no comma follows Alice, so the common name stays null.
         */
        private static Pattern CN_PATTERN = Pattern.compile("CN=([^,]*+),");
        private static Pattern O_PATTERN = Pattern.compile("O=([^,]*+),");
        private static Pattern OU_PATTERN = Pattern.compile("OU=([^,]*+),");

        private String commonName;
        private String organization;
        private String orgUnit;

        public CertificateInfo(String certificateDictinguishedName) {
            // find() stops at the first occurrence, so a name with two OU values keeps only the
            // first.
            Matcher matcher = CN_PATTERN.matcher(certificateDictinguishedName);
            if (matcher.find()) {
                commonName = matcher.group(1);
            }

            matcher = O_PATTERN.matcher(certificateDictinguishedName);
            if (matcher.find()) {
                organization = matcher.group(1);
            }

            matcher = OU_PATTERN.matcher(certificateDictinguishedName);
            if (matcher.find()) {
                orgUnit = matcher.group(1);
            }

        }

        public String getCommonName() {
            return commonName;
        }

        public String getOrganization() {
            return organization;
        }

        public String getOrgUnit() {
            return orgUnit;
        }
    }
}
