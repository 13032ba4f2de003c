package com.OBDELIN.android.PBGM;

/**
 * The 32-bit command words that go over the audio link together.
 */
public class CommandPacket {

    private final int[] commands;

    /**
     * The varargs array is kept as passed, and getCommands returns that same array.
     */
    CommandPacket(int... commands) {
        this.commands = commands;
    }

    public static CommandPacket fromCommand(int cmd) {
        return new CommandPacket(cmd);
    }

    public int[] getCommands() {
        return commands;
    }
}
