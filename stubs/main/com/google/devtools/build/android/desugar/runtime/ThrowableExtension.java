// Stand-in for the desugar runtime's ThrowableExtension: outside code that no package registry
// serves (the Android build tools add it to desugared code). Written from this app's caller
// (ConvertNumberActivity) only.
package com.google.devtools.build.android.desugar.runtime;

/**
 * Stand-in for the Throwable helpers that desugared code calls instead of the Throwable methods.
 */
public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    /**
     * Prints the throwable's stack trace, with its causes and suppressed exceptions, to standard
     * error.
     */
    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
