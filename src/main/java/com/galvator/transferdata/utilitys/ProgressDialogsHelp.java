/*
 * Keeps at most one progress dialog on screen through a single static reference. Each show
 * dismisses and replaces the previous dialog, and dismissing clears the reference, so later
 * dismiss calls do nothing until the next show.
 */
package com.galvator.transferdata.utilitys;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * One shared, non-cancelable progress dialog. Showing a new one closes the previous one.
 */
public class ProgressDialogsHelp {
    /**
     * Static, so the dialog and the Context it was built with stay referenced until it is
     * dismissed.
     */
    private static ProgressDialog progressDialog;

    public static void ShowProcessDialog(Context context, String title, String message) {
        // Runs first so that a dialog still open is never left without a reference to close it.
        DismissProcessDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog is shown.
     */
    public static void DismissProcessDialog() {
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException ex) {
                // The window it belonged to is already gone.
            }
            // Cleared even when dismiss threw, so the stale dialog is never touched again.
            progressDialog = null;
        }
    }
}
