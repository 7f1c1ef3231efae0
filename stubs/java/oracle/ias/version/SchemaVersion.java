package oracle.ias.version;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in for the schema version registry library, whose database can't be had here. It keeps
 * the registry's rows for the run, seeded from stubs/registry.properties, and shows each change on
 * the console.
 */
public class SchemaVersion
{
  /** The rows by "NAMESPACE.COMP_ID": {schema, version, status}. */
  public static final Map<String, String[]> ROWS = load("stubs/registry.properties");

  private String mNamespace;

  /**
   * All four arguments are ignored and no database is reached, unlike the library, which uses them
   * to reach the registry's database; every change lives only in ROWS for the run.
   */
  public SchemaVersion(String user, String password, String connectString, String type)
  {
  }

  private static Map<String, String[]> load(String fileName)
  {
    Properties seed = new Properties();
    try (Reader in = new FileReader(fileName))
    {
      seed.load(in);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
    Map<String, String[]> rows = new TreeMap<>();
    for (String key : seed.stringPropertyNames())
      rows.put(key, seed.getProperty(key).split(",", -1));
    return rows;
  }

  public void setMRCNamespace(String namespace)
  {
    mNamespace = namespace;
  }

  public String getMRCNamespaceForSchema(String schema)
  {
    for (Map.Entry<String, String[]> row : ROWS.entrySet())
      if (row.getValue()[0].equalsIgnoreCase(schema))
        return row.getKey().substring(0, row.getKey().indexOf('.'));
    throw new IllegalStateException("Schema not in the registry: " + schema);
  }

  public void setComponentUpgrading(String compId, String schema)
  {
    String[] row = ROWS.computeIfAbsent(mNamespace + "." + compId, k -> new String[3]);
    row[0] = schema;
    change(compId, row, "UPGRADING");
  }

  public void setComponentUpgraded(String compId, String version)
  {
    String[] row = row(compId);
    row[1] = version;
    change(compId, row, "UPGRADED");
  }

  public void setComponentValid(String compId)
  {
    change(compId, row(compId), "VALID");
  }

  public void setComponentInvalid(String compId)
  {
    change(compId, row(compId), "INVALID");
  }

  private String[] row(String compId)
  {
    String[] row = ROWS.get(mNamespace + "." + compId);
    if (row == null)
      throw new IllegalStateException("No registry row for " + mNamespace + "." + compId);
    return row;
  }

  private void change(String compId, String[] row, String status)
  {
    row[2] = status;
    System.out.println("Registry: " + mNamespace + "." + compId + " schema " + row[0] + ", version "
                       + row[1] + ", status " + row[2]);
  }
}
