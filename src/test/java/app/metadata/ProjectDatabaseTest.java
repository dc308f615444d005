/*
 * Exercises ProjectDatabase against a projects directory under a JUnit temp dir, named through a
 * system property that each test sets first and clears afterwards. The first test covers id
 * allocation, listing and opening a missing id; the second writes schemas, tables and a column,
 * commits, closes, and reads everything back through a fresh open to check the stored values.
 */
package app.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules of the project store: ids, missing files, deleted flags, partial metadata updates. */
class ProjectDatabaseTest {

    @TempDir
    Path work;

    @BeforeEach
    void useTempProjectsDir() {
        // Set before every test so that each one starts from an empty projects directory under its
        // own temp dir.
        System.setProperty(ProjectDatabase.PROJECTS_DIR_PROPERTY, work.resolve("projects").toString());
    }

    @AfterEach
    void restoreProjectsDir() {
        System.clearProperty(ProjectDatabase.PROJECTS_DIR_PROPERTY);
    }

    @Test
    void projectIdsAndMissingProjectFile() throws Exception {
        // A fresh directory holds no project files yet, so the list is empty.
        assertTrue(ProjectDatabase.listProjects().isEmpty());
        try (ProjectDatabase a = ProjectDatabase.create("a"); ProjectDatabase b = ProjectDatabase.create("b")) {
            // Ids are handed out 1, 2, and so on, in creation order.
            assertEquals(1, a.projectId());
            assertEquals(2, b.projectId());
        }
        // the Project Manager deletes project_<id>.db; the next id follows the highest file left
        Files.delete(work.resolve("projects/project_2.db"));
        try (ProjectDatabase c = ProjectDatabase.create("c")) {
            assertEquals(2, c.projectId());
        }
        // a keeps id 1 and c took id 2, so the list holds exactly these two names.
        assertEquals(List.of("a", "c"), ProjectDatabase.listProjects().stream().map(ProjectInfo::name).toList());

        assertThrows(SQLException.class, () -> ProjectDatabase.open(7));
        // Opening an unknown id fails without creating its file as a side effect.
        assertFalse(Files.exists(work.resolve("projects/project_7.db")));
    }

    @Test
    void schemasTablesAndColumnsKeepTheirValues() throws Exception {
        try (ProjectDatabase db = ProjectDatabase.create("p")) {
            long shop = db.findOrCreateSchema("shop", "sys_tables");
            // A second call for an existing name returns the same id; the different source type
            // passed here is not stored, as the sourceType check after reopening shows.
            assertEquals(shop, db.findOrCreateSchema("shop", "sdi"));
            long hr = db.findOrCreateSchema("hr", "sys_tables");
            assertNotEquals(shop, hr);
            db.updateSchemaDeleted(hr, true);

            // Id 0 is passed for the new row; the returned id is the one the later calls use.
            long live = db.insertTable(new ProjectTable(0, db.projectId(), shop, "orders", 19L, 6, 5, "Dynamic",
                    false, "sys_tables", "CREATE TABLE `orders` (...)", null, null, null));
            long dropped = db.insertTable(new ProjectTable(0, db.projectId(), hr, "employees", 22L, 9, 4, "Dynamic",
                    true, "sys_tables", null, null, null, null));
            assertNotEquals(live, dropped);

            // null keeps the old value
            db.updateTableMetadata(live, null, 6, null, null, "sys_tables+sdi");
            // One column with length null, precision 10, scale 2 and physical position 3; each
            // value comes back unchanged after reopening.
            db.insertColumns(List.of(new ColumnRecord(0, live, 1, "amount", "decimal(10,2)", 246, null, 10, 2,
                    false, false, false, null, null, null, false, false, null, null, 3)));
            // Committed before the store closes; every check below reads through a new open of the
            // same file.
            db.commit();
        }

        // Project p was the first one created in this empty directory, so its id is 1.
        try (ProjectDatabase db = ProjectDatabase.open(1)) {
            List<Schema> schemas = db.listSchemas();
            // Schemas come back ordered by name, hr before shop, so index 0 is the deleted one.
            assertEquals(List.of("hr", "shop"), schemas.stream().map(Schema::name).toList());
            assertTrue(schemas.get(0).deleted());
            assertFalse(schemas.get(1).deleted());
            assertEquals("sys_tables", schemas.get(1).sourceType());

            ProjectTable orders = db.findTableByName(schemas.get(1).id(), "orders");
            assertEquals(6, orders.spaceId());
            // After the metadata update the row reads space id 6 and column count 6, keeps its row
            // format and DDL, and has the new source type.
            assertEquals(6, orders.columnCount());
            assertEquals("Dynamic", orders.rowFormat());
            assertEquals("CREATE TABLE `orders` (...)", orders.ddl());
            assertEquals("sys_tables+sdi", orders.sourceType());
            assertFalse(orders.isDeleted());
            assertNull(orders.recoverableRows());
            // The employees table, inserted with its deleted flag set under hr, reads back as
            // deleted.
            assertTrue(db.listTablesBySchema(schemas.get(0).id()).getFirst().isDeleted());

            ColumnRecord amount = db.listColumns(orders.id()).getFirst();
            assertNull(amount.length());
            assertEquals(10, amount.precision());
            assertEquals(2, amount.scale());
            assertEquals(3, amount.physicalPos());
        }
    }
}
