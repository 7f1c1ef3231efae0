package oracle.ias.upgrade;

/**
 * Stand-in for the mrua host's progress display: shows each change on the console and keeps the
 * count. The plug-in's thread and its monitor's both count.
 */
public class UpgradeProgress
{
  private int mCurrentCount = 0;

  public synchronized void incCurrentCount()
  {
    mCurrentCount++;
    System.out.println("Progress count: " + mCurrentCount);
  }

  public synchronized int getCurrentCount()
  {
    return mCurrentCount;
  }

  public void setCurrentItemName(String name)
  {
    System.out.println("Progress: " + name);
  }
}
