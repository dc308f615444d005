/*
 * Runs the command-line entry point through Cli.run on sample MySQL 8 tablespaces and .frm files,
 * then checks the exit code and the printed text. Most tests compare whole INSERT, CREATE TABLE or
 * CSV lines, so quoting, escaping, number formatting and identifier naming are pinned down
 * exactly. Output goes through lines(), which drops blank lines, so list sizes equal statement or
 * CSV record counts. Several tests first write inputs into a JUnit temporary directory (edited SDI
 * JSON, scanned page folders, an output file) and then pass them back to Cli.run, so the writing
 * call must finish before the reading call.
 */
package com.solsara.cli;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** CLI jobs on MySQL 8 tablespaces with SDI, and on .frm files. */
class CliInnoDbTest {
    /**
     * Shared inputs: actor holds 200 rows and film 1000, as the count tests assert; tb13 carries
     * deleted records for the --delete tests.
     */
    private static final Path ACTOR = Cli.data("innodb_ruby/sakila/8.0/sakila/actor.ibd");
    private static final Path FILM = Cli.data("innodb_ruby/sakila/8.0/sakila/film.ibd");
    private static final Path TB13 = Cli.data("innodb-java-reader/mysql80/deletion/tb13.ibd");
    /**
     * Expected values of actor's first row; tests append this to differently built statement
     * prefixes, so the value formatting stays the same across INSERT, REPLACE and scanned output.
     */
    private static final String FIRST_ACTOR = "(1, 'PENELOPE', 'GUINESS', FROM_UNIXTIME(1139978073));";

    /**
     * Splits on "\n" and drops blank or whitespace-only lines, so separators between files or
     * sections do not count as rows.
     */
    private static List<String> lines(String out) {
        return Arrays.stream(out.split("\n")).filter(l -> !l.isBlank()).toList();
    }

    @Test
    void helpVersionAndUsageErrors() {
        // Exit code 0 for --version and --help; 2 both for no arguments and for a path that does
        // not exist.
        assertEquals(0, Cli.run("--version").exitCode());
        assertTrue(Cli.run("--help").exitCode() == 0);
        assertEquals(2, Cli.run().exitCode());
        assertEquals(2, Cli.run("no-such-file.ibd").exitCode());
    }

    @Test
    void ddlIsTheDefault() {
        Cli.Result r = Cli.run(ACTOR);
        assertEquals(0, r.exitCode());
        assertTrue(r.out().startsWith("CREATE TABLE `sakila`.`actor` ("));
        assertTrue(r.out().contains("`actor_id` smallint unsigned NOT NULL AUTO_INCREMENT"));
        assertTrue(r.out().contains("PRIMARY KEY (`actor_id`)"));
    }

    @Test
    void sqlGivesEveryRowWithEveryColumn() {
        // With no --limit every row is printed: 200 INSERT lines for actor.
        List<String> rows = lines(Cli.run("--sql", ACTOR).out());
        assertEquals(200, rows.size());
        assertEquals("INSERT INTO `sakila`.`actor` VALUES " + FIRST_ACTOR, rows.getFirst());
        // The film row shows NULL for a null column and prints decimals with their declared scale
        // (0.99, 20.99) and timestamps as FROM_UNIXTIME.
        assertEquals("INSERT INTO `sakila`.`film` VALUES (1, 'ACADEMY DINOSAUR', 'A Epic Drama of a Feminist And a Mad"
                + " Scientist who must Battle a Teacher in The Canadian Rockies', 2006, 1, NULL, 6, 0.99, 86, 20.99, 'PG',"
                + " 'Deleted Scenes,Behind the Scenes', FROM_UNIXTIME(1139979822));",
                lines(Cli.run("--sql", "--limit", 1, FILM).out()).getFirst());
        // several files to stdout: each file's rows, one after the other
        assertEquals(2, lines(Cli.run("--sql", "--limit", 1, ACTOR, FILM).out()).size());
        // CSV writes a header plus one row per file, so two files with --limit 1 give 2 + 2 = 4
        // lines, against 2 for SQL.
        assertEquals(4, lines(Cli.run("--csv", "--limit", 1, ACTOR, FILM).out()).size());
    }

