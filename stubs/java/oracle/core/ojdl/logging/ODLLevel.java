package oracle.core.ojdl.logging;

import java.util.logging.Level;

/**
 * Stand-in for the logging library's levels: TRACE lies below INFO, the others at INFO and above.
 */
public class ODLLevel extends Level
{
  public static final Level TRACE = new ODLLevel("TRACE", 600);
  public static final Level NOTIFICATION = new ODLLevel("NOTIFICATION", 800);
  public static final Level WARNING = new ODLLevel("WARNING", 900);
  public static final Level ERROR = new ODLLevel("ERROR", 950);
  public static final Level INCIDENT_ERROR = new ODLLevel("INCIDENT_ERROR", 1000);

  private ODLLevel(String name, int value)
  {
    super(name, value);
  }
}
