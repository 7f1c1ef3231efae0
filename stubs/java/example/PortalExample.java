package example;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Properties;

import oracle.ias.mrua.MRUAProperties;
import oracle.ias.update.plan.PlanStep;
import oracle.ias.update.plugin.UpgradePlugin.PluginStatus;

/**
 * Example host, a stand-in that does a host's part and no more: loads a settings file, creates the
 * real plug-in and runs one of its steps.
 * Arguments: mrua precheck|upgrade SETTINGS [key=value ...], or update examine|upgrade SETTINGS
 * [key=value ...]; each key=value replaces that setting of the file.
 */
public class PortalExample
{
  /** The settings file's settings, each of changes ("key=value") replacing that setting. */
  public static Properties settings(String fileName, String... changes) throws IOException
  {
    Properties settings = new Properties();
    try (Reader in = new FileReader(fileName))
    {
      settings.load(in);
    }
    for (String change : changes)
    {
      String[] keyValue = change.split("=", 2);
      settings.setProperty(keyValue[0], keyValue[1]);
    }
    return settings;
  }

  public static void main(String[] args) throws Exception
  {
    Properties settings = settings(args[2], Arrays.copyOfRange(args, 3, args.length));
    if (args[0].equals("mrua"))
    {
      MRUAProperties env = new MRUAProperties(settings);
      oracle.ias.mrua.plugin.portal.PortalPlugin plugin =
        new oracle.ias.mrua.plugin.portal.PortalPlugin("Portal", "Portal", "schema", "INFO", env);
      int status = args[1].equals("upgrade") ? plugin.doUpgrade(env) : plugin.doPrecheck(env);
      System.out.println("Status: " + status + ", progress count: "
                         + env.getCmdEnv().getUpgradeProgress().getCurrentCount());
      System.exit(status);
    }
    oracle.ias.update.plugin.portal.PortalPlugin plugin =
      new oracle.ias.update.plugin.portal.PortalPlugin(new PlanStep(settings));
    PluginStatus status = args[1].equals("upgrade") ? plugin.upgrade() : plugin.examine();
    System.out.println("Status: " + status + ", progress: " + plugin.getProgressPercent() + "% "
                       + plugin.getProgressText());
    System.exit(status == PluginStatus.SUCCESS ? 0 : 1);
  }
}
