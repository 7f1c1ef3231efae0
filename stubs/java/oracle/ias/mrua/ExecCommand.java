package oracle.ias.mrua;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Stand-in for the mrua host's command runner: starts the command, writes each answer as a line to
 * its standard input and returns its exit code. Its output goes to the console once
 * setOutputToConsole has been called.
 */
public class ExecCommand
{
  private static final ExecCommand INSTANCE = new ExecCommand();
  private static boolean mOutputToConsole = false;

  public static ExecCommand getInstance()
  {
    return INSTANCE;
  }

  public static void setOutputToConsole()
  {
    mOutputToConsole = true;
  }

  public int execCommand(String[] command, StringBuffer[] stdin)
  {
    try
    {
      return exec(command, stdin, mOutputToConsole);
    }
    catch (IOException | InterruptedException e)
    {
      throw new RuntimeException("Command failed: " + command[0], e);
    }
  }

  /** Runs command with stdin's answers, one a line; shared with the update host's ExecCommand. */
  public static int exec(String[] command, StringBuffer[] stdin, boolean toConsole)
    throws IOException, InterruptedException
  {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    try (Writer in = new OutputStreamWriter(process.getOutputStream()))
    {
      for (StringBuffer answer : stdin)
        in.write(answer + System.lineSeparator());
    }
    try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream())))
    {
      for (String line; (line = out.readLine()) != null; )
        if (toConsole)
          System.out.println(line);
    }
    return process.waitFor();
  }
}
