package oracle.ias.upgrade;

/**
 * Stand-in for the mrua host's command environment: log directory, patch mode and the progress.
 */
public class Environment
{
  private final String mLogDir;
  private final boolean mPatchMode;
  private final UpgradeProgress mUpgradeProgress = new UpgradeProgress();

  public Environment(String logDir, boolean patchMode)
  {
    mLogDir = logDir;
    mPatchMode = patchMode;
  }

  public String getLogDir() { return mLogDir; }
  public boolean isPatchMode() { return mPatchMode; }
  public UpgradeProgress getUpgradeProgress() { return mUpgradeProgress; }
}