    @Test
    void multiByteVarcharsOfFullLengthAndOffPage() {
        // tb20 row 101 fills each VARCHAR(n) with n characters: utf8, gbk and ujis, b/d/f stored off-page
        String row = Cli.run("--sql", "--pk", 101,
                Cli.data("innodb-java-reader/mysql80/column/char/tb20.ibd")).out().strip();
        // Each expected value is one ASCII letter plus n−1 repeated characters, for n = 64, 1024,
        // 256, 1024, 512, 1024, so every column holds exactly its declared character count; the
        // 256 matches the varchar(256) checked for c in the DDL test.
        assertEquals("INSERT INTO `test`.`tb20` VALUES (101, 'a" + "阿".repeat(63) + "', 'b" + "里".repeat(1023)
                + "', 'c" + "巴".repeat(255) + "', 'd" + "数".repeat(1023) + "', 'e" + "ン".repeat(511)
                + "', 'f" + "ト".repeat(1023) + "');", row);
    }

    @Test
    void decimalAndFloatValuesArePrintedExactly() {
        // Row 2 is chosen with --pk; the assertion needs the exact digits, so any rounding in the
        // leftover fraction group would break it.
        String decimals = Cli.run("--sql", "--pk", 2, Cli.data("innodb-java-reader/mysql80/column/decimal/tb19.ibd")).out();
        // DECIMAL(30,25) and DECIMAL(38,30): fractions with a leftover group after the full 9-digit ones
        assertTrue(decimals.contains(", 12345.1234567890123456789012345, 666, 0.123456789012345678901234567890, "),
                decimals);
        String floats = Cli.run("--sql", Cli.data("innodb-java-reader/mysql80/column/float/tb15.ibd")).out();
        // Float and double values must come back in their shortest exact form, such as 0.56789 and
        // not a longer binary expansion.
        assertTrue(floats.contains("(2, 0.56789, 999.0001, 0.12345, 0.987654321, 1234567890.12345, 1);"), floats);
        assertTrue(floats.contains("(5, 12345678, 256.789, 12345678, 1234567890.123456, -56.789, 4);"), floats);
    }

    @Test
    void setBitmapsWiderThanOneByteAreBigEndian() {
        // tb26: SET columns of 4, 26 and 64 members (1, 4 and 8 bytes)
        assertEquals(List.of("INSERT INTO `test`.`tb26` VALUES (1, 'music', 'a,e,i,o,u', '3');",
                "INSERT INTO `test`.`tb26` VALUES (2, 'movie,swimming', 'o,p,q', '1,5,60');"),
                lines(Cli.run("--sql", "--limit", 2, Cli.data("innodb-java-reader/mysql80/column/set/tb26.ibd")).out()));
    }

    @Test
    void sdiDdlLeavesOutBase64DefaultsAndSpatialPrefixes() {
        String tb20 = Cli.run("--ddl", Cli.data("innodb-java-reader/mysql80/column/char/tb20.ibd")).out();
        // The column keeps its character set and collation clause and has no DEFAULT, since the
        // line ends right after the collation.
        assertTrue(tb20.contains("  `c` varchar(256) CHARACTER SET gbk COLLATE gbk_bin,\n"), tb20);
        // No default value starting with 'AAAA may reach the DDL.
        assertFalse(tb20.contains("DEFAULT 'AAAA"), tb20);
        String address = Cli.run("--ddl", Cli.data("innodb_ruby/sakila/8.0/sakila/address.ibd")).out();
        // The spatial key is written without a prefix length on `location`.
        assertTrue(address.contains("  SPATIAL KEY `idx_location` (`location`),\n"), address);
    }

    @Test
    void sdiPrefixKeysCountCharactersNotBytes(@TempDir Path dir) throws Exception {
        Path ibd = Cli.data("percona-parser/tests/secondary_index.ibd");
        String json = Files.readString(Cli.data("percona-parser/tests/secondary_index_sdi.json"));
        // The stored prefix length 80 is the bytes of 20 utf8mb4 characters at 4 bytes each;
        // replacing it with 8 or 40 must give bytes / 4 = 2 or 10 characters in the key.
        for (int bytes : new int[] {8, 40}) { // 2 and 10 of the 20 utf8mb4 characters of b
            // Only the first "length": 80, entry of the JSON text is rewritten, one file per case,
            // and it is passed with --sdi in place of the tablespace's own SDI.
            Path sdi = Files.writeString(dir.resolve(bytes + ".json"), json.replace("\"length\": 80,", "\"length\": " + bytes + ","));
            String ddl = Cli.run("--sdi", sdi, "--ddl", ibd).out();
            assertTrue(ddl.contains("  KEY `idx_ab` (`a`, `b`(" + bytes / 4 + ")),\n"), ddl);
        }
    }

