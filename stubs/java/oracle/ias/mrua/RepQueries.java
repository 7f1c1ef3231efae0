package oracle.ias.mrua;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Stand-in for the directory server that holds the schemas' passwords, which can't be had here.
 * Its entries are read from stubs/directory.properties: the administrator and its password, and
 * a password for each schema of each database, under "schema/dbGlobalName".
 */
public class RepQueries
{
  public String getDBSchemaPassword(String host, String port, String administrator,
                                    String administratorPassword, String schema,
                                    String dbGlobalName) throws IOException, NamingException
  {
    Properties entries = new Properties();
    try (Reader in = new FileReader("stubs/directory.properties"))
    {
      entries.load(in);
    }
    if (!entries.getProperty("administrator").equals(administrator)
        || !entries.getProperty("administrator.password").equals(administratorPassword))
      throw new AuthenticationException("Directory refused " + administrator);
    String password = entries.getProperty(schema + "/" + dbGlobalName);
    if (password == null)
      throw new NameNotFoundException("No directory entry for " + schema + " of " + dbGlobalName);
    return password;
  }
}
