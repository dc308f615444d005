/*
 * Turns SVG path data into PathSegment objects in one left-to-right pass over the string, tracking
 * a cursor in pos. tokenize reads a command letter or reuses the previous command, then reads that
 * command's fixed number of arguments. Arguments come through readNumber or, for the two arc
 * flags, readFlag, with skipSeparator between them. Every failure goes through error, which
 * reports the cursor index and the character found there.
 */
package app.metadata;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Splits SVG path data, e.g. {@code M10-20.5.5e1l.5.5z}, into its segments.
 */
public final class PathTokenizer {

    /**
     * The command letter at each index selects the argument count at the same index in
     * ARGUMENT_COUNTS. For example, A is at index 8 and takes 7 arguments, while Z takes none.
     */
    private static final String COMMANDS = "MLHVCSQTAZ";
    private static final int[] ARGUMENT_COUNTS = {2, 2, 1, 1, 6, 4, 4, 2, 7, 0};

    private final String data;
    private int pos;

    public PathTokenizer(@NotNull String data) {
        this.data = data;
    }

    /**
     * Returns the segments of the path data; a command without its letter
     * repeats the previous one, where a moveto repeats as a lineto.
     *
     * @throws IllegalArgumentException if the path data is invalid
     */
    public PathSegment @NotNull [] tokenize() {
        List<PathSegment> segments = new ArrayList<>();
        char command = 0;
        // Resetting the cursor lets tokenize be called again on the same instance. Empty or
        // all-whitespace data yields an empty array.
        pos = 0;
        skipWhitespace();
        while (pos < data.length()) {
            char c = data.charAt(pos);
            // Only letters in the command set count as commands. Any other letter falls through to
            // readNumber, which fails with "expected a number".
            if (COMMANDS.indexOf(Character.toUpperCase(c)) >= 0) {
                if (command == 0 && c != 'M' && c != 'm') {
                    throw error("path data must start with a moveto command");
                }
                command = c;
                pos++;
                skipWhitespace();
            } else if (command == 0) {
                throw error("path data must start with a moveto command");
            } else if (command == 'Z' || command == 'z') {
                throw error("expected a command");
            } else if (c == ',') {
                pos++;
                skipWhitespace();
            }

            // Lower case commands share the upper case count. The segment keeps the original case,
            // so PathSegment can tell relative from absolute.
            int count = ARGUMENT_COUNTS[COMMANDS.indexOf(Character.toUpperCase(command))];
            double[] args = new double[count];
            boolean arc = command == 'A' || command == 'a';
            for (int i = 0; i < count; i++) {
                if (i > 0) skipSeparator();
                // Arc arguments 3 and 4 are the large-arc and sweep flags, read as single
                // characters. This lets them run together with the next value: "a5 5 0 1020 20"
                // gives flags 1 and 0 and the end point 20,20.
                args[i] = arc && (i == 3 || i == 4) ? readFlag() : readNumber();
            }
            segments.add(new PathSegment(command, args));

            // Later argument sets without a letter repeat as a lineto of the same case. M1 2 3 4
            // becomes M1 2 followed by L3 4.
            if (command == 'M') command = 'L';
            else if (command == 'm') command = 'l';
            skipWhitespace();
        }
        return segments.toArray(new PathSegment[0]);
    }

    private double readNumber() {
        int start = pos;
        // Grammar: an optional sign, integer digits, then an optional fraction, with at least one
        // digit overall. Because a second dot ends the number, "-20.5.5" splits into -20.5 and .5.
        if (pos < data.length() && (data.charAt(pos) == '+' || data.charAt(pos) == '-')) pos++;
        int digits = skipDigits();
        if (pos < data.length() && data.charAt(pos) == '.') {
            pos++;
            digits += skipDigits();
        }
        // The cursor goes back to the start of the number, so the error points at where the number
        // should begin.
        if (digits == 0) {
            pos = start;
            throw error("expected a number");
        }
        // An exponent is optional but needs digits. In ".5e1" it is consumed and the value becomes
        // 5.0.
        if (pos < data.length() && (data.charAt(pos) == 'e' || data.charAt(pos) == 'E')) {
            pos++;
            if (pos < data.length() && (data.charAt(pos) == '+' || data.charAt(pos) == '-')) pos++;
            if (skipDigits() == 0) throw error("expected the digits of an exponent");
        }
        double value = Double.parseDouble(data.substring(start, pos));
        // Syntactically valid but overflowing values such as 1e400 parse to infinity and are
        // rejected here.
        if (!Double.isFinite(value)) {
            pos = start;
            throw error("number out of range");
        }
        return value;
    }

    private double readFlag() {
        // Returns 0.0 or 1.0. The end of the data counts as a missing flag.
        char c = pos < data.length() ? data.charAt(pos) : 0;
        if (c != '0' && c != '1') throw error("expected an arc flag 0 or 1");
        pos++;
        return c - '0';
    }

    private int skipDigits() {
        int start = pos;
        while (pos < data.length() && data.charAt(pos) >= '0' && data.charAt(pos) <= '9') pos++;
        return pos - start;
    }

    /**
     * Allows whitespace, at most one comma, then more whitespace. "1,,2" therefore fails at the
     * second comma in readNumber.
     */
    private void skipSeparator() {
        skipWhitespace();
        if (pos < data.length() && data.charAt(pos) == ',') {
            pos++;
            skipWhitespace();
        }
    }

    /**
     * Only space, tab, line feed, carriage return and form feed are treated as whitespace.
     */
    private void skipWhitespace() {
        while (pos < data.length()) {
            char c = data.charAt(pos);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r' && c != '\f') return;
            pos++;
        }
    }

    @NotNull
    private IllegalArgumentException error(@NotNull String message) {
        // Uses the cursor as it stands when called. Callers that want the index of a token's start
        // move pos back first.
        String found = pos < data.length() ? "'" + data.charAt(pos) + "'" : "the end";
        return new IllegalArgumentException(
                "Invalid path data at index " + pos + " (found " + found + "): " + message);
    }
}
