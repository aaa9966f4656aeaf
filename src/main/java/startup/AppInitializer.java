/*
 * Asks androidx startup for the process-lifecycle component, but only when the startup provider
 * already knows about it.
 */
package startup;

import androidx.lifecycle.ProcessLifecycleInitializer;

import com.ralrerix.android.MstrApplication;

/**
 * Makes sure the androidx start-up initializers have run. The manifest's InitializationProvider
 * starts them before the Application; ProcessLifecycleInitializer refuses a lazy start, so it is
 * asked for only once that provider has discovered it (a test host may run no providers).
 */
public final class AppInitializer {
    private AppInitializer() {
    }

    public static void initialize() {
        androidx.startup.AppInitializer initializer =
                androidx.startup.AppInitializer.getInstance(MstrApplication.getInstance());
        // False when no InitializationProvider ran, e.g. in a test host, so nothing is started
        // then.
        if (initializer.isEagerlyInitialized(ProcessLifecycleInitializer.class)) {
            // Returns the component the provider already made.
            initializer.initializeComponent(ProcessLifecycleInitializer.class);
        }
    }
}
