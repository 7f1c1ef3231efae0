package oracle.ias.mrua;

/** Stand-in for the mrua host's output log: prints on the console. */
public class Util
{
  public static void printlnToOutLog(String msg)
  {
    System.out.println(msg);
  }
}
