package com.solsara.core.recovery;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solsara.core.page.PageReader;
import com.solsara.core.sdi.Sdi;
import com.solsara.core.sdi.SdiParser;
import com.solsara.core.table.TableFromSdi;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.Inflater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Rules of {@link DropRecovery}. No MySQL 8 mysql.ibd exists in the test data, so the dictionary tables are
 * stood in for by sakila film: its first leaf page (page 8) holds the live films 1..50 and, in its free
 * list, delete-marked copies of films 51..101 whose live rows moved to page 9 in a page split.
 */
public class DropRecoveryTest {
    static final Path DATA = Path.of("../shared/testdata");
    static final Path FILM = DATA.resolve("innodb_ruby/sakila/8.0/sakila/film.ibd");

    /**
     * Writes {@code mysql.ibd} (pages 0..8 of film.ibd, so without the live rows of films 51..101) and
     * {@code dd.json}, an ibd2sdi-style SDI that reads film as {@code mysql.schemata} (film_id = id,
     * title = name) and as {@code mysql.tables} (also length = schema_id, description = view_definition_utf8,
     * rating = type with 'G' read as 'BASE TABLE' and 'PG' as 'VIEW').
     */
    public static void writeDictionaryFixture(Path dir) throws Exception {
        byte[] film = Files.readAllBytes(FILM);
        // 9 * 16384 = 147456 bytes, pages 0..8.
        Files.write(dir.resolve("mysql.ibd"), Arrays.copyOf(film, 9 * 16384));
        ObjectMapper mapper = new ObjectMapper();
        JsonNode sdi = null;
        // Every byte offset of page 3 is tried as a zlib stream start until one inflates to a
        // Table SDI.
        for (int i = 3 * 16384; i < 4 * 16384 && sdi == null; i++) {
            Inflater inflater = new Inflater();
            // Input stops at the end of page 3, so the stream must end inside it.
            inflater.setInput(film, i, 4 * 16384 - i);
            byte[] buf = new byte[1 << 16];
            try {
                String json = new String(buf, 0, inflater.inflate(buf), StandardCharsets.UTF_8);
                // finished() is required so that a partial inflate of arbitrary bytes, or output
                // over 64 KiB, is not taken.
                if (inflater.finished() && json.contains("\"dd_object_type\":\"Table\"")) {
                    sdi = mapper.readTree(json);
                }
            } catch (Exception notZlib) {
                // not the start of the compressed SDI record
            }
        }
        ArrayNode out = mapper.createArrayNode();
        out.add(asDictionaryTable(sdi, "schemata", Map.of("film_id", "id", "title", "name")));
        out.add(asDictionaryTable(sdi, "tables", Map.of("film_id", "id", "title", "name", "length", "schema_id",
                "rating", "type", "description", "view_definition_utf8")));
        mapper.writeValue(dir.resolve("dd.json").toFile(), out);
    }

    private static JsonNode asDictionaryTable(JsonNode sdi, String name, Map<String, String> columns) {
        // A deep copy, so the second rename starts from the untouched SDI.
        ObjectNode copy = sdi.deepCopy();
        ObjectNode dd = (ObjectNode) copy.get("dd_object");
        dd.put("name", name).put("schema_ref", "mysql");
        for (JsonNode column : dd.get("columns")) {
            String to = columns.get(column.get("name").asText());
            if (to != null) {
                ((ObjectNode) column).put("name", to);
            }
            // Only the column renamed to type has its enum elements relabelled; SDI element names
            // are Base64.
            for (JsonNode element : "type".equals(to) ? column.get("elements") : List.<JsonNode>of()) {
                String label = new String(Base64.getDecoder().decode(element.get("name").asText()), StandardCharsets.UTF_8);
                // Other ratings keep their label and so are neither base tables nor views.
                label = label.equals("G") ? "BASE TABLE" : label.equals("PG") ? "VIEW" : label;
                ((ObjectNode) element).put("name", Base64.getEncoder().encodeToString(label.getBytes(StandardCharsets.UTF_8)));
            }
        }
        return copy;
    }

