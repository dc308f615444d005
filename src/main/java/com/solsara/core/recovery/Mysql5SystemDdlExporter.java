/*
 * Turns the stored routines and events kept in the `mysql/proc` and `mysql/event` MyISAM tables
 * into CREATE statements that can be replayed. `export` finds each table's .frm/.MYD pair and
 * parses the rows into maps keyed by lowercased column name. `buildFromLiteralRows` converts each
 * map into a DdlEntry and sorts it into a function, procedure or event list. Row values arrive as
 * SQL literal text, so helpers unquote strings and decode 0x hex before building the statements.
 * `routinesSqlForSchema` and `eventsSqlForSchema` then filter entries by schema, sort them by name
 * and concatenate their DDL. Missing files, non-MyISAM tables and read errors give empty row lists
 * rather than exceptions.
 */
package com.solsara.core.recovery;

import com.solsara.core.frm.FrmParser;
import com.solsara.core.frm.FrmTable;
import com.solsara.core.myisam.MyIsamDataParser;
import com.solsara.core.parser.ParserOptions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Holds only static methods; the private constructor prevents instances.
 */
public final class Mysql5SystemDdlExporter {
  private Mysql5SystemDdlExporter() {
  }

  /**
   * A null `sourceDir` or a missing `mysql` subdirectory returns all-empty lists. The proc and
   * event tables are read independently, so if one is absent only its kind of entry is empty.
   */
  public static Mysql8DdDdlExporter.DdlObjects export(Path sourceDir) {
    Path mysqlDir = sourceDir == null ? null : sourceDir.resolve("mysql");
    if (mysqlDir == null || !Files.isDirectory(mysqlDir)) {
      return emptyDdlObjects();
    }
    List<Map<String, String>> procRows = readRowsAsMaps(mysqlDir, "proc");
    List<Map<String, String>> eventRows = readRowsAsMaps(mysqlDir, "event");
    return buildFromLiteralRows(procRows, eventRows);
  }

  /**
   * Expects rows keyed by lowercase column name, with values as SQL literal text (quoted strings,
   * 0x hex or NULL); a null list acts as empty. Rows the builders reject are skipped, and the
   * first two DdlObjects lists are always empty here.
   */
  public static Mysql8DdDdlExporter.DdlObjects buildFromLiteralRows(
      List<Map<String, String>> procRows,
      List<Map<String, String>> eventRows) {
    List<Mysql8DdDdlExporter.DdlEntry> functions = new ArrayList<>();
    List<Mysql8DdDdlExporter.DdlEntry> procedures = new ArrayList<>();
    List<Mysql8DdDdlExporter.DdlEntry> events = new ArrayList<>();

    for (Map<String, String> row : procRows == null ? List.<Map<String, String>>of() : procRows) {
      Mysql8DdDdlExporter.DdlEntry entry = buildRoutineEntry(row);
      if (entry == null) {
        continue;
      }
      // `buildRoutineEntry` returns only FUNCTION or PROCEDURE entries, so every non-null entry
      // lands in one of the two lists.
      if ("FUNCTION".equalsIgnoreCase(entry.objectType())) {
        functions.add(entry);
      } else if ("PROCEDURE".equalsIgnoreCase(entry.objectType())) {
        procedures.add(entry);
      }
    }
    for (Map<String, String> row : eventRows == null ? List.<Map<String, String>>of() : eventRows) {
      Mysql8DdDdlExporter.DdlEntry entry = buildEventEntry(row);
      if (entry != null) {
        events.add(entry);
      }
    }

    return new Mysql8DdDdlExporter.DdlObjects(
        List.of(),
        List.of(),
        functions,
        procedures,
        events);
  }

  /**
   * Functions come first, then procedures, each group sorted case-insensitively by name; a null
   * `objects` yields an empty string.
   */
  public static String routinesSqlForSchema(Mysql8DdDdlExporter.DdlObjects objects, String schemaName) {
    StringBuilder out = new StringBuilder();
    appendDdl(out, entriesForSchema(objects == null ? List.of() : objects.functions(), schemaName));
    appendDdl(out, entriesForSchema(objects == null ? List.of() : objects.procedures(), schemaName));
    return out.toString();
  }

