package oracle.ias.update.plugin.portal;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.update.UpgradeLogger;

/**
 * The PortalProgressMonitor class is used to track Portal upgrade 
 * progress and report on this.
 *
 */

public class PortalProgressMonitor  extends Thread {
    // constants;
    private static final String PORTAL_PHASE_INFO = "### PHASE "; 
    // members
    private static String mFileName = "";
    /**
     * Byte offset of the next unread log data, so that lines are not counted again on later polls.
     */
    private long mCurrentPosition = 0;
    private int mCurrentPhase = 0;  
    private static UpgradeLogger m_logger = null;
    private PortalPlugin mPlugin= null;    
    // Allows thread to be stopped asynchronously
    private volatile boolean mStopThread = false;

    public PortalProgressMonitor(String fileName, PortalPlugin plugin, UpgradeLogger logger){
       mFileName = fileName;
       m_logger = logger;
       mPlugin = plugin;
    }    
    
    private void setFileName(String fileName) {
        mFileName = fileName;
    }
    
    private String getFileName() {
        return mFileName;
    }
    
    public void setStopThread(boolean stopThread) {
        mStopThread = stopThread;
    }

    private boolean getStopThread() {
       return mStopThread;
    }
    
    /**
     * Every 6 seconds the log is reopened from the last offset, and each line holding "### PHASE "
     * adds one progress step. The loop ends on a stop request or after 19 phases.
     */
    public void run() {            
        String fileRecord = null;
        String msg = null;
        RandomAccessFile upgFile = null;
        try {               
            while ( !getStopThread() ) {
                // Wait 6 seconds before checking the progress file
                sleep(6000);
                
                // Given the possible delay/failure in getting a file handle
                // to open the PORTAL progress log file, check here in the loop for 
                // possible asynch stop request.
                while ( !getStopThread() ) {
                    try { 
                        // The script may not have created the log yet, so this retries every 2
                        // seconds until the file opens or a stop is requested.
                        upgFile = new RandomAccessFile(mFileName, "r");
                    } catch(FileNotFoundException e) {
                        sleep(2000); // small bit of time less than 6000
                        continue;
                    } 
                    break;
                }

                // A stop that arrives while waiting for the file skips the read. The top-up below
                // still runs.
                if ( getStopThread() ) {
                    break;
                }
                
                upgFile.seek(mCurrentPosition);
                // Shows the 1-based number of the phase in progress and the byte offset reached.
                msg = mPlugin.getPluginsString("PORTAL_PROGRESS_INFO",
                                               new Object[] {mCurrentPhase + 1, mCurrentPosition}
                                               );
                mPlugin.setProgressText(msg);
                 
                long lineStart = mCurrentPosition;
                while ((fileRecord = upgFile.readLine() ) != null) {           
                    // A line that the script has not ended yet is left for the next poll to read whole.
                    if (upgFile.getFilePointer() - lineStart == fileRecord.length()) {
                        upgFile.seek(lineStart);
                        break;
                    }
                    lineStart = upgFile.getFilePointer();
                    // A line counts as one phase however many markers it holds.
                    if (fileRecord.indexOf(PORTAL_PHASE_INFO) != -1 ) {                
                        mPlugin.incProgressStep();
                        mCurrentPhase++;
                    }
                }
                mCurrentPosition = upgFile.getFilePointer();
                upgFile.close();
                // Complete the process as soon as the PORTAL processing advances past the 
                // scheduled last step; we'll complete the final steps before exiting the thread
                if ( mCurrentPhase >= PortalPlugin.PORTAL_EXTRA_STEPS ) {
                    break;
                }
            }
        } catch(Exception e){  
            m_logger.log(ODLLevel.WARNING,"PORTAL_PROGRESS_MONITOR_WARNING");
            m_logger.log(ODLLevel.WARNING,"PORTAL_PROGRESS_MONITOR_WARNING",e);                    
        } finally {
            try {
                if ( upgFile != null ) {
                    upgFile.close();
                }
            } catch(IOException e) {
            }
            // Final steps are scheduled in PortalPlugin; these steps should get 
            // attempted whether we have a normal loop exit or get aborted forcibly
            while ( mCurrentPhase < PortalPlugin.PORTAL_EXTRA_STEPS ) {
                mPlugin.incProgressStep();
                mCurrentPhase++;
            }
        }
    }
}
