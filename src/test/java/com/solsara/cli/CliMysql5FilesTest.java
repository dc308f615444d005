/*
 * Checks the command-line entry point on MySQL 5.x and MariaDB files that carry no SDI, where
 * table structure comes from a sibling or given .frm, from CREATE TABLE text, or from a MyISAM
 * .frm beside its .MYD. Expected rows are held once in CUSTOMERS and turned into statements by
 * inserts(), and dumpDdl() cuts single CREATE TABLE statements out of a server dump. Some tests
 * write edited copies of .frm or .MYD files into a JUnit temporary directory with patched(), le()
 * or direct byte edits, then run the tool on them. Other tests cut a single page out of an .ibd
 * and decode it on its own.
 */
package com.solsara.cli;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** CLI jobs on MySQL 5.x / MariaDB table files without SDI: .frm + .ibd, CREATE TABLE text, MyISAM, single pages. */
class CliMysql5FilesTest {
    private static final Path SHOP = Cli.data("mariadb/datadir/shop");
    private static final Path MYSQL57 = Cli.data("mysqltest-mysql57-datadir");
    /**
     * The 8 live rows of customers in key order, holding NULLs, an empty string, negative and zero
     * decimals, non-Latin text and escaped quotes and backslashes.
     */
    private static final List<String> CUSTOMERS = List.of(
            "(1, 'Alice Smith', 1500.50, '2020-01-15', '2024-03-01 10:15:30', 'VIP since 2021', 'gold');",
            "(2, 'Bob Jones', -20.75, '2021-06-30', '2024-02-28 23:59:59', NULL, 'bronze');",
            "(3, 'José Müller', 999.99, '2019-12-31', NULL, 'Prefers email; ünïcödé note', 'silver');",
            "(4, '张伟', 12345.67, '2022-02-02', '2024-01-01 00:00:00', '中文备注', 'gold');",
            "(5, 'Zoë Ørsted', 0.00, '2023-07-04', '2023-07-04 12:00:00', '', 'bronze');",
            "(6, 'Charlie O\\'Brien', 250.00, '2018-05-20', '2020-05-20 08:30:00', 'quote \\' and backslash \\\\ test', 'silver');",
            "(7, 'Dmitri Иванов', 87654.32, '2017-11-11', '2024-04-30 18:45:12', NULL, 'gold');",
            "(8, 'Eve', 1000.00, '2024-01-01', '2024-01-02 03:04:05', 'boundary balance 1000.00', 'bronze');");

    private static List<String> lines(String out) {
        return Arrays.stream(out.split("\n")).filter(l -> !l.isBlank()).toList();
    }

    /**
     * Prefixes each value tuple with an INSERT for the given table name, which may be
     * schema-qualified or not.
     */
    private static List<String> inserts(String prefix, List<String> values) {
        return values.stream().map(v -> "INSERT INTO " + prefix + " VALUES " + v).toList();
    }

    /** The CREATE TABLE statement of one table in the server's dump. */
    private static String dumpDdl(String table) throws Exception {
        String dump = Files.readString(Cli.data("mariadb/expected.sql"));
        // DOTALL plus the lazy .*? stops at the first line beginning with ")", then takes the
        // table options up to the semicolon.
        Matcher m = Pattern.compile("CREATE TABLE `" + table + "` \\(.*?\\n\\)[^;]*;", Pattern.DOTALL).matcher(dump);
        // Asserting the match first turns a missing table into a test failure instead of an
        // exception from group().
        assertTrue(m.find());
        return m.group();
    }

