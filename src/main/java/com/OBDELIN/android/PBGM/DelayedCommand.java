/*
 * Runnable carrying one command value; running it passes the value to the command handler's
 * dispatch, so a send can be posted with a delay.
 */
package com.OBDELIN.android.PBGM;

class DelayedCommand implements Runnable {

    final ProtocolHandler.CommandHandler handler;
    final int command;

    DelayedCommand(ProtocolHandler.CommandHandler handler, int command) {
        this.handler = handler;
        this.command = command;
    }

    @Override
    public void run() {
        handler.dispatch(command);
    }
}
