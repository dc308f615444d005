package com.solsara.core.frm;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parser for MySQL 5.x / MariaDB view .frm files.
 *
 * <p>A view .frm is a text file: the first line is {@code TYPE=VIEW}, followed by {@code key=value}
 * lines (query, md5, algorithm, definer_user, definer_host, suid, with_check_option, timestamp, ...).
 * Values are escaped with {@code \\ \n \0 \z \'}.
 */
public final class FrmViewParser {
    private static final String VIEW_MAGIC = "TYPE=VIEW";

    private FrmViewParser() {}

    /**
     * A view definition read from a view .frm file.
     *
     * @param name        view name (file base name)
     * @param schema      schema name (parent directory)
     * @param body        the view's SELECT statement
     * @param algorithm   UNDEFINED, TEMPTABLE or MERGE
     * @param security    INVOKER or DEFINER
     * @param definerUser definer user
     * @param definerHost definer host
     * @param checkOption LOCAL or CASCADED, null when there is none
     * @param timestamp   creation timestamp as stored
     * @param storedMd5   md5 stored in the file
     * @param computedMd5 md5 of the query text
     */
    public record FrmView(String name, String schema, String body, String algorithm, String security,
                          String definerUser, String definerHost, String checkOption, String timestamp,
                          String storedMd5, String computedMd5) {

        /**
         * Builds the CREATE VIEW statement.
         *
         * @param qualified prefix the view name with its schema
         * @return the statement, ending with a semicolon
         */
        public String toDdl(boolean qualified) {
            StringBuilder sb = new StringBuilder("CREATE ALGORITHM=").append(algorithm);
            if (definerUser != null) {
                // A null definerHost is rendered as an empty quoted identifier.
                sb.append(" DEFINER=").append(quote(definerUser)).append('@').append(quote(definerHost));
            }
            sb.append(" SQL SECURITY ").append(security).append(" VIEW ");
            // A null or blank schema is left out even when qualified is requested.
            if (qualified && schema != null && !schema.isBlank()) {
                sb.append(quote(schema)).append('.');
            }
            sb.append(quote(name)).append(" AS ").append(body);
            if (checkOption != null) {
                sb.append(" WITH ").append(checkOption).append(" CHECK OPTION");
            }
            return sb.append(';').toString();
        }
    }

    /**
     * Tells whether a file is a view .frm (text starting with {@code TYPE=VIEW}).
     */
    public static boolean isViewFile(Path p) throws IOException {
        return startsWith(p, VIEW_MAGIC);
    }

    /**
     * Tells whether a file starts with the given ASCII text.
     */
    static boolean startsWith(Path p, String magic) throws IOException {
        byte[] head = new byte[magic.length()];
        try (InputStream in = Files.newInputStream(p)) {
            // A file shorter than the magic gives a short read and counts as no match rather than
            // an error; non-ASCII bytes decode to replacement characters and never match.
            return in.readNBytes(head, 0, head.length) == head.length
                    && magic.equals(new String(head, StandardCharsets.US_ASCII));
        }
    }

    /**
     * Parses a view .frm file.
     */
    public static FrmView parseFile(Path p) throws IOException {
        Map<String, String> values = readKeyValues(p, VIEW_MAGIC);
        String fileName = p.getFileName().toString();
        // Strips a case-sensitive ".frm" (4 characters): "v1.frm" gives "v1"; other names are kept
        // whole.
        String name = fileName.endsWith(".frm") ? fileName.substring(0, fileName.length() - 4) : fileName;
        // The schema is the parent directory name, or null for a bare file name.
        String schema = p.getParent() != null && p.getParent().getFileName() != null
                ? p.getParent().getFileName().toString() : null;
        String query = values.getOrDefault("query", "");
        // Codes 1 and 2 map to names; a missing or unknown code gives UNDEFINED.
        String algorithm = switch (values.getOrDefault("algorithm", "0")) {
            case "1" -> "TEMPTABLE";
            case "2" -> "MERGE";
            default -> "UNDEFINED";
        };
        // Only an explicit suid=0 gives INVOKER; a missing suid gives DEFINER.
        String security = "0".equals(values.get("suid")) ? "INVOKER" : "DEFINER";
        // A missing key or 0 means no WITH CHECK OPTION clause.
        String checkOption = switch (values.getOrDefault("with_check_option", "0")) {
            case "1" -> "LOCAL";
            case "2" -> "CASCADED";
            default -> null;
        };
        // computedMd5 hashes the unescaped query as UTF-8 bytes; storedMd5 is passed through
        // unchanged.
        return new FrmView(name, schema, query, algorithm, security, values.get("definer_user"),
                values.get("definer_host"), checkOption, values.get("timestamp"), values.get("md5"), md5Hex(query));
    }

    /**
     * Reads the {@code key=value} lines of a MySQL text definition file (view .frm, .TRG).
     *
     * @param p     the file
     * @param magic the expected first line
     * @return the values, unescaped only for view files; keys in file order
     */
    static Map<String, String> readKeyValues(Path p, String magic) throws IOException {
        // Invalid UTF-8 makes readString throw, so such a file fails as a whole.
        String text = Files.readString(p, StandardCharsets.UTF_8);
        if (!text.startsWith(magic)) {
            throw new IOException("Not a " + magic + " file: " + p);
        }
        Map<String, String> values = new LinkedHashMap<>();
        // Splits on \n only, so a trailing \r stays in the value; trailing empty lines are dropped
        // by split.
        for (String line : text.split("\n")) {
            // The key ends at the first '=', so values may themselves contain '='.
            int eq = line.indexOf('=');
            // Lines without '=', lines starting with '=', and the TYPE= header are skipped; a
            // repeated key keeps its last value.
            if (eq > 0 && !line.startsWith("TYPE=")) {
                String value = line.substring(eq + 1);
                // Only view files are unescaped here; trigger values stay raw because TrgParser
                // unescapes each quoted item itself.
                values.put(line.substring(0, eq), VIEW_MAGIC.equals(magic) ? unescape(value) : value);
            }
        }
        return values;
    }

    /**
     * Reverses the escaping MySQL applies to values in its text definition files.
     */
    static String unescape(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // A lone trailing backslash is kept as is; any unlisted escape, such as \\ or \',
            // yields the escaped character.
            if (ch == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                switch (next) {
                    case 'n' -> sb.append('\n');
                    case '0' -> sb.append('\0');
                    // \z stands for the 0x1A control character.
                    case 'z' -> sb.append((char) 0x1A);
                    default -> sb.append(next);
                }
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    private static String quote(String identifier) {
        return "`" + (identifier == null ? "" : identifier.replace("`", "``")) + "`";
    }

    private static String md5Hex(String text) {
        try {
            // MD5 ships with every Java platform, so this catch is not expected to run.
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
