package oracle.ias.update.plugin;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Map;

import oracle.ias.mrua.ResourceBundleManager;
import oracle.ias.update.UpgradeLogger;
import oracle.ias.update.plan.PlanStep;

/**
 * Stand-in for the update host's plug-in base, through which the host creates plug-ins. Settings
 * come from the plan step; progress is shown on the console and the last values are kept.
 */
public abstract class UpgradePlugin
{
  public enum PluginStatus { SUCCESS, FAILURE, ALREADY_UPGRADED }

  protected UpgradeLogger m_logger = new UpgradeLogger(getClass().getName());
  private final PlanStep mStep;
  private final Map<String, Connection> mConnections = new HashMap<>();
  private int mProgressPercent = 0;
  private String mProgressText = "";

  public UpgradePlugin(PlanStep step)
  {
    mStep = step;
  }

  public abstract PluginStatus examine();

  public abstract PluginStatus upgrade();

  public String getComponentOracleHome() { return mStep.getSetting("component.oracle.home"); }
  public String getUpgradeDirectory() { return mStep.getSetting("upgrade.directory"); }
  public String getLogDirectory() { return mStep.getSetting("log.directory"); }
  public String getSchemaName(String tag) { return mStep.getSetting(tag + ".schema"); }
  public String getSchemaPassword(String tag) { return mStep.getSetting(tag + ".schema.password"); }
  public String getDBAName(String tag) { return mStep.getSetting(tag + ".dba"); }
  public String getDBAPassword(String tag) { return mStep.getSetting(tag + ".dba.password"); }
  public String getConnectionString(String tag) { return mStep.getSetting(tag + ".connect"); }

  public Connection getDBAConnection(String tag) { return connection("dba/" + tag); }
  public Connection getSchemaConnection(String tag) { return connection("schema/" + tag); }

  /** The database can't be had: the host's connection for name, of which only close works. */
  private Connection connection(String name)
  {
    return mConnections.computeIfAbsent(name, k -> {
      boolean[] closed = {false};
      // Only close and isClosed are served; every other Connection method, such as createStatement
      // or prepareStatement, throws SQLFeatureNotSupportedException, unlike a real JDBC
      // connection, which supports them.
      return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
        new Class<?>[] {Connection.class}, (proxy, method, args) -> {
          switch (method.getName())
          {
            case "close":
              closed[0] = true;
              return null;
            case "isClosed":
              return closed[0];
            default:
              throw new SQLFeatureNotSupportedException(method.getName());
          }
        });
    });
  }

  public void setProgressPercent(int percent)
  {
    mProgressPercent = percent;
    System.out.println("Progress: " + percent + "%");
  }

  public int getProgressPercent() { return mProgressPercent; }

  public void setProgressText(String text)
  {
    mProgressText = text;
    System.out.println("Progress: " + text);
  }

  public String getProgressText() { return mProgressText; }

  public String getPluginsString(String key, Object[] args)
  {
    return ResourceBundleManager.getPluginsString(key, args);
  }
}
