/*
 * Runs two background requests in turn: opening the screen fetches the field list and builds one
 * text box per field, and Submit sends the typed values to request the certificate. Worker threads
 * return to the UI thread through runOnUiThread, and the reported flag makes sure HttpAuthHelper
 * hears at most one result from this screen, whether it ends by success, Cancel or another finish.
 */
package com.ralrerix.android.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrerix.android.R;
import com.ralrerix.android.network.HttpAuthHelper;
import com.ralrerix.android.network.SecureClientHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Asks the user for the fields that the certificate server wants (GetAuthenticationFields),
 * requests the device certificate with them and reports the outcome to the request that waits in
 * HttpAuthHelper. Leaving the screen without a certificate reports a failure.
 */
public class GetClientCertActivity extends Activity {
    private LinearLayout fieldsView;
    private TextView messageView;
    private Button submitButton;
    /**
     * Parallel lists: the text box at index i holds the value for the field name at index i, and
     * both are filled only by showFields.
     */
    private final List<EditText> inputs = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    /**
     * Set by the first report, so the waiting request is notified at most once even when report
     * and onDestroy both run.
     */
    private boolean reported;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shell_client_cert);
        fieldsView = (LinearLayout) findViewById(R.id.certFields);
        messageView = (TextView) findViewById(R.id.certMessage);
        submitButton = (Button) findViewById(R.id.certSubmit);
        // Stays disabled until the field list arrives, so no request can go out before the boxes
        // exist.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCertificate();
            }
        });
        findViewById(R.id.certCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                report(false);
            }
        });
        loadFields();
    }

    private void loadFields() {
        final Locale locale = Locale.getDefault();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final SecureClientHelper.AuthFields fields = SecureClientHelper.getInstance()
                            .getAuthenticationFields(locale.getCountry(), locale.getLanguage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFields(fields);
                        }
                    });
                } catch (final Exception e) {
                    // showError posts its work to the UI thread, so calling it from this worker is
                    // allowed; Submit stays disabled because no inputs exist yet.
                    showError(e);
                }
            }
        }, "GetAuthenticationFields").start();
    }

    private void showFields(SecureClientHelper.AuthFields fields) {
        // Both parts of the answer are optional: a null text keeps the layout's message, and null
        // fields add no boxes but still enable Submit.
        if (fields.text != null) {
            messageView.setText(fields.text.toString());
        }
        if (fields.fields != null) {
            for (SecureClientHelper.AuthField field : fields.fields) {
                EditText input = new EditText(this);
                // The field name is both the hint and, through names, the parameter key that
                // requestCertificate sends.
                input.setHint(field.getName());
                input.setSingleLine(true);
                fieldsView.addView(input);
                inputs.add(input);
                names.add(field.getName());
            }
        }
        submitButton.setEnabled(true);
    }

    private void requestCertificate() {
        // Reads every box on the UI thread before the worker starts. Fields user and pin typed as
        // a and 1 give {user=a, pin=1}, and a repeated name keeps only the last box's value.
        final Map<String, String> params = new HashMap<>();
        for (int i = 0; i < inputs.size(); i++) {
            params.put(names.get(i), inputs.get(i).getText().toString());
        }
        // Disabled while the request runs so a second tap cannot send it twice; showError enables
        // it again on failure.
        submitButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SecureClientHelper.getInstance().requestDeviceCertificate(params);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            report(true);
                        }
                    });
                } catch (Exception e) {
                    showError(e);
                }
            }
        }, "GetCertificate").start();
    }

    private void showError(final Exception e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageView.setText(getString(R.string.shell_cert_error, String.valueOf(e.getMessage())));
                // Enabled again only when there are boxes to fill, so after a failed field load
                // the user can only cancel.
                submitButton.setEnabled(!inputs.isEmpty());
            }
        });
    }

    private void report(boolean success) {
        if (!reported) {
            reported = true;
            HttpAuthHelper.notifyAuthResult(success, HttpAuthHelper.AuthType.CLIENT_CERTIFICATE);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroy for a configuration change is not finishing and reports nothing; Back or a
        // system finish without a report releases the waiting request as failed.
        if (!reported && isFinishing()) {
            reported = true;
            HttpAuthHelper.notifyAuthResult(false, HttpAuthHelper.AuthType.CLIENT_CERTIFICATE);
        }
    }
}
