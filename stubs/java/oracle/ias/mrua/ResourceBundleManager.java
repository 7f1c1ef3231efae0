package oracle.ias.mrua;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/** Stand-in for the mrua host's message lookup in the plug-ins' bundle. */
public class ResourceBundleManager
{
  /** The plug-ins' message bundle, src/main/resources/PortalMessages.properties. */
  public static final String BUNDLE = "PortalMessages";

  public static String getPluginsString(String key, Object[] args)
  {
    return MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(key), args);
  }
}
