package startup;

import androidx.lifecycle.ProcessLifecycleInitializer;

import com.ralrerix.android.MstrApplication;

/**
 * Runs the androidx start-up initializers that the libraries would have run from their own
 * manifest provider, which this app's manifest does not declare.
 */
public final class AppInitializer {
    private AppInitializer() {
    }

    public static void initialize() {
        androidx.startup.AppInitializer.getInstance(MstrApplication.getInstance())
                .initializeComponent(ProcessLifecycleInitializer.class);
    }
}