  public static String eventsSqlForSchema(Mysql8DdDdlExporter.DdlObjects objects, String schemaName) {
    StringBuilder out = new StringBuilder();
    appendDdl(out, entriesForSchema(objects == null ? List.of() : objects.events(), schemaName));
    return out.toString();
  }

  /**
   * The file lookups ignore case, so `PROC.FRM` and `proc.frm` both match; if either file is
   * missing, or the engine is not MyISAM, no rows are returned.
   */
  private static List<Map<String, String>> readRowsAsMaps(Path mysqlDir, String tableName) {
    try {
      Path frmPath = findFileIgnoreCase(mysqlDir, tableName + ".frm");
      Path dataPath = findFileIgnoreCase(mysqlDir, tableName + ".MYD");
      if (frmPath == null || dataPath == null) {
        return List.of();
      }
      FrmTable table = FrmParser.parseFile(frmPath);
      if (!"MyISAM".equalsIgnoreCase(table.engine)) {
        return List.of();
      }
      ParserOptions options = new ParserOptions();
      options.limit = Long.MAX_VALUE;
      MyIsamDataParser.RowSet rowSet = MyIsamDataParser.readRows(dataPath, table, options);
      List<Map<String, String>> out = new ArrayList<>();
      for (List<String> values : rowSet.rows()) {
        Map<String, String> row = new HashMap<>();
        // Extra values beyond the known columns are dropped, and columns with no value are left
        // out of the map, so the getters return null for them.
        int len = Math.min(values.size(), table.columns.size());
        for (int i = 0; i < len; i++) {
          // Keys are lowercased here because `getRawValue` lowercases its key before looking it
          // up.
          row.put(table.columns.get(i).name.toLowerCase(Locale.ROOT), values.get(i));
        }
        out.add(row);
      }
      return out;
    } catch (Exception e) {
      return List.of();
    }
  }

  /**
   * Requires a non-blank db, name and body, and a type of FUNCTION or PROCEDURE; otherwise it
   * returns null. body_utf8 is preferred over body when it is non-blank.
   */
  private static Mysql8DdDdlExporter.DdlEntry buildRoutineEntry(Map<String, String> row) {
    String db = getUnquotedValue(row, "db");
    String name = getUnquotedValue(row, "name");
    String type = normalizeUpper(getUnquotedValue(row, "type"));
    String body = firstNonBlank(getDecodedValue(row, "body_utf8"), getDecodedValue(row, "body"));
    if (db == null || db.isBlank() || name == null || name.isBlank() || body == null || body.isBlank() || (!"FUNCTION".equals(type) && !"PROCEDURE".equals(type))) {
      return null;
    }
    String ddl;
    // A body that already starts with a CREATE FUNCTION/PROCEDURE header is used as is, minus
    // trailing semicolons; otherwise a header is rebuilt from the other columns.
    if (isRoutineCreate(body)) {
      ddl = stripTrailingSemicolons(body);
    } else {
      String paramList = Objects.toString(getDecodedValue(row, "param_list"), "").trim();
      StringBuilder sb = new StringBuilder();
      sb.append("CREATE ");
      appendDefiner(sb, getUnquotedValue(row, "definer"));
      // Example: db `shop`, name `total` and param_list `(a INT)` give CREATE FUNCTION
      // `shop`.`total`(a INT); `stripParentheses` handles parameter lists stored with or without
      // outer parentheses.
      sb.append(type).append(" ")
          .append(quotedQualifiedName(db, name))
          .append("(")
          .append(stripParentheses(paramList))
          .append(")");
      if ("FUNCTION".equals(type)) {
        String returns = getDecodedValue(row, "returns");
        if (returns != null && !returns.isBlank()) {
          sb.append(" RETURNS ").append(returns.trim());
        }
      }
      // A value other than YES or NO adds no clause.
      String deterministic = normalizeUpper(getUnquotedValue(row, "is_deterministic"));
      if ("YES".equals(deterministic)) {
        sb.append(" DETERMINISTIC");
      } else if ("NO".equals(deterministic)) {
        sb.append(" NOT DETERMINISTIC");
      }
      // Underscores become spaces, so READS_SQL_DATA becomes READS SQL DATA.
      String dataAccess = normalizeSqlDataAccess(getUnquotedValue(row, "sql_data_access"));
      if (dataAccess != null && !dataAccess.isBlank()) {
        sb.append(" ").append(dataAccess);
      }
      String securityType = normalizeUpper(getUnquotedValue(row, "security_type"));
      if ("DEFINER".equals(securityType) || "INVOKER".equals(securityType)) {
        sb.append(" SQL SECURITY ").append(securityType);
      }
      String comment = getUnquotedValue(row, "comment");
      if (comment != null && !comment.isBlank()) {
        sb.append(" COMMENT ").append(quoteString(comment));
      }
      sb.append("\n").append(stripTrailingSemicolons(body));
      ddl = sb.toString();
    }
    // The delimiter block is built first so that the sql_mode SET statements sit outside it and
    // still end with a plain semicolon.
    ddl = wrapWithSqlMode(wrapWithDelimiter(ddl), getUnquotedValue(row, "sql_mode"));
    return new Mysql8DdDdlExporter.DdlEntry(db, name, type, ddl);
  }

