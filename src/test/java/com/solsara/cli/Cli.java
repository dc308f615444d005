/*
 * Runs the picocli command line in-process with arguments given as plain objects and returns its
 * exit code together with everything printed to System.out during the run.
 */
package com.solsara.cli;

import picocli.CommandLine;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/** Runs the CLI as a user does, capturing what it writes to stdout. */
final class Cli {
    /** The shared test data beside the checkout. */
    static final Path DATA = Path.of("../shared/testdata");

    record Result(int exitCode, String out) {
    }

    private Cli() {
    }

    static Path data(String relative) {
        return DATA.resolve(relative);
    }

    /**
     * synchronized because System.out is process-wide; two parallel calls would otherwise capture
     * each other's output.
     */
    static synchronized Result run(Object... args) {
        String[] argv = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            // String.valueOf lets callers pass Paths and numbers; a null becomes the text null.
            argv[i] = String.valueOf(args[i]);
        }
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            // CommandLine.execute reports errors through the exit code it returns instead of
            // throwing them.
            int code = new CommandLine(new SolsaRaCli()).execute(argv);
            System.out.flush();
            return new Result(code, buffer.toString(StandardCharsets.UTF_8));
        } finally {
            // Restored in finally, so a failure during the run still leaves the real stdout in
            // place.
            System.setOut(original);
        }
    }
}
