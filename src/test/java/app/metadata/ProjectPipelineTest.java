/*
 * Runs the recovery steps end to end on files from the shared test data, then reopens the project
 * store to check what was recorded. recover creates a project, registers each input as a pending
 * scan source, scans each one into a per-project pages directory through a PageExtractor, and then
 * imports table metadata, choosing MetadataImporter or SysTableLoader by the version string. The
 * tests read schemas, tables, columns and index flags back through ProjectDatabase, partly with
 * raw SQL on its connection. Two further tests drive PageScan alone: one checks that an interrupt
 * stops a scan, the other that pages with the legacy checksum are kept.
 */
package app.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.channels.ClosedByInterruptException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Recovery Wizard's pipeline (RecoveryWizardDialog.startRecovery) on real data, read back through the store. */
class ProjectPipelineTest {

    /**
     * Relative path, resolved against the working directory the tests run in.
     */
    private static final Path DATA = Path.of("../shared/testdata");

    @TempDir
    Path work;

    @BeforeEach
    void useTempProjectsDir() {
        // Every project file of a test lands under its own temp dir, so listProjects sees only the
        // projects that test created.
        System.setProperty(ProjectDatabase.PROJECTS_DIR_PROPERTY, work.resolve("projects").toString());
    }

    @AfterEach
    void restoreProjectsDir() {
        System.clearProperty(ProjectDatabase.PROJECTS_DIR_PROPERTY);
    }

    /** The steps of RecoveryWizardDialog.startRecovery, with ./pages under the temp dir. */
    private long recover(String mysqlVersion, List<Path> inputs) throws Exception {
        try (ProjectDatabase project = ProjectDatabase.create("Recovery_test")) {
            // Page size 16384 matches the page size given to the scan options below.
            project.saveSettings(mysqlVersion, 16384, "files");
            for (Path p : inputs) {
                // Files whose name starts with ibdata are registered with kind ibdata; every other
                // file, whatever its extension, with kind ibd.
                String kind = p.getFileName().toString().startsWith("ibdata") ? "ibdata" : "ibd";
                // Each source is stored as pending; the loop below reads them back through
                // sources() to get their stored ids.
                project.addSource(new ScanSource(0L, project.projectId(), p.toAbsolutePath().toString(),
                        Files.size(p), kind, "pending", 0, 0L, null, null));
            }
            // Pages go to work/pages/<projectId>, so the project must exist before its directory
            // can be named and recorded.
            Path pagesDir = work.resolve("pages").resolve(String.valueOf(project.projectId()));
            Files.createDirectories(pagesDir);
            project.setPagesDir(pagesDir.toString());
            project.setStatus("scanning");
            // Settings, sources and the scanning status are committed before any scan starts.
            project.commit();

            ScanOptions options = ScanOptions.builder().pageSize(16384).verbose(false).build();
            for (ScanSource src : project.sources()) {
                project.updateSourceStatus(src.id(), "scanning", null);
                // A fresh extractor for each source, so the pageCount passed on for a source
                // counts pages from this extractor alone.
                PageExtractor extractor = new PageExtractor(pagesDir, project, true);
                // The progress callback discards its updates; the sink ties each extracted page to
                // this source's id.
                new PageScan(options, progress -> { }).run(Path.of(src.path()), extractor.sinkFor(src.id()));
                // finish runs after the scan returns and before pageCount is read for the source
                // result.
                extractor.finish();
                project.updateSourceStatus(src.id(), "completed", null);
                project.updateSourceResult(src.id(), src.size(), extractor.pageCount());
                project.commit();
            }
            // Only the first character decides: 8.0 takes the MetadataImporter path, 5.7 the
            // SysTableLoader path.
            if (mysqlVersion.startsWith("8")) {
                new MetadataImporter(project, pagesDir).importAll(false);
            } else {
                new SysTableLoader(project, pagesDir).load();
            }
            project.setStatus("completed");
            project.commit();
            // The id is read before try-with-resources closes the store, and the tests reopen the
            // project by this id.
            return project.projectId();
        }
    }

    private static Map<String, ProjectTable> tablesByName(ProjectDatabase db, Schema schema) throws Exception {
        // Collectors.toMap throws IllegalStateException if two tables in the schema share a name.
        return db.listTablesBySchema(schema.id()).stream().collect(Collectors.toMap(ProjectTable::name, Function.identity()));
    }