  /**
   * Needs a non-blank db, name and body, plus a schedule; a row without a usable AT or EVERY
   * schedule returns null. The entry type is always EVENT.
   */
  private static Mysql8DdDdlExporter.DdlEntry buildEventEntry(Map<String, String> row) {
    String db = getUnquotedValue(row, "db");
    String name = getUnquotedValue(row, "name");
    String body = firstNonBlank(getDecodedValue(row, "body_utf8"), getDecodedValue(row, "body"));
    if (db == null || db.isBlank() || name == null || name.isBlank() || body == null || body.isBlank()) {
      return null;
    }
    String scheduleClause = buildScheduleClause(row);
    if (scheduleClause == null || scheduleClause.isBlank()) {
      return null;
    }

    StringBuilder sb = new StringBuilder();
    sb.append("CREATE ");
    appendDefiner(sb, getUnquotedValue(row, "definer"));
    sb.append("EVENT ")
        .append(quotedQualifiedName(db, name))
        .append("\nON SCHEDULE ")
        .append(scheduleClause);

    String onCompletion = normalizeUpper(getUnquotedValue(row, "on_completion"));
    // Both DROP and NOT PRESERVE map to NOT PRESERVE; an unknown value adds no clause.
    if ("PRESERVE".equals(onCompletion)) {
      sb.append("\nON COMPLETION PRESERVE");
    } else if ("DROP".equals(onCompletion) || "NOT PRESERVE".equals(onCompletion)) {
      sb.append("\nON COMPLETION NOT PRESERVE");
    }

    String status = normalizeUpper(getUnquotedValue(row, "status"));
    // Both the stored enum spelling and the DDL spelling are accepted; an unrecognized status adds
    // no clause.
    if ("ENABLED".equals(status) || "ENABLE".equals(status)) {
      sb.append("\nENABLE");
    } else if ("DISABLED".equals(status) || "DISABLE".equals(status)) {
      sb.append("\nDISABLE");
    } else if ("SLAVESIDE_DISABLED".equals(status) || "DISABLE ON SLAVE".equals(status)) {
      sb.append("\nDISABLE ON SLAVE");
    }

    String comment = getUnquotedValue(row, "comment");
    if (comment != null && !comment.isBlank()) {
      sb.append("\nCOMMENT ").append(quoteString(comment));
    }
    sb.append("\nDO\n").append(stripTrailingSemicolons(body));

    // The time zone wrap is inner and the sql_mode wrap is outer, so the output runs: save and set
    // sql_mode, save and set time zone, the DELIMITER block, restore time zone, restore sql_mode.
    String ddl = wrapWithSessionSettings(
        wrapWithDelimiter(sb.toString()),
        getUnquotedValue(row, "sql_mode"),
        getUnquotedValue(row, "time_zone"));
    return new Mysql8DdDdlExporter.DdlEntry(db, name, "EVENT", ddl);
  }

