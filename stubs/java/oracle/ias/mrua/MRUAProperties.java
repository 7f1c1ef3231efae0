package oracle.ias.mrua;

import java.util.Properties;

import oracle.ias.upgrade.Environment;

/**
 * Stand-in for the mrua host's settings, read from a settings file (stubs/mrua.properties for the
 * example). getCmdEnv gives the Environment made from the same settings.
 */
public class MRUAProperties
{
  private final Properties mSettings;
  private final Environment mCmdEnv;

  public MRUAProperties(Properties settings)
  {
    mSettings = settings;
    mCmdEnv = new Environment(get("log.dir"), Boolean.parseBoolean(get("patch.mode")));
  }

  private String get(String key)
  {
    return mSettings.getProperty(key);
  }

  public Environment getCmdEnv() { return mCmdEnv; }
  public String getOracleHome() { return get("oracle.home"); }
  public String getRepcaOracleHome() { return get("repca.oracle.home"); }
  public String getSYSUserName() { return get("sys.user"); }
  public String getSYSPassword() { return get("sys.password"); }
  public String getDBConnectString() { return get("db.connect"); }
  public String getDBGlobalName() { return get("db.global.name"); }
  public String getTargetUserName() { return get("target.user"); }
  public String getTargetPassword() { return get("target.password"); }
  public String getTargetMrc() { return get("target.mrc"); }
  public String getOIDHost() { return get("oid.host"); }
  public String getOIDSSLPort() { return get("oid.ssl.port"); }
  public String getOIDAdministrator() { return get("oid.admin"); }
  public String getOIDAdministratorPassword() { return get("oid.admin.password"); }
}