    @Test
    void droppedAreDeleteMarkedBaseTablesWithoutLiveRow(@TempDir Path dir) throws Exception {
        writeDictionaryFixture(dir);
        Sdi dd = SdiParser.parseFromFileBytes(Files.readAllBytes(dir.resolve("dd.json")));
        DropRecovery.DropReport report;
        try (PageReader mysqlIbd = PageReader.open(dir.resolve("mysql.ibd"), 16384)) {
            report = DropRecovery.analyze(mysqlIbd, dd);
        }
        // the delete-marked films 51..101 rated G; those rated PG are views, the others neither
        assertEquals(List.of(52L, 55L, 56L, 58L, 61L, 75L, 77L, 80L, 82L, 83L, 85L, 89L, 95L, 97L),
                report.droppedTables().stream().map(DropRecovery.DroppedTable::id).toList());
        // toMap throws on a duplicate id, so ids must be unique.
        Map<Long, DropRecovery.DroppedTable> byId = report.droppedTables().stream()
                .collect(Collectors.toMap(DropRecovery.DroppedTable::id, t -> t));
        // film 55 (length 65): schema 65 is itself a delete-marked row; film 83 (length 50): a live row
        assertEquals(new DropRecovery.DroppedTable(55, 65, "BEHAVIOR RUNAWAY", "BARBARELLA STREETCAR"), byId.get(55L));
        assertEquals(new DropRecovery.DroppedTable(83, 50, "BAKED CLEOPATRA", "BLUES INSTINCT"), byId.get(83L));
        // Schema id 173 matches no row among films 1..101, so the schema name is null.
        assertEquals(new DropRecovery.DroppedTable(52, 173, null, "BALLROOM MOCKINGBIRD"), byId.get(52L));
        // All 51 delete-marked rows, films 51..101 (101 - 51 + 1 = 51), count as schemas, since
        // schemata has no type filter.
        assertEquals(51, report.droppedSchemas().size());
        assertEquals(new DropRecovery.DroppedSchema(51, "BALLOON HOMEWARD"), report.droppedSchemas().getFirst());

        // with page 9 the same ids have live rows again: nothing is dropped
        try (PageReader whole = PageReader.open(FILM, 16384)) {
            DropRecovery.DropReport none = DropRecovery.analyze(whole, dd);
            assertEquals(List.of(), none.droppedTables());
            assertEquals(List.of(), none.droppedSchemas());
        }
        // a tablespace without the dictionary tables
        try (PageReader actor = PageReader.open(DATA.resolve("innodb_ruby/sakila/8.0/sakila/actor.ibd"), 16384)) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                    () -> DropRecovery.analyze(actor, DropRecoveryExporter.loadSdi(actor)));
            assertEquals("mysql.ibd SDI does not contain mysql/schemata", e.getMessage());
        }
    }

    @Test
    void droppedTableIbdIsLookedForInItsSchemaFolderFirst(@TempDir Path dir) throws Exception {
        // Both schemas hold a t.ibd, so the match must come from the dropped table's schema
        // folder.
        for (String schema : List.of("a", "b")) {
            Files.createFile(Files.createDirectories(dir.resolve(schema)).resolve("t.ibd"));
        }
        for (String schema : List.of("a", "b")) {
            // The first directory does not exist, so the file can only come from the second.
            assertEquals(dir.resolve(schema).resolve("t.ibd"), DropRecoveryExporter.locateTableIbd(
                    new DropRecovery.DroppedTable(1, 2, schema, "t"), dir.resolve("nowhere"), dir));
        }
    }

    @Test
    void scanTableRowsGivesValuesAndDeleteMarks() throws Exception {
        try (PageReader film = PageReader.open(FILM, 16384)) {
            // With false only live rows are returned: all 1000 films.
            List<DropRecovery.Row> live = DropRecovery.scanTableRows(film,
                    TableFromSdi.fromSdi(DropRecoveryExporter.loadSdi(film)), false);
            assertEquals(1000, live.size());
            DropRecovery.Row first = live.getFirst();
            assertEquals(1L, first.getLong("film_id"));
            assertEquals("ACADEMY DINOSAUR", first.getString("title"));
            // getRaw gives the SQL literal, getString the unquoted text, getLong null when not
            // numeric.
            assertEquals("'ACADEMY DINOSAUR'", first.getRaw("title"));
            assertNull(first.getLong("title"));
            assertEquals("PG", first.getString("rating"));
            // A NULL value is "NULL" raw but null from getString and getLong; an unknown column is
            // null raw.
            assertEquals("NULL", first.getRaw("original_language_id"));
            assertNull(first.getString("original_language_id"));
            assertNull(first.getLong("original_language_id"));
            assertNull(first.getRaw("no_such_column"));
            assertTrue(live.stream().noneMatch(r -> r.deleted));
        }
        // tb13: rows with a % 4 == 0 (even ids up to 2000) were deleted; a = 2 * id for them
        try (PageReader tb13 = PageReader.open(DATA.resolve("innodb-java-reader/mysql80/deletion/tb13.ibd"), 16384)) {
            List<DropRecovery.Row> rows = DropRecovery.scanTableRows(tb13,
                    TableFromSdi.fromSdi(DropRecoveryExporter.loadSdi(tb13)), true);
            // Counted as a set, so an id seen delete-marked more than once counts once.
            Set<Long> deleted = rows.stream().filter(r -> r.deleted).map(r -> r.getLong("id")).collect(Collectors.toSet());
            assertEquals(282, deleted.size());
            assertTrue(rows.stream().filter(r -> r.deleted)
                    .allMatch(r -> r.getLong("id") % 2 == 0 && r.getLong("id") <= 2000
                            && r.getLong("a") == 2 * r.getLong("id") && "AAAAAAAAAAAAAAAA".equals(r.getString("b"))));
            assertTrue(rows.stream().anyMatch(r -> !r.deleted && r.getLong("id") == 2001L));
        }
    }
}
