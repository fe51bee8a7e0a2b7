/*
 * Runs a named group of commands in order. runExecutor takes one of the four key constants,
 * fetches the command array that PNVController registered under it, and calls execute on each
 * command in array order.
 */
package com.norlenia.services.registration.pnv;

/**
 * PNV Command executor which executes command
 */

public class PNVCommandExecutor {
    private static PNVCommandExecutor _instance;

    public static PNVCommandExecutor getInstance() {
        if (_instance == null) {
            _instance = new PNVCommandExecutor();
        }
        return _instance;
    }

    public static final String INITIATE_SMS = "initiate";
    public static final String RESEND_SMS = "resend";
    public static final String VERIFY_CODE = "verify";
    public static final String UNREGISTER_SMS_RECEIVER = "unregister_sms_receiver";

    public void runExecutor(String composite_type) {
        // A key with no registered array gets null from the map, and the loop then throws
        // NullPointerException.
        ICommand[] commands = PNVController.getInstance().getCompositeCommandsMap().get(composite_type);
        for (ICommand command : commands) {
            command.execute();
        }
    }
}