    @Test
    void sdiFromIbd2sdiJsonOrTableDdlGiveTheSameRows(@TempDir Path dir) throws Exception {
        Path types = Cli.data("percona-parser/tests/types_test.ibd");
        String own = Cli.run("--ddl", "--sql", types).out();
        assertTrue(own.contains("INSERT INTO"), own);
        Path json = Cli.data("percona-parser/tests/types_test_sdi.json");
        // An ibd2sdi-style JSON given with --sdi must reproduce exactly the DDL and rows built
        // from the SDI inside the file.
        assertEquals(own, Cli.run("--sdi", json, "--ddl", "--sql", types).out());
        // LIST COLUMNS over two columns: the description lists parenthesised tuples
        ObjectMapper mapper = new ObjectMapper();
        JsonNode sdi = mapper.readTree(json.toFile());
        // Element 1 of the JSON array holds the table object; its dd_object is edited in place and
        // written back as a new --sdi file.
        ObjectNode dd = (ObjectNode) sdi.get(1).get("object").get("dd_object");
        dd.put("partition_type", 10).put("partition_expression_utf8", "`id`,`id`");
        dd.putArray("partitions").addObject().put("name", "p0").put("description_utf8", "(1,1),(2,2)");
        Path listed = dir.resolve("list.json");
        mapper.writeValue(listed.toFile(), sdi);
        String ddl = Cli.run("--sdi", listed, "--ddl", types).out();
        assertTrue(ddl.contains("PARTITION p0 VALUES IN ((1,1),(2,2))"), ddl);
        // emp.ibd carries an INDEX page of index id 0 beside the clustered index
        Path emp = Cli.data("innodb-java-reader/mysql80/simple/emp.ibd");
        String rows = Cli.run("--sql", emp).out();
        // DDL printed by --ddl, fed back as --table-ddl text, must decode the same rows as the
        // file's own SDI, although the file also has an index page with id 0.
        assertEquals(rows, Cli.run("--sql", "--table-ddl", Cli.run("--ddl", emp).out(), emp).out());
    }

    @Test
    void sqlOptions(@TempDir Path dir) throws Exception {
        // --replace turns INSERT into REPLACE, --complete-insert adds the column list, and
        // --table/--schema rename the target; --limit 3 caps the output at three rows.
        List<String> rows = lines(Cli.run("--sql", "--complete-insert", "--replace", "--limit", 3,
                "--table", "a2", "--schema", "s2", ACTOR).out());
        assertEquals(3, rows.size());
        assertEquals("REPLACE INTO `s2`.`a2` (`actor_id`, `first_name`, `last_name`, `last_update`) VALUES "
                + FIRST_ACTOR, rows.getFirst());
        assertEquals(List.of("INSERT INTO `sakila`.`actor` VALUES (77, 'CARY', 'MCCONAUGHEY', FROM_UNIXTIME(1139978073));"),
                lines(Cli.run("--sql", "--pk", 77, ACTOR).out()));
        Path out = dir.resolve("actor.sql");
        Cli.Result toFile = Cli.run("--sql", "--out", out, ACTOR);
        // With --out nothing goes to stdout; all 200 INSERT lines land in the file.
        assertEquals("", toFile.out());
        String written = Files.readString(out);
        assertEquals(200, written.lines().filter(l -> l.startsWith("INSERT INTO")).count());
    }

    @Test
    void csvCountAndSdi() {
        List<String> csv = lines(Cli.run("--csv", "--limit", 1, ACTOR).out());
        // The CSV header and string values are double-quoted, numbers are not, and timestamps keep
        // the FROM_UNIXTIME form.
        assertEquals(List.of("\"actor_id\",\"first_name\",\"last_name\",\"last_update\"",
                "1,\"PENELOPE\",\"GUINESS\",FROM_UNIXTIME(1139978073)"), csv);
        assertTrue(Cli.run("--count", ACTOR).out().contains("Rows: 200"));
        assertTrue(Cli.run("--count", FILM).out().contains("Rows: 1000"));
        // --print-sdi prints the embedded SDI JSON, which names the table.
        assertTrue(Cli.run("--print-sdi", ACTOR).out().contains("\"name\" : \"actor\""));
    }