  /**
   * A usable execute_at gives a one-time AT schedule and takes precedence over any interval.
   * Otherwise both interval_value and interval_field are required, and STARTS and ENDS are
   * optional. Example: 5 and minute give EVERY 5 MINUTE.
   */
  private static String buildScheduleClause(Map<String, String> row) {
    String executeAt = toSqlLiteralOrNull(getUnquotedValue(row, "execute_at"));
    if (executeAt != null) {
      return "AT " + executeAt;
    }

    String intervalValue = getUnquotedValue(row, "interval_value");
    String intervalField = normalizeUpper(getUnquotedValue(row, "interval_field"));
    if (intervalValue == null || intervalValue.isBlank() || intervalField == null || intervalField.isBlank()) {
      return null;
    }

    StringBuilder sb = new StringBuilder();
    // The interval value is inserted trimmed but unquoted, and the field is uppercased.
    sb.append("EVERY ").append(intervalValue.trim()).append(" ").append(intervalField);
    String starts = toSqlLiteralOrNull(getUnquotedValue(row, "starts"));
    if (starts != null) {
      sb.append("\nSTARTS ").append(starts);
    }
    String ends = toSqlLiteralOrNull(getUnquotedValue(row, "ends"));
    if (ends != null) {
      sb.append("\nENDS ").append(ends);
    }
    return sb.toString();
  }

  /**
   * Blank, NULL and zero-date values return null, so the caller omits the clause.
   * FROM_UNIXTIME(...) expressions pass through unquoted, and anything else is single-quoted.
   */
  private static String toSqlLiteralOrNull(String rawValue) {
    if (rawValue == null) {
      return null;
    }
    String trimmed = rawValue.trim();
    if (trimmed.isBlank() || trimmed.equalsIgnoreCase("NULL") || trimmed.startsWith("0000-00-00") || trimmed.startsWith("0000-00-00 00:00:00")) {
      return null;
    }
    if (trimmed.startsWith("FROM_UNIXTIME(")) {
      return trimmed;
    }
    return quoteString(trimmed);
  }

  /**
   * Blank DDL is skipped, and a newline is added when one is missing, so consecutive entries never
   * run together.
   */
  private static void appendDdl(StringBuilder out, List<Mysql8DdDdlExporter.DdlEntry> entries) {
    for (Mysql8DdDdlExporter.DdlEntry entry : entries) {
      if (entry.ddl() == null || entry.ddl().isBlank()) {
        continue;
      }
      out.append(entry.ddl());
      if (!entry.ddl().endsWith("\n")) {
        out.append("\n");
      }
    }
  }

  /**
   * Both sides are trimmed and lowercased before comparing, and a null schema compares as an empty
   * string. The result is a new list sorted case-insensitively by name, with null names sorting as
   * an empty string.
   */
  private static List<Mysql8DdDdlExporter.DdlEntry> entriesForSchema(
      List<Mysql8DdDdlExporter.DdlEntry> entries,
      String schemaName) {
    String normalizedSchema = normalizeSchemaName(schemaName);
    List<Mysql8DdDdlExporter.DdlEntry> out = new ArrayList<>();
    for (Mysql8DdDdlExporter.DdlEntry entry : entries == null ? List.<Mysql8DdDdlExporter.DdlEntry>of() : entries) {
      if (normalizeSchemaName(entry.schema()).equals(normalizedSchema)) {
        out.add(entry);
      }
    }
    out.sort((a, b) -> Objects.toString(a.name(), "").compareToIgnoreCase(Objects.toString(b.name(), "")));
    return out;
  }

  private static Mysql8DdDdlExporter.DdlObjects emptyDdlObjects() {
    return new Mysql8DdDdlExporter.DdlObjects(List.of(), List.of(), List.of(), List.of(), List.of());
  }

  /**
   * Tries the exact name first, then scans the directory for a case-insensitive match and takes
   * the first one in listing order. IOException from the listing propagates to the caller.
   */
  private static Path findFileIgnoreCase(Path dir, String fileName) throws IOException {
    if (dir == null || fileName == null || !Files.isDirectory(dir)) {
      return null;
    }
    Path exact = dir.resolve(fileName);
    if (Files.isRegularFile(exact)) {
      return exact;
    }
    try (Stream<Path> stream = Files.list(dir)) {
      return stream
          .filter(Files::isRegularFile)
          .filter(path -> path.getFileName() != null && path.getFileName().toString().equalsIgnoreCase(fileName))
          .findFirst()
          .orElse(null);
    }
  }

