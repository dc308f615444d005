/*
 * Runs the dictionary-related CLI jobs on fixture files and checks their exit codes, reports and
 * exported files. Inputs are mostly symbolic links into the shared test data, so each test builds
 * its own small directory tree under a temp dir, with the names the job expects. run adds stderr
 * capture around Cli.run for the cases that check error messages, while the export tests read the
 * written DDL, SQL, CSV and dump files back and count lines by prefix.
 */
package com.solsara.cli;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solsara.core.recovery.DropRecoveryTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** CLI jobs on MySQL 8 dictionaries: --bootstrap-dd, --dict, --drop-list, --dd-extra-ddl. */
class CliDictionaryTest {
    private static final Path SAKILA = Cli.data("innodb_ruby/sakila/8.0/sakila");
    private static final Path CLASSIC = Cli.data("mysqltest-mysql57-datadir/classicmodels");

    /** Output of the CLI and what it wrote to stderr. */
    private record Run(int exitCode, String out, String err) {
    }

    /**
     * System.err is swapped before Cli.run starts and restored in finally, even when the run
     * throws.
     */
    private static Run run(Object... args) {
        PrintStream original = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        try {
            Cli.Result r = Cli.run(args);
            return new Run(r.exitCode(), r.out(), err.toString(StandardCharsets.UTF_8));
        } finally {
            System.setErr(original);
        }
    }

    private static void link(Path link, Path target) throws Exception {
        Files.createDirectories(link.getParent());
        // The target is made absolute because a relative target would be resolved against the
        // link's own directory, not the working directory.
        Files.createSymbolicLink(link, target.toAbsolutePath());
    }

    private static long count(Path file, String prefix) throws Exception {
        // Counts whole lines that start with the prefix, such as the INSERT statements for one
        // table.
        return Files.readAllLines(file).stream().filter(l -> l.startsWith(prefix)).count();
    }

    @Test
    void bootstrapDdListsEveryRecordAndSelectTableChoosesOne() throws Exception {
        // i.ibd holds the SDI of teste.test_compressed and an older one of teste.TESTE (each with its tablespace)
        Path ibd = Cli.data("percona-parser/examples_go/i.ibd");
        List<String> names = new ArrayList<>();
        new ObjectMapper().readTree(run("--bootstrap-dd", ibd).out())
                .forEach(t -> names.add(t.get("ddObject").get("name").asText()));
        // The expected order is the order of records in the JSON array the job prints.
        assertEquals(List.of("teste/TESTE", "TESTE", "teste/test_compressed", "test_compressed"), names);

        Run unselected = run("--sql", ibd);
        // Exit code 2 and a message when the file holds two tables and none is selected.
        assertEquals(2, unselected.exitCode());
        assertTrue(unselected.err().contains("multiple dd_object found in SDI (2)"));
        // Schema and table are given as separate options here.
        String sql = run("--sql", "--select-table", "test_compressed", "--select-schema", "teste", ibd).out();
        assertTrue(sql.contains("INSERT INTO `teste`.`test_compressed` VALUES (5, 'FECHA', 'NONONO', 'TESTE');"));
        // The combined schema/table form selects a table without --select-schema.
        assertTrue(run("--ddl", "--select-table", "teste/TESTE", ibd).out().startsWith("CREATE TABLE `teste`.`TESTE` ("));
        Run missing = run("--sql", "--select-table", "nosuch", ibd);
        assertEquals(2, missing.exitCode());
        // A name matching no record also ends with exit code 2.
        assertTrue(missing.err().contains("no dd_object matched select-table=nosuch"));
    }

