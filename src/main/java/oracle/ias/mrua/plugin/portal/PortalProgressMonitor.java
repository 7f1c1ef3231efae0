/*
 * Background thread that follows the upgrade log written by the Perl script and advances the
 * shared UpgradeProgress once for each line that contains the phase marker. Each pass waits six
 * seconds and reopens the file, retrying every two seconds until it exists, then resumes from the
 * saved offset and reads complete lines only. It ends after 19 phase lines, when
 * setStopThread(true) is called, or on an exception.
 */
package oracle.ias.mrua.plugin.portal;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Logger;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.mrua.MRUAProperties;
import oracle.ias.mrua.ResourceBundleManager;
import oracle.ias.upgrade.UpgradeProgress;

/*
 * Portal Progress Monitor thread. 
 * This thread could be used to monitor the progress of upgrade/precheck 
 */


public class PortalProgressMonitor extends Thread
{

  private static final String PORTAL_PHASE_INFO = "### PHASE ";

  /**
   * Static, like mEnv and m_logger, so constructing another monitor changes the file, properties
   * and logger that every instance uses.
   */
  private static String mFileName = "";
  private UpgradeProgress mUpgradeProgress  = null;
  /**
   * Byte offset just past the last complete line read; each pass resumes reading here.
   */
  private long mCurrentPosition = 0;
  private int mCurrentPhase = 0;
  private static MRUAProperties mEnv = null;

  private static Logger m_logger = null;
  /**
   * Volatile so a value set through setStopThread on another thread is seen by the loops in run.
   */
  private volatile boolean mStopThread = false;
  
  public PortalProgressMonitor(String fileName, MRUAProperties env, Logger logger)
  {
    mFileName = fileName;
    mEnv = env;
    m_logger = logger;
  }

  private void setEnv(MRUAProperties env)
  {
    mEnv = env;
  }

  private MRUAProperties getEnv()
  {
    return mEnv;
  }

  private void setFileName(String fileName)
  {
    mFileName = fileName;
  }

  private String getFileName()
  {
    return mFileName;
  }
  
  public void setStopThread(boolean stopThread)
  {
    mStopThread = stopThread;
  }
  
  private boolean getStopThread()
  {
    return mStopThread;
  }
  
  
  public void run()
  {
    String fileRecord = null;
    String msg = null;
    // Progress is taken from the properties when the thread starts, so the env given to the
    // constructor must carry a command environment.
    mUpgradeProgress = getEnv().getCmdEnv().getUpgradeProgress();
    RandomAccessFile upgFile = null;
    try
    {
      while(!getStopThread())
      {
        sleep(6000);
        // Waits for the log to be created; a stop request while waiting ends run without reading
        // anything.
        while(!getStopThread())
        {
          try 
          {
            upgFile = new RandomAccessFile(mFileName, "r");
          }
          catch (FileNotFoundException e) 
          {
            sleep(2000);
            continue;
          }
          break;
        }
        if ( getStopThread() )
        {
          break;
        }
        upgFile.seek(mCurrentPosition);
       
        // Shows the phase count and offset reached so far before any new lines are read.
        msg = ResourceBundleManager.getPluginsString("PORTAL_PROGRESS_INFO", new Object[] {mCurrentPhase, mCurrentPosition});
        mUpgradeProgress.setCurrentItemName(msg);
        
        // readLine consumes the line terminator, so a complete line moves the pointer past its
        // text. From offset 100, "### PHASE 3" plus a newline moves it to 112, which is 12 bytes
        // for 11 characters. An unterminated line moves it to exactly 111, so it is reread from
        // 100 on the next pass.
        long lineStart = mCurrentPosition;
        while ((fileRecord = upgFile.readLine()) != null)
        {
          // A line that the script has not ended yet is left for the next pass to read whole.
          if (upgFile.getFilePointer() - lineStart == fileRecord.length())
          {
            upgFile.seek(lineStart);
            break;
          }
          lineStart = upgFile.getFilePointer();
          if ( fileRecord.indexOf(PORTAL_PHASE_INFO) != -1 )
          {
            mUpgradeProgress.incCurrentCount();
            mCurrentPhase++;
          }
        }
        // The saved offset leaves out any partial line, because the seek above moved the pointer
        // back to the start of that line.
        mCurrentPosition = upgFile.getFilePointer();
        upgFile.close();
        // Reading stops once 19 phase lines have been counted, the number of steps this monitor
        // reports.
        if (mCurrentPhase >= 19)
          break;
      }
    }
    catch (Exception e)
    {
      m_logger.log(ODLLevel.WARNING, "PORTAL_PROGRESS_MONITOR_WARNING");
      m_logger.log(ODLLevel.WARNING, "PORTAL_PROGRESS_MONITOR_WARNING", e);
    }
    finally
    {
      try
      {
        if (upgFile != null)
          upgFile.close();
      }
      catch (IOException e)
      {
      }
      // If fewer than 19 phase lines were seen, the increments are topped up to 19, also when the
      // loop ends on an exception or an interrupt.
      while (mCurrentPhase < 19)
      {
        mUpgradeProgress.incCurrentCount();
        mCurrentPhase++;
      }
    }
  }
}
