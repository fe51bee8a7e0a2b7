/*
 * Stand-in for the Tapsell ad show options (Tapsell SDK, not served): keeps the dialog flag.
 */
package ir.tapsell.sdk;

public class TapsellShowOptions {

    private boolean showDialog;

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }
}