    @Test
    void scannedPagesGiveTheTableBack(@TempDir Path dir) {
        // --scan writes the tablespace's pages into the directory and prints nothing; the
        // directory then works as an input in its own right.
        Cli.Result scan = Cli.run("--scan", "--scan-out-dir", dir, ACTOR);
        assertEquals(0, scan.exitCode());
        assertEquals("", scan.out());
        assertTrue(Cli.run("--ddl", dir).out().contains("CREATE TABLE `sakila`.`actor`"));
        List<String> rows = lines(Cli.run("--sql", dir).out());
        assertEquals(200, rows.size());
        assertTrue(rows.getFirst().endsWith(FIRST_ACTOR));
        // index 154 is the clustered index of actor, 155 its secondary index
        assertEquals(200, lines(Cli.run("--sql", "--index-id", "0x9A", dir).out()).size());
    }

    @Test
    void deletedRowsOnlyOrWithTheLiveOnes() {
        // Captures the first two values of each INSERT, allowing a minus sign.
        Pattern id = Pattern.compile("VALUES \\((-?\\d+), (-?\\d+)");
        Set<Long> deleted = ids(Cli.run("--sql", "--delete", "only", TB13).out(), id);
        // 282 distinct deleted ids, all from the rows with a % 4 == 0 (even ids up to 2000)
        assertEquals(282, deleted.size());
        // Every deleted id is even, positive and at most 2000.
        assertTrue(deleted.stream().allMatch(i -> i % 2 == 0 && i > 0 && i <= 2000));
        Set<Long> all = ids(Cli.run("--sql", "--delete", "with", TB13).out(), id);
        // --delete with gives the 2000 live ids plus the 282 deleted ones, 2282 in all, so no id
        // is both.
        assertEquals(2282, all.size());
        assertTrue(all.containsAll(deleted) && all.contains(1999L) && all.contains(3000L));
        Set<Long> live = ids(Cli.run("--sql", TB13).out(), id);
        // The default mode prints only live rows, none of which are among the deleted ids.
        assertEquals(2000, live.size());
        assertTrue(live.stream().noneMatch(deleted::contains));
    }

    /**
     * Collects the first value of every matching line into a set, so repeated ids count once, and
     * checks each row's second value against its first.
     */
    private static Set<Long> ids(String sql, Pattern pattern) {
        return sql.lines().map(pattern::matcher).filter(Matcher::find)
                .map(m -> {
                    // Second value = first × 2 for ids up to 2000 and × 5 above, e.g. 1999 gives
                    // 3998 and 3000 gives 15000; a mismatch fails the test inside the stream.
                    assertEquals(Long.parseLong(m.group(1)) * (Long.parseLong(m.group(1)) > 2000 ? 5 : 2),
                            Long.parseLong(m.group(2)));
                    return Long.parseLong(m.group(1));
                })
                .collect(Collectors.toSet());
    }

    @Test
    void printFrmOfTableAndView() throws Exception {
        Path frmDir = Cli.data("dbsake/frmdump");
        String view = Cli.run("--print-frm", "--frm", frmDir.resolve("actor_info.frm")).out();
        // The view's output must equal the expected SQL file, apart from leading and trailing
        // whitespace.
        assertEquals(Files.readString(frmDir.resolve("actor_info.expected.sql")).strip(), view.strip());
        String table = Cli.run("--print-frm", "--frm", frmDir.resolve("actor.frm")).out();
        // A table's .frm yields MySQL 5-style types with display widths, such as smallint(5).
        assertTrue(table.contains("CREATE TABLE `actor` (\n  `actor_id` smallint(5) unsigned NOT NULL AUTO_INCREMENT,"));
        // The last key line closes the column list and is followed by the engine and charset
        // options.
        assertTrue(table.contains("  KEY `idx_actor_last_name` (`last_name`)\n) ENGINE=InnoDB DEFAULT CHARSET=utf8"));
    }
}
