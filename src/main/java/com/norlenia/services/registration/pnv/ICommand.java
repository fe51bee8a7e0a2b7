package com.norlenia.services.registration.pnv;

/**
 * Command Interface to execute command.
 */

public interface ICommand {
    /**
     * Execute
     */
    void execute();
}