  private static String getUnquotedValue(Map<String, String> row, String key) {
    return unquoteSqlString(getRawValue(row, key));
  }

  /**
   * Tries 0x hex decoding as UTF-8 first, and falls back to ordinary unquoting when the value is
   * not valid hex.
   */
  private static String getDecodedValue(Map<String, String> row, String key) {
    String raw = getRawValue(row, key);
    String decoded = decodeHexString(raw);
    if (decoded != null) {
      return decoded;
    }
    return unquoteSqlString(raw);
  }

  private static String getRawValue(Map<String, String> row, String key) {
    if (row == null || key == null) {
      return null;
    }
    return row.get(key.toLowerCase(Locale.ROOT));
  }

  /**
   * A literal NULL in any case returns null. Text inside single quotes has doubled quotes and
   * backslash escapes decoded, while unquoted text is returned trimmed. Example: 'it''s\n' becomes
   * it's followed by a newline.
   */
  private static String unquoteSqlString(String raw) {
    if (raw == null) {
      return null;
    }
    String trimmed = raw.trim();
    if (trimmed.equalsIgnoreCase("null")) {
      return null;
    }
    if (trimmed.length() >= 2 && trimmed.startsWith("'") && trimmed.endsWith("'")) {
      String content = trimmed.substring(1, trimmed.length() - 1);
      StringBuilder out = new StringBuilder(content.length());
      for (int i = 0; i < content.length(); i++) {
        char ch = content.charAt(i);
        if (ch == '\'' && i + 1 < content.length() && content.charAt(i + 1) == '\'') {
          out.append('\'');
          i++;
          continue;
        }
        // An unknown escape keeps its backslash. A backslash that is the last character fails the
        // bounds check and is copied as is.
        if (ch == '\\' && i + 1 < content.length()) {
          char next = content.charAt(++i);
          switch (next) {
            case '0' -> out.append('\0');
            case 'n' -> out.append('\n');
            case 'r' -> out.append('\r');
            case 't' -> out.append('\t');
            case '\'' -> out.append('\'');
            case '"' -> out.append('"');
            case '\\' -> out.append('\\');
            default -> {
              out.append('\\');
              out.append(next);
            }
          }
          continue;
        }
        out.append(ch);
      }
      return out.toString();
    }
    return trimmed;
  }

  /**
   * Requires a 0x or 0X prefix followed by at least one character. An odd digit count or a non-hex
   * digit returns null so the caller falls back to unquoting. Each digit pair forms one byte, the
   * high digit shifted left four bits, so 0x plus six digits gives three bytes.
   */
  private static String decodeHexString(String raw) {
    if (raw == null) {
      return null;
    }
    String trimmed = raw.trim();
    if (trimmed.length() <= 2 || !(trimmed.startsWith("0x") || trimmed.startsWith("0X"))) {
      return null;
    }
    String hex = trimmed.substring(2);
    if ((hex.length() & 1) != 0) {
      return null;
    }
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      int hi = Character.digit(hex.charAt(i * 2), 16);
      int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
      if (hi < 0 || lo < 0) {
        return null;
      }
      bytes[i] = (byte) ((hi << 4) | lo);
    }
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /**
   * Returns `second` whenever `first` is null or blank, even if `second` is also blank or null.
   */
  private static String firstNonBlank(String first, String second) {
    return first == null || first.isBlank() ? second : first;
  }

  /**
   * Only these two exact prefixes count, so a DEFINER clause or a newline after a keyword makes
   * the text be treated as a bare body.
   */
  private static boolean isRoutineCreate(String ddl) {
    String upper = normalizeUpper(ddl);
    return upper.startsWith("CREATE FUNCTION ") || upper.startsWith("CREATE PROCEDURE ");
  }

  /**
   * Ending the statement with $$ keeps semicolons inside a BEGIN...END body from ending it early;
   * trailing semicolons are stripped first so the text never ends in ;$$.
   */
  private static String wrapWithDelimiter(String objectDdl) {
    return "DELIMITER $$\n" + stripTrailingSemicolons(objectDdl) + "$$\nDELIMITER ;\n";
  }

