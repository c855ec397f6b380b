/*
 * Thin static forwarders to newer framework APIs for exit history, biometric authenticators, key
 * authentication rules and window insets. No state is shared, and callers choose when each may be
 * used by API level.
 */
package app.bridge;

import android.app.ActivityManager;
import android.graphics.Insets;
import android.hardware.biometrics.BiometricPrompt;
import android.security.keystore.KeyGenParameterSpec;
import android.view.View;
import android.view.WindowInsets;

import java.util.List;

// Static wrappers around newer framework APIs.
public abstract class PlatformCompat {

    public static List getProcessExitReasons(ActivityManager manager, String packageName) {
        // Process id 0 matches every process of the package, and a limit of 1 returns at most the
        // latest exit record.
        return manager.getHistoricalProcessExitReasons(packageName, 0, 1);
    }

    public static void allowAuthenticators(
            BiometricPrompt.Builder builder,
            int authenticators) {
        builder.setAllowedAuthenticators(authenticators);
    }

    public static void setAuthenticationValidity(
            KeyGenParameterSpec.Builder builder,
            int authenticationType) {
        // A timeout of 0 seconds requires user authentication for every use of the key, limited to
        // the given authentication types.
        builder.setUserAuthenticationParameters(0, authenticationType);
    }

    public static void clearInsetsAnimationCallback(View view) {
        // Passing null removes any insets animation callback set on the view.
        view.setWindowInsetsAnimationCallback(null);
    }

    public static void setInsetsForType(
            WindowInsets.Builder builder,
            int types,
            Insets insets) {
        // The types value is a bitmask of inset types, and all types set in it receive the same
        // insets.
        builder.setInsets(types, insets);
    }
}