    @Test
    void ibdWithSiblingFrmGivesDdlRowsCsvAndCount() {
        Path ibd = SHOP.resolve("customers.ibd");
        // With no options, an .ibd that has a sibling .frm prints its DDL.
        String ddl = Cli.run(ibd).out();
        assertTrue(ddl.startsWith("CREATE TABLE `shop`.`customers` (\n  `id` int(11) NOT NULL AUTO_INCREMENT,"));
        assertTrue(ddl.contains("  `tier` enum('bronze','silver','gold') NOT NULL DEFAULT 'bronze',\n  PRIMARY KEY (`id`)\n"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_general_ci;"));
        assertEquals(inserts("`shop`.`customers`", CUSTOMERS), lines(Cli.run("--sql", ibd).out()));
        List<String> csv = lines(Cli.run("--csv", ibd).out());
        // Nine lines: the header plus the 8 rows.
        assertEquals(9, csv.size());
        assertEquals("\"id\",\"name\",\"balance\",\"signup_date\",\"last_login\",\"notes\",\"tier\"", csv.get(0));
        // CSV writes NULL as \N unquoted.
        assertEquals("2,\"Bob Jones\",-20.75,\"2021-06-30\",\"2024-02-28 23:59:59\",\\N,\"bronze\"", csv.get(2));
        // Unlike SQL, CSV leaves quotes and backslashes unescaped inside double-quoted fields.
        assertEquals("6,\"Charlie O'Brien\",250.00,\"2018-05-20\",\"2020-05-20 08:30:00\",\"quote ' and backslash \\ test\","
                + "\"silver\"", csv.get(6));
        assertTrue(Cli.run("--count", ibd).out().contains("Rows: 8"));
    }

    @Test
    void frmOptionAndDeleteModes() {
        Path orders = SHOP.resolve("orders.ibd");
        Path frm = SHOP.resolve("orders.frm");
        List<String> deleted = List.of("(3, 2, '2024-02-01', 9.99, 'cancelled');", "(7, 5, '2024-03-02', 77.77, 'refunded');");
        // --delete only prints exactly the two deleted orders, 3 and 7.
        assertEquals(inserts("`shop`.`orders`", deleted), lines(Cli.run("--sql", "--delete", "only", "--frm", frm, orders).out()));
        List<String> all = lines(Cli.run("--sql", "--delete", "with", "--frm", frm, orders).out());
        // 10 = 8 live + 2 deleted.
        assertEquals(10, all.size());
        assertTrue(all.containsAll(inserts("`shop`.`orders`", deleted)));
        List<String> live = lines(Cli.run("--sql", "--frm", frm, orders).out());
        assertEquals(8, live.size());
        assertEquals("INSERT INTO `shop`.`orders` VALUES (10, 8, '2024-03-05', 10.00, 'new');", live.getLast());
        assertTrue(live.stream().noneMatch(l -> l.contains("cancelled") || l.contains("refunded")));
        // MySQL 5.7: .frm + .ibd of classicmodels
        Path customers = MYSQL57.resolve("classicmodels/customers.ibd");
        List<String> rows = lines(Cli.run("--sql", "--frm", MYSQL57.resolve("classicmodels/customers.frm"), customers).out());
        // All 122 customers of the 5.7 table; trailing spaces in values such as 'Carine ' are
        // kept.
        assertEquals(122, rows.size());
        assertEquals("INSERT INTO `classicmodels`.`customers` VALUES (103, 'Atelier graphique', 'Schmitt', 'Carine ', "
                + "'40.32.2555', '54, rue Royale', NULL, 'Nantes', NULL, '44000', 'France', 1370, 21000.00);", rows.getFirst());
    }

    @Test
    void offPageValuesComeBackWhole() throws Exception {
        List<String> rows = lines(Cli.run("--sql", SHOP.resolve("notes.ibd")).out());
        assertEquals(3, rows.size());
        // Strips the INSERT prefix and the closing "', NULL);" to leave only the long text.
        String body = rows.get(1).replaceFirst("^.*VALUES \\(2, 'long text', '", "").replaceFirst("', NULL\\);$", "");
        assertEquals(14000, body.length());
        // A fixed MD5 of the UTF-8 bytes proves every character of the off-page value comes back.
        assertEquals("bbc3c922a0323f4527b455eb8b5be006", md5(body.getBytes(StandardCharsets.UTF_8)));
        String hex = rows.get(2).replaceFirst("^.*VALUES \\(3, 'binary blob', NULL, 0x", "").replaceFirst("\\);$", "");
        // The hex literal after 0x is parsed back into bytes to check the length and the digest.
        byte[] attachment = HexFormat.of().parseHex(hex);
        assertEquals(20480, attachment.length);
        assertEquals("ebcbf9b3a29550898de71befd6309314", md5(attachment));
    }

    private static String md5(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
    }

    @Test
    void tableDdlGivesTheSameRowsAsTheFrm(@TempDir Path dir) throws Exception {
        Path customers = SHOP.resolve("customers.ibd");
        Cli.Result ddl = Cli.run("--table-ddl", dumpDdl("customers"), customers);
        assertEquals(0, ddl.exitCode());
        // With --table-ddl the default is shown as 0.00 without quotes.
        assertTrue(ddl.out().contains("  `balance` decimal(10,2) NOT NULL DEFAULT 0.00,\n"));
        // Rows decoded from dump DDL equal those from the .frm, but the table name is unqualified
        // since the DDL names no schema.
        assertEquals(inserts("`customers`", CUSTOMERS), lines(Cli.run("--sql", "--table-ddl", dumpDdl("customers"), customers).out()));
        Path file = dir.resolve("orders.sql");
        Files.writeString(file, dumpDdl("orders"));
        Path orders = SHOP.resolve("orders.ibd");
        List<String> viaFrm = lines(Cli.run("--csv", "--delete", "with", orders).out());
        // 11 = CSV header + 8 live + 2 deleted orders.
        assertEquals(11, viaFrm.size());
        // --table-ddl-file reads the same DDL from a file and must give identical CSV, deleted
        // rows included.
        assertEquals(viaFrm, lines(Cli.run("--csv", "--delete", "with", "--table-ddl-file", file, orders).out()));

        // what --print-frm writes starts with mysqldump's "--" header lines
        Path offices = MYSQL57.resolve("classicmodels/offices.ibd");
        // --print-frm output, with its "--" header lines, is saved and reused as a DDL file.
        Path printed = Files.writeString(dir.resolve("offices.sql"),
                Cli.run("--print-frm", "--frm", MYSQL57.resolve("classicmodels/offices.frm")).out());
        // The copied .ibd sits in a folder with no .frm beside it, so the DDL file is its only
        // source of structure.
        Path alone = Files.copy(offices, Files.createDirectory(dir.resolve("alone")).resolve("offices.ibd"));
        List<String> officeRows = lines(Cli.run("--csv", "--table-ddl-file", printed, alone).out());
        // Eight lines, header included, matching the CSV produced with the original sibling .frm.
        assertEquals(8, officeRows.size());
        assertEquals(lines(Cli.run("--csv", offices).out()), officeRows);
    }

    /** A copy of a .frm, under its own name, with each byte run {@code fromTo[i]} replaced by {@code fromTo[i + 1]}. */
    private static Path patched(Path dir, Path frm, byte[]... fromTo) throws Exception {
        // ISO-8859-1 maps each byte to one character and back, so byte runs can be replaced
        // through String operations without changing other bytes.
        String text = Files.readString(frm, StandardCharsets.ISO_8859_1);
        for (int i = 0; i < fromTo.length; i += 2) {
            String from = new String(fromTo[i], StandardCharsets.ISO_8859_1);
            // Each run must occur in the file, so a patch that matches nothing fails instead of
            // passing silently.
            assertTrue(text.contains(from));
            // replace() changes every occurrence; runs come in from/to pairs, so fromTo must have
            // an even length.
            text = text.replace(from, new String(fromTo[i + 1], StandardCharsets.ISO_8859_1));
        }
        // The copy keeps the .frm's parent folder name and file name inside the temporary
        // directory.
        return Files.writeString(Files.createDirectories(dir.resolve(frm.getParent().getFileName())).resolve(frm.getFileName()),
                text, StandardCharsets.ISO_8859_1);
    }

    /**
     * Encodes a value little-endian: size 4 writes a float, any other size writes a double.
     */
    private static byte[] le(int size, double value) {
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        // A size other than 4 or 8 makes putDouble overflow or leave unused bytes.
        return (size == 4 ? b.putFloat((float) value) : b.putDouble(value)).array();
    }

    @Test
    void frmDdlKeepsCollationsCommentsScalesAndValidSyntax(@TempDir Path dir) throws Exception {
        Path frmdump = Cli.data("dbsake/frmdump");
        // The column-level collation must survive into the printed DDL.
        assertTrue(Cli.run("--print-frm", "--frm", frmdump.resolve("staff.frm")).out()
                .contains("  `password` varchar(40) COLLATE utf8_bin DEFAULT NULL,\n"));
        String floats = Cli.run("--print-frm", "--frm", patched(dir, frmdump.resolve("float_test.frm"),
                le(4, 3.142), le(4, 0.0001), le(8, 3.14159265359), le(8, 1e-20))).out();
        assertTrue(floats.contains("  `c` float(4,3) unsigned zerofill DEFAULT '0.000',\n"
                + "  `d` double(13,12) unsigned DEFAULT '0.000000000000'\n"), floats);
        byte[] ascii = "example prefix index on column a".getBytes(StandardCharsets.US_ASCII);
        byte[] backslash = ascii.clone();
        // The last character of the ascii comment becomes a backslash.
        backslash[backslash.length - 1] = '\\';
        String escaped = Cli.run("--print-frm", "--frm", patched(dir, frmdump.resolve("char_varchar_test.frm"), ascii, backslash,
                "foo bar baz".getBytes(StandardCharsets.US_ASCII), "foo'bar\\baz".getBytes(StandardCharsets.US_ASCII))).out();
        // The comment's trailing backslash must be doubled, or it would escape the closing quote.
        assertTrue(escaped.contains(" COMMENT 'example prefix index on column \\\\'\n"), escaped);
        // A default holding a quote and a backslash gets each escaped with a backslash.
        assertTrue(escaped.contains("  `a` varchar(64) DEFAULT 'foo\\'bar\\\\baz',\n"), escaped);
        // the only key of country.frm names no usable column, so no key is written
        byte[] country = Files.readAllBytes(frmdump.resolve("country.frm"));
        // The offset is the 16-bit little-endian value of bytes 6 and 7 plus 14; writing 0 there
        // leaves the key with no usable column.
        country[(country[6] & 0xFF | (country[7] & 0xFF) << 8) + 14] = 0; // field number of the key's only part
        Path noKeyFrm = Files.write(Files.createDirectories(dir.resolve("nokey")).resolve("country.frm"), country);
        String noKey = Cli.run("--print-frm", "--frm", noKeyFrm).out();
        // The column list must end right after the last column, with no KEY line or dangling
        // comma.
        assertTrue(noKey.contains(" ON UPDATE CURRENT_TIMESTAMP\n) ENGINE="), noKey);
        // column comments and TIMESTAMP defaults of a 5.7 .frm reach the DDL of its .ibd
        assertTrue(Cli.run(MYSQL57.resolve("mysql/gtid_executed.ibd")).out()
                .contains("  `interval_end` bigint(20) NOT NULL COMMENT 'Last number of interval.',\n"));
        assertTrue(Cli.run(MYSQL57.resolve("mysql/engine_cost.ibd")).out()
                .contains("  `last_update` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,\n"));
    }

    @Test
    void myIsamDataFileWithItsFrm() {
        Path myd = SHOP.resolve("legacy.MYD");
        // Given a .MYD alone, the tool finds its sibling .frm and prints the DDL.
        assertTrue(Cli.run(myd).out().contains("CREATE TABLE `legacy` (\n  `id` int(11) NOT NULL,\n  `code` varchar(20) NOT NULL,"));
        assertEquals(inserts("`shop`.`legacy`", List.of("(1, 'ALPHA', 10);", "(2, 'BETA', -5);", "(3, 'GAMMA', NULL);",
                "(4, 'DELTA-ÄÖÜ', 2147483647);", "(5, '', 0);")), lines(Cli.run("--sql", myd).out()));
        // The same .frm passed with --frm gives CSV with \N for the NULL quantity.
        assertEquals(List.of("\"id\",\"code\",\"qty\"", "1,\"ALPHA\",10", "2,\"BETA\",-5", "3,\"GAMMA\",\\N",
                "4,\"DELTA-ÄÖÜ\",2147483647", "5,\"\",0"),
                lines(Cli.run("--csv", "--frm", SHOP.resolve("legacy.frm"), myd).out()));
        // packed records with ENUM columns: the 48 routines of the sys schema
        List<String> proc = lines(Cli.run("--sql", MYSQL57.resolve("mysql/proc.MYD")).out());
        // The packed-record table yields 48 rows.
        assertEquals(48, proc.size());
        assertTrue(proc.getFirst().startsWith("INSERT INTO `mysql`.`proc` VALUES ('sys', 'extract_schema_from_file_name', "
                + "'FUNCTION', 'extract_schema_from_file_name', 'SQL', 'NO_SQL', 'YES', 'INVOKER', "));
    }

    @Test
    void myIsamRecordSplitOverTwoBlocksAndVarcharOver255Bytes(@TempDir Path dir) throws Exception {
        List<String> rows = inserts("`shop`.`legacy`", List.of("(1, 'ALPHA', 10);", "(2, 'BETA', -5);",
                "(3, 'GAMMA', NULL);", "(4, 'DELTA-ÄÖÜ', 2147483647);", "(5, '', 0);"));
        // record 1 (a type 3 block) rewritten as a 20-byte type 5 first block and a type 7 continuation after it
        byte[] myd = Files.readAllBytes(SHOP.resolve("legacy.MYD"));
        // Bytes 1 and 2 of the first block header hold the record length, read big-endian.
        int length = ((myd[1] & 0xff) << 8) | (myd[2] & 0xff);
        // 16 spare bytes are more than the new layout adds; the buffer is trimmed to its position
        // when written.
        java.nio.ByteBuffer split = java.nio.ByteBuffer.allocate(myd.length + 16);
        // Type 5 header: length, the 7 bytes held here, an 8-byte position of 20, then 7 data
        // bytes; 1 + 2 + 2 + 8 + 7 = 20 bytes, so the continuation starts at offset 20.
        split.put((byte) 5).putShort((short) length).putShort((short) 7).putLong(20).put(myd, 4, 7);
        // The type 7 block holds the remaining length − 7 data bytes, which start at offset 11 of
        // the original file, after its 4-byte header and the 7 bytes already copied.
        split.put((byte) 7).putShort((short) (length - 7)).put(myd, 11, length - 7);
        // Skips the original first block (4-byte header, length bytes and myd[3] more) and copies
        // the rest of the file unchanged.
        split.put(myd, 4 + length + (myd[3] & 0xff), myd.length - 4 - length - (myd[3] & 0xff));
        Path table = Files.createDirectory(dir.resolve("shop"));
        // The .frm goes into a folder named shop so the output keeps the `shop` schema.
        Files.copy(SHOP.resolve("legacy.frm"), table.resolve("legacy.frm"));
        Files.write(table.resolve("legacy.MYD"), Arrays.copyOf(split.array(), split.position()));
        assertEquals(rows, lines(Cli.run("--sql", table.resolve("legacy.MYD")).out()));
        // `code` widened to 300 bytes: short values keep their 1-byte packed length
        byte[] frm = Files.readAllBytes(SHOP.resolve("legacy.frm"));
        // 44 + 1 × 256 = 300, the new little-endian width of `code`.
        frm[1008] = 44;
        frm[1009] = 1;
        Files.write(table.resolve("legacy.frm"), frm);
        // The original .MYD replaces the split one, so this case tests only the wider column.
        Files.copy(SHOP.resolve("legacy.MYD"), table.resolve("legacy.MYD"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        assertEquals(rows, lines(Cli.run("--sql", table.resolve("legacy.MYD")).out()));
    }

    @Test
    void singlePageWithFrmOrTableDdl(@TempDir Path dir) throws Exception {
        byte[] ibd = Files.readAllBytes(SHOP.resolve("orders.ibd"));
        Path page = dir.resolve("orders.page");
        // Bytes 3 × 16384 to 4 × 16384, the fourth 16 KiB page of orders.ibd, are written as a
        // standalone page file.
        Files.write(page, Arrays.copyOfRange(ibd, 3 * 16384, 4 * 16384));
        List<String> rows = lines(Cli.run("--sql", "--frm", SHOP.resolve("orders.frm"), page).out());
        assertEquals(8, rows.size());
        // The page alone yields all 8 live orders, named with the schema from the .frm.
        assertEquals("INSERT INTO `shop`.`orders` VALUES (1, 1, '2024-01-05', 120.00, 'shipped');", rows.getFirst());
        // With DDL text the name is unqualified, and --delete only finds the same two deleted
        // orders on the page.
        assertEquals(List.of("INSERT INTO `orders` VALUES (3, 2, '2024-02-01', 9.99, 'cancelled');",
                "INSERT INTO `orders` VALUES (7, 5, '2024-03-02', 77.77, 'refunded');"),
                lines(Cli.run("--sql", "--delete", "only", "--table-ddl", dumpDdl("orders"), page).out()));
    }
}