    @Test
    void dictIndexesMixedDirectoryAndExportsEveryTable(@TempDir Path dir) throws Exception {
        Path in = dir.resolve("in");
        link(in.resolve("sakila/actor.ibd"), SAKILA.resolve("actor.ibd"));
        link(in.resolve("sakila/language.ibd"), SAKILA.resolve("language.ibd"));
        link(in.resolve("test/emp.ibd"), Cli.data("innodb-java-reader/mysql80/simple/emp.ibd"));
        link(in.resolve("classicmodels/offices.frm"), CLASSIC.resolve("offices.frm"));
        link(in.resolve("classicmodels/offices.ibd"), CLASSIC.resolve("offices.ibd"));
        link(in.resolve("classicmodels/employees.frm"), CLASSIC.resolve("employees.frm"));
        link(in.resolve("old/t_empty.ibd"), Cli.data("InnoDB_rs/t_empty.ibd"));
        // Scans country.ibd into a page directory inside the input tree, so --dict also meets a
        // table that exists only as scanned pages.
        assertEquals(0, Cli.run("--scan", "--scan-out-dir", in.resolve("country_pages"), SAKILA.resolve("country.ibd")).exitCode());

        Path index = dir.resolve("index.json");
        String listed = Cli.run("--dict", "--dict-index-out", index, in).out();
        // Six entries and one skipped file: t_empty.ibd has no SDI.
        assertTrue(listed.startsWith("Found 6 dictionary table entr(y/ies).\nSkipped 1 file(s)"));
        assertTrue(listed.contains("Skipped dictionary input: " + in.resolve("old/t_empty.ibd") + ": no SDI data found"));
        JsonNode json = new ObjectMapper().readTree(index.toFile());
        List<String> entries = new ArrayList<>();
        // emp.ibd holds three SDI versions of test.emp and every .ibd a tablespace record: one entry each
        json.get("entries").forEach(e -> entries.add(e.get("schema").asText() + "." + e.get("table").asText()));
        // Sorted, so only the set of entries is checked; country comes from the scanned page
        // directory and employees from its .frm alone.
        assertEquals(List.of("classicmodels.employees", "classicmodels.offices", "sakila.actor", "sakila.country",
                "sakila.language", "test.emp"), entries.stream().sorted().toList());
        assertEquals(1, json.get("skipped").size());

        Path out = dir.resolve("out");
        String report = Cli.run("--dict", in, "--dict-export-ddl-dir", out.resolve("ddl"), "--dict-export-sql-dir",
                out.resolve("sql"), "--dict-export-csv-dir", out.resolve("csv"), "--dict-export-dump-dir", out.resolve("dump")).out();
        assertTrue(report.contains("Skipped dictionary data export for classicmodels.employees: sibling .ibd not found"));
        // employees has DDL from its .frm but no .ibd, so its SQL and CSV exports are the 2
        // skipped, leaving 6 DDL against 5 SQL and 5 CSV.
        assertTrue(report.contains("Dictionary per-table exported: DDL 6 table(s), SQL 5 table(s), CSV 5 table(s); skipped/data unavailable 2 export(s)"));
        assertEquals(6, Files.list(out.resolve("ddl")).count());
        // One header line plus 200 actor rows.
        assertEquals(201, Files.readAllLines(out.resolve("csv/sakila.actor.csv")).size());
        // Timestamps are written as FROM_UNIXTIME calls and strings in double quotes.
        assertEquals("1,\"PENELOPE\",\"GUINESS\",FROM_UNIXTIME(1139978073)", Files.readAllLines(out.resolve("csv/sakila.actor.csv")).get(1));
        // Header plus 109 country rows, the same 109 counted in the dump below.
        assertEquals(110, Files.readAllLines(out.resolve("csv/sakila.country.csv")).size());
        assertEquals(20, count(out.resolve("sql/test.emp.sql"), "INSERT INTO `test`.`emp`"));
        assertEquals(7, count(out.resolve("sql/classicmodels.offices.sql"), "INSERT INTO `classicmodels`.`offices`"));
        // The single quote inside the address is backslash-escaped, the form escapeSqlString
        // produces.
        assertTrue(Files.readString(out.resolve("sql/classicmodels.offices.sql")).contains(
                "VALUES ('4', 'Paris', '+33 14 723 4404', '43 Rue Jouffroy D\\'abbans', NULL, NULL, 'France', '75017', 'EMEA');"));
        Path sakilaDump = out.resolve("dump/sakila.sql");
        // The sakila dump holds the actor, country and language tables.
        assertEquals(3, count(sakilaDump, "CREATE TABLE `sakila`."));
        // 200 actor, 6 language and 109 country rows.
        assertEquals(200 + 6 + 109, count(sakilaDump, "INSERT INTO `sakila`."));
        assertEquals(1, count(out.resolve("dump/test.sql"), "CREATE TABLE `test`.`emp`"));
        // The dump records the missing data of employees as an SQL comment naming its .frm.
        assertTrue(Files.readString(out.resolve("dump/classicmodels.sql")).contains(
                "-- Data skipped: sibling .ibd not found for dictionary entry " + in.resolve("classicmodels/employees.frm")));
    }

