package oracle.ias.mrua.plugin;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ias.mrua.MRUAProperties;
import oracle.ias.mrua.ResourceBundleManager;

/**
 * Stand-in for the mrua host's plug-in base, through which the host creates plug-ins. m_logger
 * resolves the plug-ins' message keys through their bundle and logs at logLevel.
 */
public abstract class BasePlugin
{
  protected Logger m_logger;

  public BasePlugin(String pluginName, String displayName, String pluginType,
                    String logLevel, MRUAProperties env)
  {
    m_logger = Logger.getLogger(pluginName, ResourceBundleManager.BUNDLE);
    m_logger.setLevel(Level.parse(logLevel));
  }

  public abstract int doPrecheck(MRUAProperties env);

  public abstract int doUpgrade(MRUAProperties env);
}