    private static List<String> columnNames(ProjectDatabase db, ProjectTable table) throws Exception {
        return db.listColumns(table.id()).stream().map(ColumnRecord::name).toList();
    }

    /** index name -> is_unique as stored */
    private static Map<String, Boolean> uniqueFlags(ProjectDatabase db, ProjectTable table) throws Exception {
        // The TreeMap orders names, but the tests compare against Map.of, whose equality ignores
        // order.
        Map<String, Boolean> flags = new TreeMap<>();
        // Reads the indexes table directly through the store's connection; is_unique is stored as
        // an integer and any non-zero value counts as unique.
        try (PreparedStatement ps = db.connection().prepareStatement("SELECT name, is_unique FROM indexes WHERE table_id = ?")) {
            ps.setLong(1, table.id());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) flags.put(rs.getString(1), rs.getInt(2) != 0);
            }
        }
        return flags;
    }

    @Test
    void mysql8IbdFilesGiveSdiTables() throws Exception {
        List<Path> files;
        try (Stream<Path> list = Files.list(DATA.resolve("innodb_ruby/sakila/8.0/sakila"))) {
            // Sorted so the sources are registered and scanned in file-name order.
            files = list.filter(p -> p.toString().endsWith(".ibd")).sorted().toList();
        }
        // Version 8.0, so recover imports through MetadataImporter.
        long id = recover("8.0", files);

        List<ProjectInfo> projects = ProjectDatabase.listProjects();
        // Only this test's project exists in the temp projects dir.
        assertEquals(1, projects.size());
        assertEquals(id, projects.getFirst().id());
        assertEquals("completed", projects.getFirst().status());
        assertEquals("8.0", projects.getFirst().mysqlVersion());

        try (ProjectDatabase db = ProjectDatabase.open(id)) {
            // SDI pages were extracted (checksums of real pages accepted)
            assertFalse(db.listPagesByType(17853).isEmpty());
            // Every source finished its scan and contributed at least one page.
            assertTrue(db.listScanSources().stream().allMatch(s -> "completed".equals(s.status()) && s.pageCount() > 0));

            List<Schema> schemas = db.listSchemas();
            assertEquals(List.of("sakila"), schemas.stream().map(Schema::name).toList());
            Map<String, ProjectTable> tables = tablesByName(db, schemas.getFirst());
            for (String t : List.of("actor", "address", "category", "city", "country", "customer", "film",
                    "film_actor", "film_category", "film_text", "inventory", "language", "staff", "store")) {
                assertTrue(tables.containsKey(t), t);
            }
            ProjectTable actor = tables.get("actor");
            assertEquals("Dynamic", actor.rowFormat());
            assertEquals(List.of("actor_id", "first_name", "last_name", "last_update"), columnNames(db, actor));
            // The DDL is checked by fragments, with the full DDL text as the failure message.
            assertTrue(actor.ddl().contains("`first_name` varchar(45) NOT NULL"), actor.ddl());
            assertTrue(actor.ddl().contains("PRIMARY KEY (`actor_id`)"), actor.ddl());
            ColumnRecord rating = db.listColumns(tables.get("film").id()).stream()
                    .filter(c -> c.name().equals("rating")).findFirst().orElseThrow();
            assertEquals("enum('G','PG','PG-13','R','NC-17')", rating.dataType());
            assertEquals("G", rating.defaultValue());
            // store has a unique primary key, one unique secondary index and one non-unique one.
            assertEquals(Map.of("PRIMARY", true, "idx_unique_manager", true, "idx_fk_address_id", false),
                    uniqueFlags(db, tables.get("store")));
        }
    }

    @Test
    void mysql57IbdWithFrmKeepsKeyColumnsAndUniqueKeys() throws Exception {
        // A file from a 5.7 data directory run through the 8.0 path of recover, so
        // MetadataImporter reads it.
        long id = recover("8.0", List.of(DATA.resolve("mysqltest-mysql57-datadir/mysql/help_category.ibd")));
        try (ProjectDatabase db = ProjectDatabase.open(id)) {
            // The table is looked up in the first schema listed.
            ProjectTable table = tablesByName(db, db.listSchemas().getFirst()).get("help_category");
            assertEquals(List.of("help_category_id", "name", "parent_category_id", "url"), columnNames(db, table));
            assertEquals(Map.of("PRIMARY", true, "name", true), uniqueFlags(db, table));
        }
    }

    @Test
    void ibdataGivesSysTables() throws Exception {
        // Version 5.7, so SysTableLoader builds the dictionary from this single ibdata1 file.
        long id = recover("5.7", List.of(DATA.resolve("mariadb/datadir/ibdata1")));

        assertEquals(List.of(id), ProjectDatabase.listProjects().stream().map(ProjectInfo::id).toList());
        try (ProjectDatabase db = ProjectDatabase.open(id)) {
            List<Schema> schemas = db.listSchemas();
            // Sorted names put hr at index 0, mysql at 1 and shop at 2, the indexes used below.
            assertEquals(List.of("hr", "mysql", "shop"), schemas.stream().map(Schema::name).toList());
            Map<String, ProjectTable> shop = tablesByName(db, schemas.get(2));
            assertEquals(List.of("customers", "notes", "old_stuff", "orders"), shop.keySet().stream().sorted().toList());

            assertEquals(Map.of("PRIMARY", true, "commit_id", true, "begin_timestamp", false, "commit_timestamp", false),
                    uniqueFlags(db, tablesByName(db, schemas.get(1)).get("transaction_registry")));

            ProjectTable customers = shop.get("customers");
            assertEquals(18L, customers.internalTableId());
            assertEquals(5, customers.spaceId());
            assertFalse(customers.deleted());
            assertEquals(List.of("id", "name", "balance", "signup_date", "last_login", "notes", "tier"),
                    columnNames(db, customers));

            ProjectTable orders = shop.get("orders");
            // The DDL opens with the first column on its own indented line and closes with the
            // primary key and the row format.
            assertTrue(orders.ddl().startsWith("CREATE TABLE `orders` (\n  `order_id` INT NOT NULL,"), orders.ddl());
            assertTrue(orders.ddl().endsWith("PRIMARY KEY (`order_id`)\n) ROW_FORMAT=Dynamic;"), orders.ddl());

            // dropped table and dropped schema: delete-marked in SYS_TABLES
            ProjectTable oldStuff = shop.get("old_stuff");
            assertTrue(oldStuff.deleted());
            assertEquals(21L, oldStuff.internalTableId());
            assertEquals(8, oldStuff.spaceId());
            // employees sits in the hr schema, which is itself dropped, yet its columns are still
            // recovered.
            ProjectTable employees = tablesByName(db, schemas.getFirst()).get("employees");
            assertTrue(employees.deleted());
            assertEquals(List.of("emp_id", "full_name", "salary", "hired"), columnNames(db, employees));
        }
    }

    @Test
    void scanStopsWhenInterrupted() throws Exception {
        // the wizard's cancel(true) interrupts the worker thread during the scan
        List<PageScan.ScannedPage> pages = new ArrayList<>();
        // A null progress listener is accepted by PageScan here.
        PageScan scan = new PageScan(ScanOptions.builder().build(), null);
        try {
            // The sink sets the interrupt flag on the first page; the scan's next read on an
            // interruptible channel closes it and throws ClosedByInterruptException.
            assertThrows(ClosedByInterruptException.class, () -> scan.run(DATA.resolve("mariadb/datadir/ibdata1"), page -> {
                pages.add(page);
                Thread.currentThread().interrupt();
            }));
        } finally {
            // Thread.interrupted clears the flag so it does not leak into later tests run on the
            // same thread.
            Thread.interrupted();
        }
        // The interrupt stops the scan before a second page reaches the sink.
        assertEquals(1, pages.size());
    }

    @Test
    void pagesWithTheLegacyInnodbChecksumAreKept() throws Exception {
        List<PageScan.ScannedPage> pages = new ArrayList<>();
        new PageScan(ScanOptions.builder().build(), null).run(DATA.resolve("idb-utils/city2.ibd"), pages::add);
        // All 7 pages of the file reach the sink; none is dropped for carrying the older checksum
        // form.
        assertEquals(7, pages.size());
    }
}