    @Test
    void dropListFindsDroppedTablesAndExportsTheLocatedIbd(@TempDir Path dir) throws Exception {
        Path datadir = dir.resolve("datadir");
        Files.createDirectories(datadir);
        // Fills the datadir with the dictionary fixture; its dd.json is passed as --sdi below, and
        // the report names the mysql.ibd in this directory.
        DropRecoveryTest.writeDictionaryFixture(datadir);
        // Linked under a dropped schema's and table's names, so the job finds this file inside the
        // datadir.
        link(datadir.resolve("BEHAVIOR RUNAWAY/BARBARELLA STREETCAR.ibd"), SAKILA.resolve("actor.ibd"));
        // Placed under a directory with another name inside the search root, so it is reached
        // through --search-root rather than the datadir.
        link(dir.resolve("search/elsewhere/BLUES INSTINCT.ibd"), SAKILA.resolve("language.ibd"));
        Path out = dir.resolve("out");

        String report = Cli.run("--drop-list", "--sdi", datadir.resolve("dd.json"), "--datadir", datadir,
                "--search-root", dir.resolve("search"), "--drop-export-ddl-dir", out.resolve("ddl"),
                "--drop-export-sql-dir", out.resolve("sql"), "--drop-export-csv-dir", out.resolve("csv"),
                "--drop-export-dump-dir", out.resolve("dump"), datadir).out();
        assertTrue(report.startsWith("mysql.ibd: " + datadir.resolve("mysql.ibd") + "\nDropped schemas: 51\n  - 51  BALLOON HOMEWARD\n"));
        // A table whose schema name is unknown is shown with its numeric schema id instead.
        assertTrue(report.contains("Dropped tables: 14\n  - 52  <schemaId=173>.BALLROOM MOCKINGBIRD\n"
                + "  - 55  BEHAVIOR RUNAWAY.BARBARELLA STREETCAR\n"));
        assertTrue(report.contains("  - 83  BAKED CLEOPATRA.BLUES INSTINCT\n"));
        assertTrue(report.contains("Skipped drop table export: <schemaId=173>.BALLROOM MOCKINGBIRD: no matching .ibd file or scanned page set found"));
        // Of the 14 dropped tables only the two linked files give data, so 12 are skipped.
        assertTrue(report.contains("Drop schema dumps exported: 2 schema(s), 2 table(s); skipped 12 table(s)"));
        assertTrue(report.contains("Drop table exports: DDL: 2 file(s), SQL: 2 file(s), CSV: 2 file(s); skipped 12 table(s)"));

        // Spaces in schema and table names become underscores in file names, while the SQL keeps
        // them inside backquotes.
        Path sql = out.resolve("sql/BEHAVIOR_RUNAWAY.BARBARELLA_STREETCAR.sql");
        assertEquals(200, count(sql, "INSERT INTO `BEHAVIOR RUNAWAY`.`BARBARELLA STREETCAR` VALUES"));
        assertTrue(Files.readString(sql).contains("VALUES (1, 'PENELOPE', 'GUINESS', FROM_UNIXTIME(1139978073));"));
        assertTrue(Files.readString(out.resolve("ddl/BAKED_CLEOPATRA.BLUES_INSTINCT.sql"))
                .contains("CREATE TABLE `BAKED CLEOPATRA`.`BLUES INSTINCT` (\n  `language_id` tinyint unsigned NOT NULL"));
        // The first CSV line is the quoted column header, followed by the first row.
        assertEquals(List.of("\"language_id\",\"name\",\"last_update\"", "1,\"English\",FROM_UNIXTIME(1139979739)"),
                Files.readAllLines(out.resolve("csv/BAKED_CLEOPATRA.BLUES_INSTINCT.csv")).subList(0, 2));
        // The 6 language rows, written under the dropped table's name.
        assertEquals(6, count(out.resolve("dump/BAKED_CLEOPATRA.sql"), "INSERT INTO `BAKED CLEOPATRA`.`BLUES INSTINCT`"));
    }

    @Test
    void ddExtraDdlGivesViewsFromDictionaryRows(@TempDir Path dir) throws Exception {
        DropRecoveryTest.writeDictionaryFixture(dir);
        Path film = SAKILA.resolve("film.ibd");
        // every film rated PG is read as a view: 194 of them
        String views = Cli.run("--dd-extra-ddl", "--sdi", dir.resolve("dd.json"), film).out();
        // Only lines starting with CREATE VIEW are counted; any other output is ignored.
        assertEquals(194, views.lines().filter(l -> l.startsWith("CREATE VIEW ")).count());
        assertTrue(views.contains("CREATE VIEW `COWBOY DOOM`.`WORST BANGER` AS A Thrilling Drama of a Madman And a Dentist"
                + " who must Conquer a Boy in The Outback;"));
        // only the delete-marked rows: the PG films among 51..101 on page 8
        List<String> dropped = Cli.run("--dd-extra-ddl", "--delete", "only", "--sdi", dir.resolve("dd.json"), film)
                .out().lines().filter(l -> l.startsWith("CREATE VIEW ")).toList();
        // 10 of the 194 views come from delete-marked rows.
        assertEquals(10, dropped.size());
        assertTrue(dropped.contains("CREATE VIEW `BROOKLYN DESERT`.`BEHAVIOR RUNAWAY` AS A Unbelieveable Drama of a"
                + " Student And a Husband who must Outrace a Sumo Wrestler in Berlin;"));
    }

    @Test
    void dictionaryJobsStopWithAClearMessageWithoutDictionaryTables() {
        Path actor = SAKILA.resolve("actor.ibd");
        // Both jobs are given a table file as their dictionary, and it lacks mysql/schemata.
        for (Run r : List.of(run("--drop-list", "--mysql-ibd", actor), run("--dd-extra-ddl", actor))) {
            assertEquals(2, r.exitCode());
            assertEquals("", r.out());
            assertTrue(r.err().contains("mysql.ibd SDI does not contain mysql/schemata"));
            // No Java stack-trace line reaches stderr, only the message.
            assertFalse(r.err().contains("\tat "), r.err());
        }
        // --drop-list without --mysql-ibd is rejected with exit code 2.
        Run noInput = run("--drop-list", SAKILA);
        assertEquals(2, noInput.exitCode());
        assertTrue(noInput.err().contains("--mysql-ibd is required for --drop-list"));
    }
}
