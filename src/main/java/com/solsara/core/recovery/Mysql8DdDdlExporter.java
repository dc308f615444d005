package com.solsara.core.recovery;

import com.solsara.core.page.PageSource;
import com.solsara.core.sdi.Sdi;
import com.solsara.core.sql.DdlBuilder;
import com.solsara.core.table.TableFromSdi;
import com.solsara.core.util.SqlEscaper;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class Mysql8DdDdlExporter {

    private Mysql8DdDdlExporter() {}

    public record DdlEntry(String schema, String name, String objectType, String ddl) {}

    public record DdlObjects(List<DdlEntry> views,
                             List<DdlEntry> triggers,
                             List<DdlEntry> functions,
                             List<DdlEntry> procedures,
                             List<DdlEntry> events) {

        public DdlObjects(List<DdlEntry> views,
                          List<DdlEntry> triggers,
                          List<DdlEntry> functions,
                          List<DdlEntry> procedures) {
            this(views, triggers, functions, procedures, List.of());
        }

        public DdlObjects {
            views = List.copyOf(views == null ? List.of() : views);
            triggers = List.copyOf(triggers == null ? List.of() : triggers);
            functions = List.copyOf(functions == null ? List.of() : functions);
            procedures = List.copyOf(procedures == null ? List.of() : procedures);
            events = List.copyOf(events == null ? List.of() : events);
        }

        public boolean isEmpty() {
            return views.isEmpty()
                    && triggers.isEmpty()
                    && functions.isEmpty()
                    && procedures.isEmpty()
                    && events.isEmpty();
        }
    }

    public static DdlObjects export(PageSource src, Sdi mysqlIbdSdi, String deleteMode) {
        boolean includeDeleted = deleteMode != null && !deleteMode.isBlank();
        boolean deletedOnly = "only".equalsIgnoreCase(Objects.toString(deleteMode, ""));
        List<DropRecovery.Row> schemaRows = loadSystemRows(src, mysqlIbdSdi, "schemata", includeDeleted, deletedOnly, true);
        List<DropRecovery.Row> tableRows = loadSystemRows(src, mysqlIbdSdi, "tables", includeDeleted, deletedOnly, true);
        List<DropRecovery.Row> routineRows = loadSystemRows(src, mysqlIbdSdi, "routines", includeDeleted, deletedOnly, false);
        List<DropRecovery.Row> triggerRows = loadSystemRows(src, mysqlIbdSdi, "triggers", includeDeleted, deletedOnly, false);
        List<DropRecovery.Row> eventRows = loadSystemRows(src, mysqlIbdSdi, "events", includeDeleted, deletedOnly, false);
        return buildFromRows(schemaRows, tableRows, routineRows, triggerRows, eventRows);
    }

    public static String exportAsSql(PageSource src, Sdi mysqlIbdSdi, String deleteMode) {
        return toSql(export(src, mysqlIbdSdi, deleteMode));
    }

    public static DdlObjects buildFromRows(List<DropRecovery.Row> schemaRows,
                                           List<DropRecovery.Row> tableRows,
                                           List<DropRecovery.Row> routineRows,
                                           List<DropRecovery.Row> triggerRows) {
        return buildFromRows(schemaRows, tableRows, routineRows, triggerRows, List.of());
    }

    public static DdlObjects buildFromRows(List<DropRecovery.Row> schemaRows,
                                           List<DropRecovery.Row> tableRows,
                                           List<DropRecovery.Row> routineRows,
                                           List<DropRecovery.Row> triggerRows,
                                           List<DropRecovery.Row> eventRows) {
        Map<Long, String> schemaNames = new HashMap<>();
        for (DropRecovery.Row row : sortRowsByIdDesc(schemaRows)) {
            Long schemaId = row.getLong("id");
            String schemaName = readUnquoted(row, "name");
            if (schemaId != null && schemaName != null && !schemaName.isBlank()) {
                schemaNames.putIfAbsent(schemaId, schemaName);
            }
        }

        Map<Long, TableInfo> recoveredTables = new HashMap<>();
        List<DdlEntry> views = new ArrayList<>();
        for (DropRecovery.Row row : sortRowsByIdDesc(tableRows)) {
            Long tableId = row.getLong("id");
            Long schemaId = row.getLong("schema_id");
            String tableName = readUnquoted(row, "name");
            String tableType = readUnquoted(row, "type");
            if (tableId != null && tableName != null && !tableName.isBlank()) {
                recoveredTables.putIfAbsent(tableId, new TableInfo(
                        tableId, schemaId, schemaNameOf(schemaNames, schemaId), tableName));
            }
            if (!isViewType(tableType)) {
                continue;
            }
            String viewDefinition = readUnquoted(row, "view_definition_utf8");
            if (viewDefinition == null || viewDefinition.isBlank()
                    || tableName == null || tableName.isBlank()) {
                continue;
            }
            String schemaName = schemaNameOf(schemaNames, schemaId);
            StringBuilder ddl = new StringBuilder();
            ddl.append("CREATE ");
            String algorithm = normalizeKeyword(readUnquoted(row, "view_algorithm"));
            if (algorithm != null) {
                ddl.append("ALGORITHM=").append(algorithm).append(" ");
            }
            appendDefiner(ddl, readUnquoted(row, "view_definer"));
            String securityType = normalizeKeyword(readUnquoted(row, "view_security_type"));
            if (securityType != null) {
                ddl.append("SQL SECURITY ").append(securityType).append(" ");
            }
            ddl.append("VIEW ").append(qualifiedName(schemaName, tableName))
                    .append(buildColumnList(readUnquoted(row, "view_column_names")))
                    .append(" AS ")
                    .append(stripTrailingSemicolons(viewDefinition));
            String checkOption = normalizeKeyword(readUnquoted(row, "view_check_option"));
            if (checkOption != null && !"NONE".equals(checkOption)) {
                ddl.append(" WITH ").append(checkOption).append(" CHECK OPTION");
            }
            ddl.append(";");
            views.add(new DdlEntry(schemaName, tableName, "VIEW", ddl.toString()));
        }

        List<TriggerInfo> recoveredTriggers = new ArrayList<>();
        for (DropRecovery.Row row : sortRowsByIdDesc(triggerRows)) {
            String triggerName = readUnquoted(row, "name");
            if (triggerName == null || triggerName.isBlank()) {
                continue;
            }
            String schemaName = schemaNameOf(schemaNames, row.getLong("schema_id"));
            Long schemaId = row.getLong("schema_id");
            String actionTiming = readUnquoted(row, "action_timing");
            String eventType = readUnquoted(row, "event_type");
            String statement = readUnquoted(row, "action_statement_utf8");
            if (actionTiming == null || eventType == null || statement == null || statement.isBlank()) {
                continue;
            }
            Long tableId = row.getLong("table_id");
            TableInfo recoveredTable = recoveredTables.get(tableId);
            String tableSchema = recoveredTable != null
                    ? recoveredTable.schemaName : schemaNameOf(schemaNames, schemaId);
            String tableName = recoveredTable != null ? recoveredTable.name : Objects.toString(tableId, "");
            if (tableName.isBlank()) {
                continue;
            }
            recoveredTriggers.add(new TriggerInfo(
                    row.getLong("id"),
                    schemaName,
                    triggerName,
                    tableId,
                    tableSchema,
                    tableName,
                    actionTiming,
                    eventType,
                    statement,
                    readUnquoted(row, "definer"),
                    readUnquoted(row, "sql_mode"),
                    row.getLong("action_order")));
        }
        chainTriggers(recoveredTriggers);

        List<DdlEntry> matchedTriggers = new ArrayList<>();
        for (TriggerInfo info : sortTriggers(recoveredTriggers)) {
            StringBuilder ddl = new StringBuilder();
            ddl.append("CREATE ");
            appendDefiner(ddl, info.definer);
            ddl.append("TRIGGER ").append(qualifiedName(info.schemaName, info.name))
                    .append(" ").append(info.actionTiming)
                    .append(" ").append(info.eventType)
                    .append(" ON ").append(qualifiedName(info.tableSchema, info.tableName))
                    .append(" FOR EACH ROW");
            if (info.followsName != null && !info.followsName.isBlank()) {
                ddl.append(" FOLLOWS `").append(escapeIdentifier(info.followsName)).append("`");
            }
            ddl.append("\n").append(stripTrailingSemicolons(info.statement));
            matchedTriggers.add(new DdlEntry(
                    info.schemaName,
                    info.name,
                    "TRIGGER",
                    wrapSqlMode(wrapInDelimiter(ddl.toString()), info.sqlMode)));
        }

        List<DdlEntry> functions = new ArrayList<>();
        List<DdlEntry> procedures = new ArrayList<>();
        for (DropRecovery.Row row : sortRowsByIdDesc(routineRows)) {
            String routineType = normalizeToken(readUnquoted(row, "type"));
            if ("FUNCTION".equals(routineType)) {
                DdlEntry entry = buildRoutineDdl(row, schemaNames, true);
                if (entry != null) {
                    functions.add(entry);
                }
                continue;
            }
            if ("PROCEDURE".equals(routineType)) {
                DdlEntry entry = buildRoutineDdl(row, schemaNames, false);
                if (entry != null) {
                    procedures.add(entry);
                }
            }
        }

        List<DdlEntry> events = new ArrayList<>();
        for (DropRecovery.Row row : sortRowsByIdDesc(eventRows)) {
            DdlEntry entry = buildEventDdl(row, schemaNames);
            if (entry != null) {
                events.add(entry);
            }
        }

        return new DdlObjects(views, matchedTriggers, functions, procedures, events);
    }

    // Links triggers on the same table, timing and event into FOLLOWS chains ordered by action order.
    private static void chainTriggers(List<TriggerInfo> recoveredTriggers) {
        Map<String, List<TriggerInfo>> chains = new HashMap<>();
        for (TriggerInfo info : recoveredTriggers) {
            if (info.actionOrder == null || info.actionOrder <= 0) {
                continue;
            }
            chains.computeIfAbsent(info.groupKey(), ignored -> new ArrayList<>()).add(info);
        }
        for (List<TriggerInfo> chain : chains.values()) {
            chain.sort(Comparator
                    .comparing((TriggerInfo info) -> info.actionOrder)
                    .thenComparing(info -> info.id != null ? info.id : Long.MAX_VALUE));
            for (int i = 1; i < chain.size(); i++) {
                chain.get(i).followsName = chain.get(i - 1).name;
            }
        }
    }

    private static List<TriggerInfo> sortTriggers(List<TriggerInfo> triggers) {
        List<TriggerInfo> sorted = new ArrayList<>(triggers == null ? List.of() : triggers);
        sorted.sort(Comparator
                .comparing((TriggerInfo info) -> normalizeSchema(info.schemaName))
                .thenComparing(info -> Objects.toString(info.tableSchema, ""))
                .thenComparing(info -> Objects.toString(info.tableName, ""))
                .thenComparing(info -> Objects.toString(info.actionTiming, ""))
                .thenComparing(info -> Objects.toString(info.eventType, ""))
                .thenComparing(info -> info.actionOrder != null ? info.actionOrder : Long.MAX_VALUE)
                .thenComparing(info -> info.id != null ? info.id : Long.MAX_VALUE));
        return sorted;
    }

    public static String toSql(DdlObjects objects) {
        StringBuilder sb = new StringBuilder();
        appendSection(sb, "-- Functions DDL:", objects.functions());
        appendSection(sb, "-- Procedures DDL:", objects.procedures());
        appendSection(sb, "-- Views DDL:", objects.views());
        appendSection(sb, "-- Triggers DDL:", objects.triggers());
        appendSection(sb, "-- Events DDL:", objects.events());
        return sb.toString();
    }

    public static String toImportableSql(DdlObjects objects) {
        StringBuilder sb = new StringBuilder();
        sb.append(DdlBuilder.buildImportPreamble((String) null));
        List<String> schemas = collectSchemaNames(objects);
        for (String schema : schemas) {
            if (!schema.isBlank()) {
                sb.append("CREATE DATABASE IF NOT EXISTS `").append(escapeIdentifier(schema)).append("`;\n");
            }
        }
        if (!schemas.isEmpty()) {
            sb.append("\n");
        }
        if (objects.isEmpty()) {
            sb.append("-- No recoverable MySQL 8 DD extra DDL found.\n\n");
        } else {
            for (String schema : schemas) {
                appendSchemaSection(sb, schema, objects);
            }
        }
        sb.append(DdlBuilder.buildImportFooter());
        return sb.toString();
    }

    public static String toSqlForSchema(DdlObjects objects, String schema) {
        String normalizedSchema = normalizeSchema(schema);
        StringBuilder sb = new StringBuilder();
        appendSection(sb, "-- Functions DDL:", filterBySchema(objects.functions(), normalizedSchema));
        appendSection(sb, "-- Procedures DDL:", filterBySchema(objects.procedures(), normalizedSchema));
        appendSection(sb, "-- Views DDL:", filterBySchema(objects.views(), normalizedSchema));
        appendSection(sb, "-- Triggers DDL:", filterBySchema(objects.triggers(), normalizedSchema));
        appendSection(sb, "-- Events DDL:", filterBySchema(objects.events(), normalizedSchema));
        return sb.toString();
    }

    public static boolean hasEntriesForSchema(DdlObjects objects, String schema) {
        if (objects == null || objects.isEmpty()) {
            return false;
        }
        String normalizedSchema = normalizeSchema(schema);
        return containsSchema(objects.functions(), normalizedSchema)
                || containsSchema(objects.procedures(), normalizedSchema)
                || containsSchema(objects.views(), normalizedSchema)
                || containsSchema(objects.triggers(), normalizedSchema)
                || containsSchema(objects.events(), normalizedSchema);
    }

    private static List<DropRecovery.Row> loadSystemRows(PageSource src, Sdi mysqlIbdSdi,
                                                         String sysTable, boolean includeDeleted,
                                                         boolean deletedOnly, boolean required) {
        Sdi filtered = mysqlIbdSdi.filterBySchemaAndTable("mysql", sysTable);
        if (filtered.tables().isEmpty()) {
            if (required) {
                throw new IllegalArgumentException("mysql.ibd SDI does not contain mysql/" + sysTable);
            }
            return List.of();
        }
        List<DropRecovery.Row> rows = DropRecovery.scanTableRows(src, TableFromSdi.fromSdi(filtered), includeDeleted);
        if (!deletedOnly) {
            return rows;
        }
        List<DropRecovery.Row> filteredRows = new ArrayList<>();
        for (DropRecovery.Row row : rows) {
            if (row.deleted) {
                filteredRows.add(row);
            }
        }
        return filteredRows;
    }

    private static DdlEntry buildRoutineDdl(DropRecovery.Row row, Map<Long, String> schemaNames,
                                            boolean function) {
        String routineName = readUnquoted(row, "name");
        if (routineName == null || routineName.isBlank()) {
            return null;
        }
        String definition = firstNonBlank(readValue(row, "definition"), readUnquoted(row, "definition_utf8"));
        if (definition == null || definition.isBlank()) {
            return null;
        }
        String schemaName = schemaNameOf(schemaNames, row.getLong("schema_id"));
        StringBuilder ddl = new StringBuilder();
        ddl.append("CREATE ");
        appendDefiner(ddl, readUnquoted(row, "definer"));
        ddl.append(function ? "FUNCTION " : "PROCEDURE ");
        ddl.append(qualifiedName(schemaName, routineName))
                .append(buildParameters(row));
        if (function) {
            String returnType = readUnquoted(row, "result_data_type_utf8");
            if (returnType == null || returnType.isBlank()) {
                return null;
            }
            ddl.append("\nRETURNS ").append(returnType);
        }
        Boolean deterministic = readBoolean(row, "is_deterministic");
        if (deterministic != null) {
            ddl.append(deterministic ? "\nDETERMINISTIC" : "\nNOT DETERMINISTIC");
        }
        String dataAccess = normalizeKeyword(readUnquoted(row, "sql_data_access"));
        if (dataAccess != null) {
            ddl.append("\n").append(dataAccess);
        }
        String securityType = normalizeKeyword(readUnquoted(row, "security_type"));
        if (securityType != null) {
            ddl.append("\nSQL SECURITY ").append(securityType);
        }
        String comment = readUnquoted(row, "comment");
        if (comment != null && !comment.isBlank()) {
            ddl.append("\nCOMMENT '").append(SqlEscaper.escapeSqlString(comment)).append("'");
        }
        ddl.append("\n").append(stripTrailingSemicolons(definition));
        return new DdlEntry(
                schemaName,
                routineName,
                function ? "FUNCTION" : "PROCEDURE",
                wrapSqlMode(wrapInDelimiter(ddl.toString()), readUnquoted(row, "sql_mode")));
    }

    private static DdlEntry buildEventDdl(DropRecovery.Row row, Map<Long, String> schemaNames) {
        String eventName = readUnquoted(row, "name");
        if (eventName == null || eventName.isBlank()) {
            return null;
        }
        String definition = firstNonBlank(readUnquoted(row, "definition_utf8"), readValue(row, "definition"));
        if (definition == null || definition.isBlank()) {
            return null;
        }
        EventSchedule schedule = buildSchedule(row);
        if (schedule == null) {
            return null;
        }
        String schemaName = schemaNameOf(schemaNames, row.getLong("schema_id"));
        StringBuilder ddl = new StringBuilder();
        ddl.append("CREATE ");
        appendDefiner(ddl, readUnquoted(row, "definer"));
        ddl.append("EVENT ").append(qualifiedName(schemaName, eventName));
        ddl.append("\nON SCHEDULE ").append(schedule.schedule());

        String completion = normalizeKeyword(readUnquoted(row, "on_completion"));
        if ("PRESERVE".equals(completion)) {
            ddl.append("\nON COMPLETION PRESERVE");
        } else if ("DROP".equals(completion)) {
            ddl.append("\nON COMPLETION NOT PRESERVE");
        }

        String status = normalizeKeyword(readUnquoted(row, "status"));
        if ("ENABLED".equals(status)) {
            ddl.append("\nENABLE");
        } else if ("DISABLED".equals(status)) {
            ddl.append("\nDISABLE");
        } else if ("SLAVESIDE_DISABLED".equals(status)) {
            ddl.append("\nDISABLE ON SLAVE");
        }

        String comment = readUnquoted(row, "comment");
        if (comment != null && !comment.isBlank()) {
            ddl.append("\nCOMMENT '").append(SqlEscaper.escapeSqlString(comment)).append("'");
        }
        ddl.append("\nDO\n").append(stripTrailingSemicolons(definition));
        String body = wrapSqlMode(wrapTimeZone(wrapInDelimiter(ddl.toString()),
                schedule.timeZone()), readUnquoted(row, "sql_mode"));
        return new DdlEntry(schemaName, eventName, "EVENT", body);
    }

    private static EventSchedule buildSchedule(DropRecovery.Row row) {
        String storedTimeZone = timeZoneOrDefault(readUnquoted(row, "time_zone"));
        ZoneId sourceZone = parseZoneId(storedTimeZone);
        String timeZone = displayZone(storedTimeZone, sourceZone);
        String executeAt = readUnquoted(row, "execute_at");
        if (executeAt != null && !executeAt.isBlank()) {
            return new EventSchedule("AT " + formatDateTimeLiteral(executeAt, sourceZone), timeZone);
        }

        String intervalValue = readUnquoted(row, "interval_value");
        String intervalField = normalizeKeyword(readUnquoted(row, "interval_field"));
        if (intervalValue == null || intervalValue.isBlank() || intervalField == null) {
            return null;
        }
        StringBuilder schedule = new StringBuilder();
        schedule.append("EVERY ").append(intervalValue.trim()).append(" ").append(intervalField);
        String starts = readUnquoted(row, "starts");
        if (starts != null && !starts.isBlank()) {
            schedule.append("\nSTARTS ").append(formatDateTimeLiteral(starts, sourceZone));
        }
        String ends = readUnquoted(row, "ends");
        if (ends != null && !ends.isBlank()) {
            schedule.append("\nENDS ").append(formatDateTimeLiteral(ends, sourceZone));
        }
        return new EventSchedule(schedule.toString(), timeZone);
    }

    private static String buildParameters(DropRecovery.Row row) {
        String params = readValue(row, "parameter_str");
        if (params == null || params.isBlank()) {
            return "()";
        }
        String trimmed = params.trim();
        if (trimmed.startsWith("(") && trimmed.endsWith(")")) {
            return trimmed;
        }
        return "(\n" + trimmed + "\n)";
    }

    private static void appendSection(StringBuilder sb, String header, List<DdlEntry> entries) {
        sb.append(header).append("\n\n");
        for (DdlEntry entry : entries) {
            sb.append(entry.ddl()).append("\n\n");
        }
    }

    private static List<String> collectSchemaNames(DdlObjects objects) {
        LinkedHashSet<String> schemas = new LinkedHashSet<>();
        addSchemaNames(schemas, objects.functions());
        addSchemaNames(schemas, objects.procedures());
        addSchemaNames(schemas, objects.views());
        addSchemaNames(schemas, objects.triggers());
        addSchemaNames(schemas, objects.events());
        return List.copyOf(schemas);
    }

    private static void addSchemaNames(LinkedHashSet<String> schemas, List<DdlEntry> entries) {
        for (DdlEntry entry : entries) {
            schemas.add(normalizeSchema(entry.schema()));
        }
    }

    private static void appendSchemaSection(StringBuilder sb, String schema, DdlObjects objects) {
        if (schema.isBlank()) {
            sb.append("-- Schema-less extra DDL\n\n");
        } else {
            sb.append("-- Schema `").append(schema.replace("`", "``")).append("` extra DDL\n");
            sb.append("USE `").append(escapeIdentifier(schema)).append("`;\n\n");
        }
        appendSection(sb, "-- Functions DDL:", filterBySchema(objects.functions(), schema));
        appendSection(sb, "-- Procedures DDL:", filterBySchema(objects.procedures(), schema));
        appendSection(sb, "-- Views DDL:", filterBySchema(objects.views(), schema));
        appendSection(sb, "-- Triggers DDL:", filterBySchema(objects.triggers(), schema));
        appendSection(sb, "-- Events DDL:", filterBySchema(objects.events(), schema));
    }

    private static List<DdlEntry> filterBySchema(List<DdlEntry> entries, String schema) {
        List<DdlEntry> matches = new ArrayList<>();
        for (DdlEntry entry : entries) {
            if (normalizeSchema(entry.schema()).equals(schema)) {
                matches.add(entry);
            }
        }
        return matches;
    }

    private static boolean containsSchema(List<DdlEntry> entries, String schema) {
        for (DdlEntry entry : entries) {
            if (normalizeSchema(entry.schema()).equals(schema)) {
                return true;
            }
        }
        return false;
    }

    static String normalizeSchema(String schema) {
        String normalized = Objects.toString(schema, "");
        return normalized.isBlank() ? "" : normalized;
    }

    public static String wrapInDelimiter(String body) {
        String normalized = stripTrailingSemicolons(body);
        String delimiter = pickDelimiter(normalized);
        return "DELIMITER " + delimiter + "\n"
                + normalized + "\n"
                + delimiter + "\n"
                + "DELIMITER ;";
    }

    public static String wrapSqlMode(String body, String sqlMode) {
        String mode = trimToNull(sqlMode);
        if (mode == null) {
            return body;
        }
        return "SET @SOLSARA_OLD_OBJECT_SQL_MODE=@@SESSION.SQL_MODE;\n"
                + "SET SESSION SQL_MODE='" + SqlEscaper.escapeSqlString(mode) + "';\n"
                + body + "\n"
                + "SET SESSION SQL_MODE=@SOLSARA_OLD_OBJECT_SQL_MODE;";
    }

    private static String wrapTimeZone(String body, String timeZone) {
        String zone = timeZoneOrDefault(timeZone);
        if (zone == null) {
            return body;
        }
        return "SET @SOLSARA_OLD_EVENT_TIME_ZONE=@@SESSION.TIME_ZONE;\n"
                + "SET SESSION TIME_ZONE='" + SqlEscaper.escapeSqlString(zone) + "';\n"
                + body + "\n"
                + "SET SESSION TIME_ZONE=@SOLSARA_OLD_EVENT_TIME_ZONE;";
    }

    private static String trimToNull(String value) {
        String normalized = Objects.toString(value, "").trim();
        return normalized.isBlank() || "NULL".equalsIgnoreCase(normalized) ? null : normalized;
    }

    private static String timeZoneOrDefault(String value) {
        String normalized = trimToNull(value);
        return normalized != null ? normalized : "+00:00";
    }

    private static final java.time.format.DateTimeFormatter TIMESTAMP_FORMATTER =
            new java.time.format.DateTimeFormatterBuilder()
                    .appendPattern("yyyy-MM-dd HH:mm:ss")
                    .optionalStart()
                    .appendFraction(java.time.temporal.ChronoField.NANO_OF_SECOND, 1, 9, true)
                    .optionalEnd()
                    .toFormatter(Locale.ROOT);

    private static final java.time.format.DateTimeFormatter PLAIN_TIMESTAMP_FORMATTER =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);

    private static ZoneId parseZoneId(String value) {
        String timeZone = timeZoneOrDefault(value);
        if ("SYSTEM".equalsIgnoreCase(timeZone)) {
            return null;
        }
        try {
            if (timeZone.matches("[+-]\\d{2}:\\d{2}")) {
                return ZoneOffset.of(timeZone);
            }
            return ZoneId.of(timeZone);
        } catch (java.time.DateTimeException e) {
            return null;
        }
    }

    private static String displayZone(String value, ZoneId zone) {
        if (zone == null) {
            return "+00:00";
        }
        String timeZone = timeZoneOrDefault(value);
        if ("UTC".equalsIgnoreCase(timeZone)
                || "Etc/UTC".equalsIgnoreCase(timeZone)
                || "Etc/GMT".equalsIgnoreCase(timeZone)) {
            return "+00:00";
        }
        return timeZone;
    }

    private static String formatDateTimeLiteral(String stored, ZoneId sourceZone) {
        String value = Objects.toString(stored, "").trim();
        if (value.isBlank()) {
            return "NULL";
        }
        if (sourceZone != null) {
            try {
                LocalDateTime dateTime = LocalDateTime.parse(value, TIMESTAMP_FORMATTER);
                LocalDateTime converted = dateTime.atZone(ZoneOffset.UTC)
                        .withZoneSameInstant(sourceZone)
                        .toLocalDateTime();
                if (converted.getNano() == 0) {
                    value = converted.format(PLAIN_TIMESTAMP_FORMATTER);
                } else {
                    value = converted.format(TIMESTAMP_FORMATTER);
                }
            } catch (java.time.DateTimeException ignored) {
                // Keep the raw value when it does not parse as a datetime.
            }
        }
        return "'" + SqlEscaper.escapeSqlString(value) + "'";
    }

    private static String pickDelimiter(String body) {
        String text = Objects.toString(body, "");
        for (String candidate : List.of("$$", "//", ";;", "@@")) {
            if (!text.contains(candidate)) {
                return candidate;
            }
        }
        return "$SOLSARA$";
    }

    private static void appendDefiner(StringBuilder sb, String definer) {
        String formatted = formatDefiner(definer);
        if (formatted != null) {
            sb.append("DEFINER=").append(formatted).append(" ");
        }
    }

    private static String formatDefiner(String definer) {
        String raw = Objects.toString(definer, "").trim();
        if (raw.isBlank()) {
            return null;
        }
        if (raw.contains("`") || raw.contains("'")) {
            return raw;
        }
        int at = raw.lastIndexOf('@');
        if (at <= 0 || at == raw.length() - 1) {
            return null;
        }
        String user = raw.substring(0, at);
        String host = raw.substring(at + 1);
        if (user.isBlank() || host.isBlank()) {
            return null;
        }
        return "`" + escapeIdentifier(user) + "`@`" + escapeIdentifier(host) + "`";
    }

    private static String normalizeKeyword(String value) {
        String token = normalizeToken(value);
        if (token.isBlank() || "DEFAULT".equals(token) || "NULL".equals(token)) {
            return null;
        }
        return token;
    }

    private static Boolean readBoolean(DropRecovery.Row row, String column) {
        String value = readUnquoted(row, column);
        if (value == null || value.isBlank()) {
            return null;
        }
        value = value.trim();
        if ("1".equals(value) || "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)) {
            return Boolean.TRUE;
        }
        if ("0".equals(value) || "false".equalsIgnoreCase(value) || "no".equalsIgnoreCase(value)) {
            return Boolean.FALSE;
        }
        return null;
    }

    private static List<DropRecovery.Row> sortRowsByIdDesc(List<DropRecovery.Row> rows) {
        List<DropRecovery.Row> sorted = new ArrayList<>(rows == null ? List.of() : rows);
        sorted.sort(Comparator.comparing((DropRecovery.Row row) -> {
            Long id = row.getLong("id");
            return id != null ? id : Long.MIN_VALUE;
        }).reversed());
        return sorted;
    }

    private static String schemaNameOf(Map<Long, String> schemaNames, Long schemaId) {
        if (schemaId == null) {
            return "";
        }
        return schemaNames.getOrDefault(schemaId, Long.toString(schemaId));
    }

    private static boolean isViewType(String tableType) {
        if (tableType == null) {
            return false;
        }
        String normalized = normalizeToken(tableType);
        return "VIEW".equals(normalized) || "SYSTEM VIEW".equals(normalized);
    }

    private static String buildColumnList(String columnNames) {
        List<String> columns = parseOrderedValues(columnNames);
        if (columns.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(" (");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("`").append(escapeIdentifier(columns.get(i))).append("`");
        }
        sb.append(")");
        return sb.toString();
    }

    // Parses backslash-escaped "index=value;" pairs and returns the values ordered by index.
    private static List<String> parseOrderedValues(String serialized) {
        String source = Objects.toString(serialized, "");
        if (source.isBlank()) {
            return List.of();
        }
        Map<Integer, String> ordered = new HashMap<>();
        StringBuilder indexBuffer = new StringBuilder();
        StringBuilder valueBuffer = new StringBuilder();
        boolean readingValue = false;
        boolean escaping = false;
        for (int i = 0; i < source.length(); i++) {
            char ch = source.charAt(i);
            StringBuilder target = readingValue ? valueBuffer : indexBuffer;
            if (escaping) {
                target.append(ch);
                escaping = false;
                continue;
            }
            if (ch == '\\') {
                escaping = true;
                continue;
            }
            if (!readingValue && ch == '=') {
                readingValue = true;
                continue;
            }
            if (readingValue && ch == ';') {
                putIndexedValue(ordered, indexBuffer, valueBuffer);
                indexBuffer.setLength(0);
                valueBuffer.setLength(0);
                readingValue = false;
                continue;
            }
            target.append(ch);
        }
        if (escaping) {
            (readingValue ? valueBuffer : indexBuffer).append('\\');
        }
        if (readingValue) {
            putIndexedValue(ordered, indexBuffer, valueBuffer);
        }

        List<Integer> positions = new ArrayList<>(ordered.keySet());
        positions.sort(Integer::compareTo);
        List<String> result = new ArrayList<>();
        for (Integer position : positions) {
            result.add(ordered.get(position));
        }
        return result;
    }

    private static void putIndexedValue(Map<Integer, String> ordered,
                                        StringBuilder indexBuffer,
                                        StringBuilder valueBuffer) {
        String index = indexBuffer.toString().trim();
        String value = valueBuffer.toString();
        if (index.isBlank() || value.isBlank()) {
            return;
        }
        try {
            int position = Integer.parseInt(index);
            if (position > 0) {
                ordered.put(position, value);
            }
        } catch (NumberFormatException ignored) {
        }
    }

    private static String qualifiedName(String schema, String name) {
        String key = Objects.toString(name, "");
        String schemaName = Objects.toString(schema, "");
        if (schemaName.isBlank()) {
            return "`" + escapeIdentifier(key) + "`";
        }
        return "`" + escapeIdentifier(schemaName) + "`.`" + escapeIdentifier(key) + "`";
    }

    private static String escapeIdentifier(String value) {
        return Objects.toString(value, "").replace("`", "``");
    }

    private static String stripTrailingSemicolons(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.stripTrailing();
        while (normalized.endsWith(";")) {
            normalized = normalized.substring(0, normalized.length() - 1).stripTrailing();
        }
        return normalized;
    }

    private static String firstNonBlank(String first, String second) {
        if (first != null && !first.isBlank()) {
            return first;
        }
        return second;
    }

    private static String normalizeToken(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    private static String readValue(DropRecovery.Row row, String column) {
        String raw = row.getRaw(column);
        String decodedHex = decodeHexLiteral(raw);
        if (decodedHex != null) {
            return decodedHex;
        }
        return unquoteSqlLiteral(raw);
    }

    private static String readUnquoted(DropRecovery.Row row, String column) {
        return unquoteSqlLiteral(row.getRaw(column));
    }

    private static String unquoteSqlLiteral(String raw) {
        if (raw == null) {
            return null;
        }
        String value = raw.trim();
        if (value.equalsIgnoreCase("null")) {
            return null;
        }
        if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
            String inner = value.substring(1, value.length() - 1);
            StringBuilder sb = new StringBuilder(inner.length());
            for (int i = 0; i < inner.length(); i++) {
                char ch = inner.charAt(i);
                if (ch == '\'' && i + 1 < inner.length() && inner.charAt(i + 1) == '\'') {
                    sb.append('\'');
                    i++;
                    continue;
                }
                if (ch == '\\' && i + 1 < inner.length()) {
                    char next = inner.charAt(++i);
                    switch (next) {
                        case '0' -> sb.append('\0');
                        case '\'' -> sb.append('\'');
                        case '"' -> sb.append('"');
                        case 'n' -> sb.append('\n');
                        case 'r' -> sb.append('\r');
                        case 't' -> sb.append('\t');
                        case '\\' -> sb.append('\\');
                        default -> {
                            sb.append('\\');
                            sb.append(next);
                        }
                    }
                    continue;
                }
                sb.append(ch);
            }
            return sb.toString();
        }
        return value;
    }

    private static String decodeHexLiteral(String raw) {
        if (raw == null) {
            return null;
        }
        String value = raw.trim();
        if (value.length() <= 2 || !(value.startsWith("0x") || value.startsWith("0X"))) {
            return null;
        }
        String hex = value.substring(2);
        if ((hex.length() & 1) != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    record TableInfo(long id, Long schemaId, String schemaName, String name) {}

    record EventSchedule(String schedule, String timeZone) {}

    static final class TriggerInfo {
        final Long id;
        final String schemaName;
        final String name;
        final Long tableId;
        final String tableSchema;
        final String tableName;
        final String actionTiming;
        final String eventType;
        final String statement;
        final String definer;
        final String sqlMode;
        final Long actionOrder;
        String followsName;

        TriggerInfo(Long id,
                    String schemaName,
                    String name,
                    Long tableId,
                    String tableSchema,
                    String tableName,
                    String actionTiming,
                    String eventType,
                    String statement,
                    String definer,
                    String sqlMode,
                    Long actionOrder) {
            this.id = id;
            this.schemaName = schemaName;
            this.name = name;
            this.tableId = tableId;
            this.tableSchema = tableSchema;
            this.tableName = tableName;
            this.actionTiming = actionTiming;
            this.eventType = eventType;
            this.statement = statement;
            this.definer = definer;
            this.sqlMode = sqlMode;
            this.actionOrder = actionOrder;
        }

        String groupKey() {
            return normalizeSchema(schemaName)
                    + "\u0000" + Objects.toString(tableId, "")
                    + "\u0000" + Objects.toString(tableSchema, "")
                    + "\u0000" + Objects.toString(tableName, "")
                    + "\u0000" + Objects.toString(actionTiming, "").toUpperCase(Locale.ROOT)
                    + "\u0000" + Objects.toString(eventType, "").toUpperCase(Locale.ROOT);
        }
    }
}
