package oracle.ias.update;

import java.util.logging.Logger;

import oracle.ias.mrua.ResourceBundleManager;

/** Stand-in for the update host's logger: resolves the plug-ins' message keys and logs on the console. */
public class UpgradeLogger extends Logger
{
  public UpgradeLogger(String name)
  {
    super(name, ResourceBundleManager.BUNDLE);
    setParent(Logger.getLogger(""));
  }
}
