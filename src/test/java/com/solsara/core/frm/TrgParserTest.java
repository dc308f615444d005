/*
 * Checks the text-file readers of pre-8.0 MySQL and MariaDB data directories. FrmViewParser turns
 * view .frm files into CREATE VIEW text, checked against expected dumps and the file's own md5.
 * TrgParser turns .TRG files into per-trigger statements, SQL modes and a replayable script. Both
 * readers' file-type probes are tried against files of the other kind.
 */
package com.solsara.core.frm;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** View .frm and .TRG text files of MySQL 5.x / MariaDB. */
class TrgParserTest {
    private static final Path DATA = Path.of("../shared/testdata");
    private static final Path SHOP = DATA.resolve("mariadb/datadir/shop");

    @Test
    void viewFrmGivesTheServersCreateView() throws IOException {
        Path frmdump = DATA.resolve("dbsake/frmdump");
        for (String view : List.of("actor_info", "customer_list", "film_list", "nicer_but_slower_film_list",
                "sales_by_film_category", "sales_by_store", "staff_list")) {
            FrmViewParser.FrmView parsed = FrmViewParser.parseFile(frmdump.resolve(view + ".frm"));
            // The expected file is stripped, so a trailing newline in it does not fail the
            // comparison.
            assertEquals(Files.readString(frmdump.resolve(view + ".expected.sql")).strip(), parsed.toDdl(false), view);
            assertEquals(parsed.storedMd5(), parsed.computedMd5(), view + ": md5 of the unescaped query");
        }

        FrmViewParser.FrmView big = FrmViewParser.parseFile(SHOP.resolve("big_customers.frm"));
        assertEquals("shop", big.schema());
        assertNull(big.checkOption());
        // Only the start is pinned, so the select body that follows may be printed in any form.
        assertTrue(big.toDdl(true).startsWith("CREATE ALGORITHM=UNDEFINED DEFINER=`root`@`localhost` SQL SECURITY "
                + "DEFINER VIEW `shop`.`big_customers` AS select "), big.toDdl(true));
        assertTrue(FrmViewParser.isViewFile(SHOP.resolve("big_customers.frm")));
        // customers.frm shares the .frm extension with the view file, so isViewFile has to decide
        // from the file's content, not its name.
        assertFalse(FrmViewParser.isViewFile(SHOP.resolve("customers.frm")));
        assertFalse(FrmViewParser.isViewFile(SHOP.resolve("orders.TRG")));
    }

    @Test
    void trgFileGivesEachTriggerUnderItsSqlMode() throws IOException {
        assertTrue(TrgParser.isTrgFile(SHOP.resolve("orders.TRG")));
        assertFalse(TrgParser.isTrgFile(SHOP.resolve("big_customers.frm")));

        TrgParser.TriggerFile orders = TrgParser.parseFile(SHOP.resolve("orders.TRG"));
        assertEquals("orders", orders.tableName());
        assertEquals(2, orders.statements().size());
        assertEquals("STRICT_TRANS_TABLES,ERROR_FOR_DIVISION_BY_ZERO,NO_AUTO_CREATE_USER,NO_ENGINE_SUBSTITUTION",
                orders.sqlModes().getFirst());
        // The trigger text keeps its stored line breaks and two-space indentation.
        assertEquals("CREATE DEFINER=`root`@`localhost` TRIGGER orders_bi BEFORE INSERT ON orders FOR EACH ROW\n"
                + "BEGIN\n  SET NEW.status = LOWER(NEW.status);\nEND", orders.statements().getFirst());
        String ddl = orders.toDdl();
        // The script saves the session SQL_MODE in a user variable before switching to the
        // trigger's own mode.
        assertTrue(ddl.startsWith("SET @SOLSARA_OLD_OBJECT_SQL_MODE=@@SESSION.SQL_MODE;\nSET SESSION SQL_MODE='STRICT_"), ddl);
        // Bodies containing semicolons are ended with $$ under a changed delimiter, and the
        // delimiter is set back to ; afterwards.
        assertTrue(ddl.contains("  END IF;\nEND\n$$\nDELIMITER ;\n"), ddl);
        assertTrue(ddl.endsWith("\n"), ddl);

        TrgParser.TriggerFile sysConfig = TrgParser.parseFile(DATA.resolve("mysqltest-mysql57-datadir/sys/sys_config.TRG"));
        // Empty stored modes come back as empty strings, one per trigger here, rather than being
        // dropped or nulled.
        assertEquals(List.of("", ""), sysConfig.sqlModes());
        // The lowercase "on" shows the statement is passed through as written, not re-rendered.
        assertTrue(sysConfig.statements().get(1).startsWith("CREATE DEFINER=`mysql.sys`@`localhost` TRIGGER "
                + "sys_config_update_set_user BEFORE UPDATE on sys_config"), sysConfig.statements().get(1));
    }
}
