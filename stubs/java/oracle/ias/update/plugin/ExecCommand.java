package oracle.ias.update.plugin;

import java.io.IOException;

import oracle.ias.update.exception.UpgradeException;

/**
 * Stand-in for the update host's command runner: runs the command through the mrua host's
 * ExecCommand, with its output on the console, and returns its exit code.
 */
public class ExecCommand
{
  public static ExecCommand getInstance()
  {
    return new ExecCommand();
  }

  public int execCommand(String[] command, StringBuffer[] stdin) throws UpgradeException
  {
    try
    {
      return oracle.ias.mrua.ExecCommand.exec(command, stdin, true);
    }
    catch (IOException | InterruptedException e)
    {
      throw new UpgradeException("Command failed: " + command[0], e);
    }
  }
}