  /**
   * An empty or all-digit sql_mode leaves the DDL unwrapped. Otherwise the session value is saved
   * in a user variable, replaced, and restored after the object is created.
   */
  private static String wrapWithSqlMode(String objectDdl, String sqlMode) {
    if (sqlMode == null || sqlMode.isBlank() || sqlMode.matches("[0-9]+")) {
      return objectDdl;
    }
    return "SET @SOLSARA_OLD_SQL_MODE=@@SESSION.SQL_MODE;\n"
        + "SET SESSION SQL_MODE=" + quoteString(sqlMode) + ";\n"
        + objectDdl
        + "SET SESSION SQL_MODE=@SOLSARA_OLD_SQL_MODE;\n";
  }

  /**
   * The time zone is saved, set and restored around the DDL only when it is non-blank, and the
   * sql_mode wrap is applied on top of it.
   */
  private static String wrapWithSessionSettings(String objectDdl, String sqlMode, String timeZone) {
    String wrapped = objectDdl;
    if (timeZone != null && !timeZone.isBlank()) {
      wrapped = "SET @SOLSARA_OLD_TIME_ZONE=@@SESSION.TIME_ZONE;\n"
          + "SET SESSION TIME_ZONE=" + quoteString(timeZone) + ";\n"
          + wrapped
          + "SET SESSION TIME_ZONE=@SOLSARA_OLD_TIME_ZONE;\n";
    }
    return wrapWithSqlMode(wrapped, sqlMode);
  }

  private static void appendDefiner(StringBuilder sb, String definer) {
    if (definer == null || definer.isBlank()) {
      return;
    }
    sb.append("DEFINER=").append(quoteDefiner(definer)).append(" ");
  }

  /**
   * Values that already contain a backtick or a quote, and CURRENT_USER, pass through unchanged.
   * Otherwise the text is split at the first '@', so root@localhost becomes `root`@`localhost`.
   * With no '@', or with '@' at index 0, the whole value becomes the user and the host is `%`.
   */
  private static String quoteDefiner(String definer) {
    String value = definer.trim();
    if (value.contains("`") || value.contains("'") || value.equalsIgnoreCase("CURRENT_USER")) {
      return value;
    }
    int at = value.indexOf('@');
    if (at > 0) {
      String user = value.substring(0, at);
      String host = value.substring(at + 1);
      return "`" + escapeBackticks(user) + "`@`" + escapeBackticks(host) + "`";
    }
    return "`" + escapeBackticks(value) + "`@`%`";
  }

  private static String quotedQualifiedName(String db, String name) {
    return "`" + escapeBackticks(db) + "`.`" + escapeBackticks(name) + "`";
  }

  private static String stripParentheses(String value) {
    String v = Objects.toString(value, "").trim();
    // Only one outer pair is removed, so (a INT) becomes a INT; text without both outer
    // parentheses is returned trimmed.
    if (v.startsWith("(") && v.endsWith(")") && v.length() >= 2) {
      return v.substring(1, v.length() - 1).trim();
    }
    return v;
  }

  /**
   * Whitespace and semicolons are stripped repeatedly, so "SELECT 1; ;\n" becomes SELECT 1; null
   * becomes an empty string.
   */
  private static String stripTrailingSemicolons(String value) {
    if (value == null) {
      return "";
    }
    String out = value.stripTrailing();
    while (out.endsWith(";")) {
      out = out.substring(0, out.length() - 1).stripTrailing();
    }
    return out;
  }

  private static String normalizeSqlDataAccess(String value) {
    if (value == null) {
      return null;
    }
    return value.trim().replace('_', ' ').toUpperCase(Locale.ROOT);
  }

  private static String normalizeUpper(String value) {
    return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
  }

  private static String normalizeSchemaName(String schemaName) {
    return Objects.toString(schemaName, "").trim().toLowerCase(Locale.ROOT);
  }

  /**
   * Single quotes are doubled, and null becomes ''.
   */
  private static String quoteString(String value) {
    return "'" + (value == null ? "" : value.replace("'", "''")) + "'";
  }

  /**
   * Backticks are doubled for use inside backtick-quoted names, and null becomes an empty string.
   */
  private static String escapeBackticks(String value) {
    return value == null ? "" : value.replace("`", "``");
  }
}
