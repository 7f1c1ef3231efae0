package example;

import java.io.FileReader;
import java.io.Reader;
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
  public static void main(String[] args) throws Exception
  {
    Properties settings = new Properties();
    try (Reader in = new FileReader(args[2]))
    {
      settings.load(in);
    }
    for (int i = 3; i < args.length; i++)
      settings.setProperty(args[i].split("=", 2)[0], args[i].split("=", 2)[1]);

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
