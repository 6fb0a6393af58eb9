/*
 * Stand-in for the root shell library's command (obfuscated com.g.a.b.a_2): a shell command
 * with an id, whose output lines and exit code are handed to the overridable callbacks a(int,
 * String) and a(int, int). Written from its callers in this project; run by com.g.b.a_2.
 */
package com.g.a.b;

public class a_2 {
    private final int id;
    private final String[] commands;

    public a_2(int id, String[] commands) {
        this.id = id;
        this.commands = commands;
    }

    public int getId() {
        return id;
    }

    public String[] getCommands() {
        return commands;
    }

    /**
     * Called once the command has ended, with its exit code.
     */
    public void a(int id, int exitCode) {
    }

    /**
     * Called for each line the command prints.
     */
    public void a(int id, String line) {
    }
}
