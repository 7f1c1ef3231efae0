package oracle.ias.update.plan;

import java.util.Properties;

/**
 * Stand-in for the update host's plan step for one plug-in: its settings, read from a settings
 * file (stubs/update.properties for the example), with values per schema tag as "TAG.name".
 */
public class PlanStep
{
  private final Properties mSettings;

  public PlanStep(Properties settings)
  {
    mSettings = settings;
  }

  public String getSetting(String key)
  {
    return mSettings.getProperty(key);
  }
}
