/*
 * Stand-in for the root shell library (obfuscated com.g.b.a_2), written from its callers in this
 * project: c() tells whether root can be had, b() whether the shell runs as root, a(root) gives
 * a shell that runs commands with the machine's shell ("sh -c", or "su -c" for a root shell
 * when the process is not root and su exists), and a() closes all shells.
 */
package com.g.b;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class a_2 {
    private static Shell rootShell;
    private static Shell userShell;

    /**
     * Closes all shells; commands not yet started are dropped.
     */
    public static synchronized void a() throws IOException {
        if (rootShell != null) {
            rootShell.close();
            rootShell = null;
        }
        if (userShell != null) {
            userShell.close();
            userShell = null;
        }
    }

    /**
     * Whether the shell this process gets for root commands runs as root.
     */
    public static boolean b() {
        try {
            List<String> output = new ArrayList<>();
            int exitCode = run(shellCommand(true, "id -u"), output);
            return exitCode == 0 && output.size() > 0 && "0".equals(output.get(0).trim());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether root is to be had: the process is root already, or an su binary is on the PATH.
     */
    public static boolean c() {
        return isRoot() || findSu() != null;
    }

    public static synchronized Shell a(boolean root) throws IOException {
        if (root) {
            if (rootShell == null) {
                rootShell = new Shell(true);
            }
            return rootShell;
        }
        if (userShell == null) {
            userShell = new Shell(false);
        }
        return userShell;
    }

    private static boolean isRoot() {
        try {
            List<String> output = new ArrayList<>();
            run(new String[]{"sh", "-c", "id -u"}, output);
            return output.size() > 0 && "0".equals(output.get(0).trim());
        } catch (Exception e) {
            return false;
        }
    }

    private static String findSu() {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            File su = new File(dir, "su");
            if (su.exists()) {
                return su.getPath();
            }
        }
        return null;
    }

    private static String[] shellCommand(boolean root, String script) {
        if (root && !isRoot() && findSu() != null) {
            return new String[]{"su", "-c", script};
        }
        return new String[]{"sh", "-c", script};
    }

    /**
     * Runs the command with stderr joined to stdout, collects its lines and returns the exit code.
     */
    private static int run(String[] command, List<String> output) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                output.add(line);
            }
        } finally {
            reader.close();
        }
        return process.waitFor();
    }

    /**
     * Runs added commands one at a time on its own thread.
     */
    public static class Shell {
        private final boolean root;
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        private Shell(boolean root) {
            this.root = root;
        }

        public com.g.a.b.a_2 a(final com.g.a.b.a_2 command) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    StringBuilder script = new StringBuilder();
                    for (String line : command.getCommands()) {
                        script.append(line).append("\n");
                    }
                    int exitCode;
                    try {
                        Process process = new ProcessBuilder(shellCommand(root, script.toString()))
                                .redirectErrorStream(true).start();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        try {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                command.a(command.getId(), line);
                            }
                        } finally {
                            reader.close();
                        }
                        exitCode = process.waitFor();
                    } catch (Exception e) {
                        command.a(command.getId(), String.valueOf(e.getMessage()));
                        exitCode = -1;
                    }
                    command.a(command.getId(), exitCode);
                }
            });
            return command;
        }

        private void close() {
            executor.shutdownNow();
        }
    }
}
