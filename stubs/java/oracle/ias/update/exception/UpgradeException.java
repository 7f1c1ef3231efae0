package oracle.ias.update.exception;

/** Stand-in for the update host's checked exception. */
public class UpgradeException extends Exception
{
  public UpgradeException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
