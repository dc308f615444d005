/*
 * Turns a list of SDI tables into indented JSON, and narrows the list by schema and table name.
 * The pretty-JSON path first copies each table's ddObject and all its nested records into ordered
 * maps and lists, then has the shared Jackson mapper write that tree. Null lists become empty
 * lists, and null entries inside them are dropped. Filtering returns a new Sdi and leaves this one
 * unchanged.
 */
package com.solsara.core.sdi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * sdi document root
 */
public record Sdi(
    List<SdiTable> tables
) {
  /**
   * A null argument gives an empty list, and any other list is copied into an unmodifiable list.
   * List.copyOf throws NullPointerException if any element is null.
   */
  public Sdi(List<SdiTable> tables) {
    this.tables = tables == null ? List.of() : List.copyOf(tables);
  }

  /**
   * The mapper is shared by all instances and only used to write, so it is configured once.
   * INDENT_OUTPUT makes the JSON multi-line and indented.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

  /**
   * Any failure while writing is rethrown as an unchecked IllegalStateException that keeps the
   * cause and its message.
   */
  public String toPrettyJson() {
    try {
      return MAPPER.writeValueAsString(toJsonSafeTables());
    } catch (Exception e) {
      throw new IllegalStateException("failed to serialize SDI to json: " + e.getMessage(), e);
    }
  }

  /**
   * Each table becomes a map with the single key "ddObject", so the JSON is an array of objects of
   * the form {"ddObject": {...}}.
   */
  private List<Map<String, Object>> toJsonSafeTables() {
    List<Map<String, Object>> out = new ArrayList<>(tables.size());
    for (SdiTable t : tables) {
      Map<String, Object> m = new LinkedHashMap<>();
      // A null table or a null ddObject yields a JSON null value rather than being skipped.
      m.put("ddObject", ddObjectToMap(t == null ? null : t.ddObject()));
      out.add(m);
    }
    return out;
  }

  /**
   * LinkedHashMap keeps insertion order, so the JSON keys appear in exactly the order of these
   * puts, whatever order the record declares.
   */
  private static Map<String, Object> ddObjectToMap(DdObject o) {
    if (o == null) return null;
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("name", o.name());
    m.put("mysqlVersionId", o.mysqlVersionId());
    m.put("schemaRef", o.schemaRef());
    m.put("tablespaceRef", o.tablespaceRef());
    m.put("engine", o.engine());
    m.put("rowFormat", o.rowFormat());
    m.put("collationId", o.collationId());
    m.put("sePrivateData", o.sePrivateData());
    m.put("options", o.options());
    m.put("comment", o.comment());
    m.put("columns", columnsToMaps(o.columns()));
    m.put("indexes", indexesToMaps(o.indexes()));
    m.put("foreignKeys", foreignKeysToMaps(o.foreignKeys()));
    m.put("checkConstraints", checkConstraintsToMaps(o.checkConstraints()));
    m.put("partitionDdl", o.partitionDdl());
    return m;
  }

  /**
   * A null list gives an empty JSON array, not null, and null entries are skipped, so the output
   * can be shorter than the input. The sibling converters below follow the same rule.
   */
  private static List<Map<String, Object>> columnsToMaps(List<DdColumn> cols) {
    if (cols == null) return List.of();
    List<Map<String, Object>> out = new ArrayList<>(cols.size());
    for (DdColumn c : cols) {
      if (c == null) continue;
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("name", c.name());
      m.put("type", c.type());
      m.put("isNullable", c.isNullable());
      m.put("isZerofill", c.isZerofill());
      m.put("isUnsigned", c.isUnsigned());
      m.put("isAutoIncrement", c.isAutoIncrement());
      m.put("isVirtual", c.isVirtual());
      m.put("hidden", c.hidden());
      m.put("ordinalPosition", c.ordinalPosition());
      m.put("charLength", c.charLength());
      m.put("numericPrecision", c.numericPrecision());
      m.put("numericScale", c.numericScale());
      m.put("datetimePrecision", c.datetimePrecision());
      m.put("collationId", c.collationId());
      m.put("hasNoDefault", c.hasNoDefault());
      m.put("defaultValue", c.defaultValue());
      m.put("defaultValueUtf8", c.defaultValueUtf8());
      m.put("defaultValueNull", c.defaultValueNull());
      m.put("defaultOption", c.defaultOption());
      m.put("updateOption", c.updateOption());
      m.put("generationExpression", c.generationExpression());
      m.put("generationExpressionUtf8", c.generationExpressionUtf8());
      m.put("comment", c.comment());
      m.put("srsId", c.srsId());
      m.put("srsIdNull", c.srsIdNull());
      m.put("sePrivateData", c.sePrivateData());
      m.put("columnKey", c.columnKey());
      m.put("columnTypeUtf8", c.columnTypeUtf8());
      // Nested elements are expanded through the same null-tolerant conversion, giving each column
      // its own array of name objects.
      m.put("elements", elementsToMaps(c.elements()));
      out.add(m);
    }
    return out;
  }

  private static List<Map<String, Object>> elementsToMaps(List<DdElement> els) {
    if (els == null) return List.of();
    List<Map<String, Object>> out = new ArrayList<>(els.size());
    for (DdElement e : els) {
      if (e == null) continue;
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("name", e.name());
      out.add(m);
    }
    return out;
  }

  private static List<Map<String, Object>> indexesToMaps(List<DdIndex> indexes) {
    if (indexes == null) return List.of();
    List<Map<String, Object>> out = new ArrayList<>(indexes.size());
    for (DdIndex ix : indexes) {
      if (ix == null) continue;
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("name", ix.name());
      m.put("hidden", ix.hidden());
      m.put("isVisible", ix.isVisible());
      m.put("type", ix.type());
      m.put("rootPage", ix.rootPage());
      m.put("comment", ix.comment());
      m.put("algorithm", ix.algorithm());
      m.put("parserName", ix.parserName());
      m.put("elements", indexElementsToMaps(ix.elements()));
      out.add(m);
    }
    return out;
  }

  /**
   * Index elements keep their raw numbers. A non-index-column marker length of 0xFFFFFFFF is
   * written as the number 4294967295.
   */
  private static List<Map<String, Object>> indexElementsToMaps(List<DdIndexElement> elems) {
    if (elems == null) return List.of();
    List<Map<String, Object>> out = new ArrayList<>(elems.size());
    for (DdIndexElement e : elems) {
      if (e == null) continue;
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("columnOpx", e.columnOpx());
      m.put("length", e.length());
      m.put("hidden", e.hidden());
      m.put("order", e.order());
      m.put("expression", e.expression());
      out.add(m);
    }
    return out;
  }

  private static List<Map<String, Object>> foreignKeysToMaps(List<DdForeignKey> fks) {
    if (fks == null) return List.of();
    List<Map<String, Object>> out = new ArrayList<>(fks.size());
    for (DdForeignKey fk : fks) {
      if (fk == null) continue;
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("name", fk.name());
      m.put("referencedTableSchemaName", fk.referencedTableSchemaName());
      m.put("referencedTableName", fk.referencedTableName());
      m.put("updateRule", fk.updateRule());
      m.put("deleteRule", fk.deleteRule());
      m.put("elements", foreignKeyElementsToMaps(fk.elements()));
      out.add(m);
    }
    return out;
  }

  private static List<Map<String, Object>> foreignKeyElementsToMaps(List<DdForeignKeyElement> elems) {
    if (elems == null) return List.of();
    List<Map<String, Object>> out = new ArrayList<>(elems.size());
    for (DdForeignKeyElement e : elems) {
      if (e == null) continue;
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("columnOpx", e.columnOpx());
      m.put("referencedColumnName", e.referencedColumnName());
      out.add(m);
    }
    return out;
  }

  private static List<Map<String, Object>> checkConstraintsToMaps(List<DdCheckConstraint> constraints) {
    if (constraints == null) return List.of();
    List<Map<String, Object>> out = new ArrayList<>(constraints.size());
    for (DdCheckConstraint c : constraints) {
      if (c == null) continue;
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("name", c.name());
      m.put("checkClauseUtf8", c.checkClauseUtf8());
      m.put("enforced", c.enforced());
      out.add(m);
    }
    return out;
  }

  /**
   * best-effort filter by ddObject.schemaRef or ddObject.name prefix, and by ddObject.name or its suffix
   */
  public Sdi filterBySchemaAndTable(String schemaName, String tableName) {
    // A null or blank name disables that half of the filter. If both are blank, every table is
    // kept.
    String s = schemaName == null ? "" : schemaName;
    String t = tableName == null ? "" : tableName;
    List<SdiTable> filtered = new ArrayList<>();
    for (SdiTable st : tables) {
      // Every table and its ddObject must be non-null here. A null schemaRef or name compares as
      // the empty string.
      String schemaRef = Objects.toString(st.ddObject().schemaRef(), "");
      String objName = Objects.toString(st.ddObject().name(), "");
      // With t = "orders", the names "orders" and "shop/orders" match, but "shop/myorders" does
      // not, because the slash must come right before the table name.
      boolean tableOk = t.isBlank() || objName.equals(t) || objName.endsWith("/" + t);
      // With s = "shop", a table matches if its schemaRef is "shop" or its name starts with
      // "shop/". Table and schema tests must both pass.
      boolean schemaOk = s.isBlank() || schemaRef.equals(s) || objName.startsWith(s + "/");
      if (tableOk && schemaOk) {
        filtered.add(st);
      }
    }
    // The result goes through the constructor again, so it is copied into an unmodifiable list.
    return new Sdi(filtered);
  }
}
