/*
 * Runs the Portal schema precheck and upgrade by launching a Perl upgrade script as a child
 * process and mapping its exit code to a plugin status. Both examine and upgrade build a
 * per-schema log directory and then call runUpgrade. runUpgrade finds Perl under the component
 * Oracle home, closes the plugin's own database connections, and feeds the script its answers,
 * passwords included, on standard input. upgrade also records the component's state through
 * SchemaVersion around the run. It starts a PortalProgressMonitor thread that tails the upgrade
 * log and calls incProgressStep, so this class and that thread share one step counter.
 */
package oracle.ias.update.plugin.portal;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.update.exception.UpgradeException;
import oracle.ias.update.plan.PlanStep;
import oracle.ias.update.plugin.ExecCommand;
import oracle.ias.update.plugin.UpgradePlugin;
import oracle.ias.version.SchemaVersion;

public class PortalPlugin extends UpgradePlugin {
    /**
     * Key passed to every schema, password and connection lookup in this class, so all of them
     * resolve to the same Portal schema entry.
     */
    private static String SCHEMA_NAME_TAG = "PORTAL";
    private static final String mFileSeparator = System.getProperty("file.separator");
    private static final String mPathSeparator = System.getProperty("path.separator");
    
    //static fields
    private static final boolean mDebugFlag = false;
    private static final boolean mDevTesting = false;
    private static String mPerlExe = ""; // Will be set in setPerlLocation() before 1st use
    
    private static final String COMPONENT_NAME = "Portal";
    /**
     * Relative path of the script directory under the upgrade directory; runUpgrade appends
     * upgrade.pl to it.
     */
    private static final String LOCATION_IN_UPGRADE = "portal" + mFileSeparator + "admin" + mFileSeparator + "plsql";
    private static final String PORTAL_UPGRADE_LOG  = "upgrade.log";
    private static final String PORTAL_PRECHECK_LOG = "precheck.log";
    // valid status codes
    private static final int SUCCESS_CODE = 0;
    /**
     * Exit codes the Perl script may return; runUpgrade maps 0, 1 and 13 to statuses, and any
     * other code counts as failure.
     */
    private static final int ALREADY_UPGRADED_CODE = 1;
    private static final int FAILURE_CODE = 13;
    
    // progress information variables
    private static final int PORTAL_STANDARD_STEPS = 4;    
    /**
     * The monitor adds one step per phase marker it sees, up to this many, and pads up to this
     * count when it ends.
     */
    protected static final int PORTAL_EXTRA_STEPS = 19;    
    /**
     * 4 + 19 = 23 steps make up 100 percent in incProgressStep.
     */
    protected static final int PORTAL_TOTAL_STEPS = ( PORTAL_STANDARD_STEPS + PORTAL_EXTRA_STEPS );
    /**
     * Per-instance counter, advanced both by upgrade on the caller's thread and by the progress
     * monitor thread.
     */
    private int mCurrentStep = 0;

    public PortalPlugin(PlanStep step){
        super(step);
    }

    /**
     * debugArray
     * for debugging purposes 
     */
    private void debugArray(String[] array){
        int i;
        for (i=0; i < array.length; i++)
            m_logger.log(ODLLevel.TRACE, "Debug " + i + " > " + array[i] );            
    }

    /**
     * debugString
     * for debugging purposes 
     */
    private void debugString(String input){
        // mDebugFlag is false, so this never logs.
        if (!mDebugFlag)
            return;
        
        m_logger.log(ODLLevel.TRACE,
                        input );            
    }

    /**
     * printToLog
     */
    private void printToLog(String key, Object[] array){
        m_logger.log(ODLLevel.NOTIFICATION,
                        key,
                        array
                        );
    }

    /**
     * createDir
     */
    private String createDir(String dirName){
        // An existing directory is accepted as is; only a missing one that mkdirs cannot create
        // raises the RuntimeException, which examine and upgrade catch and report as FAILURE.
        File dir = new File(dirName);
        if(!dir.exists() && !dir.mkdirs() ) {
            throw new RuntimeException("Directory creation failed:" + dirName);
        }        
        return dirName;
    }

    /**
     * setPerlLocation
     */    
    private boolean setPerlLocation(){
        // Both branches below append bin, so the directory checked is <component home>/perl/bin
        // whichever path separator the platform uses.
        String perlLocation = getComponentOracleHome() + mFileSeparator + "perl";
        File dirPerlLocation = new File(perlLocation);
	if ( mPathSeparator.equals(";") ) {
            // Windows layout
            perlLocation += mFileSeparator + "bin";
            dirPerlLocation = new File(perlLocation);
        } else {
            // Assume non-windows layout
            perlLocation += mFileSeparator + "bin";
            dirPerlLocation = new File(perlLocation);
        }
        
        if( !dirPerlLocation.exists() ) {
            m_logger.log(ODLLevel.ERROR,
      				 "PORTAL_PERL_MISSING",
            		 new Object[]{COMPONENT_NAME}
            );  
            return false;
        } else {
            // Stored in a static field, so every instance shares it; getPerlLocation returns a
            // usable path only after this branch has run.
            mPerlExe = dirPerlLocation.getAbsolutePath() + mFileSeparator + "perl";
            return true;
        }
    }    
    private String getPerlLocation(){
        return mPerlExe;
    }    

    /**
     * examine
     */    
    public PluginStatus examine() {
        debugString("Excuting precheck for portal");
        try {
            // Log directory is <log directory>/<schema name>; the tmp subdirectory is only passed
            // to the script, not created here.
            String portalLogDir = createDir(getLogDirectory() + mFileSeparator + getSchemaName(SCHEMA_NAME_TAG) );
            String portalTmpLogDir = portalLogDir + mFileSeparator + "tmp";
            String portalPrechkUpgradeLogFile = portalLogDir + mFileSeparator + PORTAL_PRECHECK_LOG;
            ArrayList<String> upgArgs = new ArrayList<String>();
            upgArgs.add("-precheck");
            
            // The -precheck flag makes the same script run its checks, writing to precheck.log
            // instead of upgrade.log.
            PluginStatus status = runUpgrade(upgArgs, portalPrechkUpgradeLogFile, portalTmpLogDir);
                        
            // Logged whatever the status, so the log location is reported for failed prechecks
            // too.
            printToLog("PORTAL_LOG_LOCATION",new Object[]{COMPONENT_NAME, portalLogDir});
            
            return status;
        } catch (Exception e) {
            // Any exception, including a failed directory creation or an UpgradeException from
            // runUpgrade, ends here and is reported as FAILURE.
            m_logger.log(ODLLevel.INCIDENT_ERROR,
                        "PORTAL_UNEXPECTED_ERROR",
                        new Object[]{"precheck"}
                        );
                        
            m_logger.log(ODLLevel.INCIDENT_ERROR,
                        "PORTAL_UNEXPECTED_ERROR",
                        e
                        );                        
            return PluginStatus.FAILURE; 
        }
    }


    /**
     * upgrade
     * 
     * returns SUCCESS      - if the run was successful
     *         FAILURE      - any failure
     *         ALREADY_UPGRADED  - the schema was already upgraded
     */
    public PluginStatus upgrade() {
        PluginStatus status = PluginStatus.FAILURE; 
        debugString("Executing upgrade for portal");
        String compID = SCHEMA_NAME_TAG;
        PortalProgressMonitor progressMonitor = null;
        try {
            //Set component upgrading
            String type = "Oracle";
            // The DBA account and connection string for the Portal key are used to reach the
            // schema version registry.
            SchemaVersion sver = new SchemaVersion(getDBAName(SCHEMA_NAME_TAG),                
                                                   getDBAPassword(SCHEMA_NAME_TAG),
                                                   getConnectionString(SCHEMA_NAME_TAG), 
                                                   type);
            String portalSchemaName = getSchemaName(SCHEMA_NAME_TAG);
            // Need MRC namespace for the portal schema
            sver.setMRCNamespace(sver.getMRCNamespaceForSchema(portalSchemaName));
            String portalLogDir = createDir(getLogDirectory() + mFileSeparator + portalSchemaName );
            String portalTmpLogDir = portalLogDir + mFileSeparator + "tmp";
            String portalUpgradeLogFile = portalLogDir + mFileSeparator + PORTAL_UPGRADE_LOG;  
            ArrayList<String> upgArgs = new ArrayList<String>();
            upgArgs.add("");
            
            // Marks the component as upgrading before the script starts, then counts the first of
            // the steps this method adds itself.
            sver.setComponentUpgrading(compID, portalSchemaName.toUpperCase());
            incProgressStep();
            
            // Start the Portal progress monitor 
            progressMonitor = new PortalProgressMonitor(portalUpgradeLogFile, this, m_logger); 
            // Started before runUpgrade so it can tail upgrade.log while the script writes it; it
            // polls until the file appears.
            progressMonitor.start(); 
            status = runUpgrade(upgArgs, portalUpgradeLogFile, portalTmpLogDir);
            
            if(status != PluginStatus.ALREADY_UPGRADED){
                // Reached for every status except ALREADY_UPGRADED, so a failed run is first
                // marked upgraded and then marked invalid just below.
                sver.setComponentUpgraded(compID, "11.1.1.6.0");
                incProgressStep();
                debugString("Set Component Upgraded : 11.1.1.6.0");
            } else {
                incProgressStep();
            }
            
            // Any status other than SUCCESS or ALREADY_UPGRADED is collapsed to FAILURE after the
            // component is marked invalid.
            if (status != PluginStatus.SUCCESS && status != PluginStatus.ALREADY_UPGRADED ) {
                debugString("Portal - Setting Component InValid : " + status);
                sver.setComponentInvalid(compID);
                incProgressStep();
                status = PluginStatus.FAILURE; 
            } else {
                debugString("Portal - Setting Component Valid : " + status);
                sver.setComponentValid(compID);
                incProgressStep();
            }
            
            printToLog("PORTAL_LOG_LOCATION",new Object[]{COMPONENT_NAME, portalLogDir});
            debugString("End Portal Upgrade.");
            // The stop request ends the monitor's polling loop; its finally block then adds any of
            // the 19 phase steps it did not see. Joining waits for those steps, so progress is
            // complete before the status is returned.
            progressMonitor.setStopThread(true);
            // Wait for the progress monitor to finish
            if ( progressMonitor != null && progressMonitor.isAlive() ) {
                try {
                    progressMonitor.join(); 
                }catch(InterruptedException e) {  
                    m_logger.log(ODLLevel.WARNING,"PORTAL_PROGRESS_MONITOR_WARNING");
                    m_logger.log(ODLLevel.WARNING,"PORTAL_PROGRESS_MONITOR_WARNING",e);                    
                }    
            }
            
            return status;
        } catch (Exception e) {
            m_logger.log(ODLLevel.INCIDENT_ERROR,
                        "PORTAL_UNEXPECTED_ERROR",
                        new Object[]{"upgrade"}
                        );
            
            m_logger.log(ODLLevel.INCIDENT_ERROR,
                        "PORTAL_UNEXPECTED_ERROR",
                        e
                        );            
            // On the exception path the monitor is only asked to stop, not joined, so its final
            // steps may still run after this method returns.
            if ( progressMonitor != null ) {
                progressMonitor.setStopThread(true);
            }
            return PluginStatus.FAILURE;            
        }
    }

    /**
     * runUpgrade
     */    
    private PluginStatus runUpgrade(ArrayList<String> upgArgs, String logFile, String tmpDir) throws UpgradeException {
        ArrayList<String> upgCmd = new ArrayList<String>();
        String oracleHome = getComponentOracleHome();
        String upgradeLocation;
        PluginStatus pStatus = PluginStatus.FAILURE; 
        
        upgradeLocation = getUpgradeDirectory() + mFileSeparator + LOCATION_IN_UPGRADE + mFileSeparator + "upgrade.pl";  
        // Called on every run, so mPerlExe is refreshed before getPerlLocation reads it.
        if ( !setPerlLocation() ) {
            return PluginStatus.FAILURE; 
        }
        String perlExe = getPerlLocation();
        try {
            // close the connections we have for our own use as we don't need them open
            // while the upgrade program works with oracle and to ensure no uncommitted
            // txn remain active which might cause problems
            getDBAConnection(SCHEMA_NAME_TAG).close();
            getSchemaConnection(SCHEMA_NAME_TAG).close();
        } catch (SQLException ex) {
            //ignore this
        }//end catch
        
        // Resulting command: perl upgrade.pl <args> -l <log file> -t <tmp dir> -oh <Oracle home>.
        upgCmd.add(perlExe);  //NOI18N
        upgCmd.add(upgradeLocation); //NOI18N
        upgCmd.addAll(upgArgs);        
        upgCmd.add("-l"); //NOI18N
        upgCmd.add(logFile);
        upgCmd.add("-t"); //NOI18N
        upgCmd.add(tmpDir); 
        upgCmd.add("-oh"); //NOI18N
        upgCmd.add( oracleHome ); 
       
        // The Portal upgrade requires the standard input to contain all 
        // information required for the upgrade
        StringBuffer stdinValues[] = new StringBuffer[6];
        //y to create new log file
        stdinValues[0] =  new StringBuffer("y"); //NOI18N

        //schema name
        stdinValues[1] = new StringBuffer(getSchemaName(SCHEMA_NAME_TAG));
        //schema password
        stdinValues[2] = new StringBuffer(getSchemaPassword(SCHEMA_NAME_TAG));
        
        //system password
        stdinValues[3] = new StringBuffer(getDBAPassword(SCHEMA_NAME_TAG));        
              
        //enter connection string
        stdinValues[4] =  new StringBuffer(getConnectionString(SCHEMA_NAME_TAG));
        
        //upgrade confirmation
        stdinValues[5] =  new StringBuffer("y"); //NOI18N
       
        //run upgrade command 
        ExecCommand ec = ExecCommand.getInstance();
        // Passed to execCommand together with the six standard input entries, fed in index order;
        // slots 2 and 3 hold the schema and DBA passwords.
        String[] upgCmdArray = upgCmd.toArray(new String[upgCmd.size()]);  
        int i;
        String cmd = "";
        for( i=0; i < upgCmdArray.length; i++){
          cmd = cmd + upgCmdArray[i] + " ";
        }
        try {
            int upgStatus = ec.execCommand(upgCmdArray,
                                           stdinValues 
                                           );  

            // We're done with plaintext sys/portal passwords - overwrite
            // the strings for better information protection
            if ( stdinValues[2] != null ) {
                // Overwrites each character of the password buffer and drops the reference, so the
                // finally block below finds null and skips it on the normal path.
                for (i=0; i<stdinValues[2].length(); i++) {
                    stdinValues[2].setCharAt(i,'X');
                }
                stdinValues[2] = null;
            }
            if ( stdinValues[3] != null ) {
                for (i=0; i<stdinValues[3].length(); i++) {
                    stdinValues[3].setCharAt(i,'X');
                }
                stdinValues[3] = null;
            }

            // Example: exit 1 gives ALREADY_UPGRADED, exit 13 gives FAILURE, and an exit of 2 is
            // logged as unexpected and also gives FAILURE.
            if (upgStatus == SUCCESS_CODE) {
                pStatus =  PluginStatus.SUCCESS;
            } else if (upgStatus == FAILURE_CODE) {
                pStatus = PluginStatus.FAILURE;
             } else if (upgStatus == ALREADY_UPGRADED_CODE) {
                 pStatus = PluginStatus.ALREADY_UPGRADED;                           
            } else {
                m_logger.log(ODLLevel.INCIDENT_ERROR,
                            "Unexpected return status: " + upgStatus + ". Exiting.");  

                pStatus =  PluginStatus.FAILURE;
            }
        } finally {
	  // May not be expected if an exception was thrown, but shouldn't hurt
          // Overwrite sys/portal passwords for better information protection
          if ( stdinValues[2] != null ) {
              // Runs the same overwrite only when execCommand threw before the wipe in the try
              // block, leaving the passwords in place.
              for (i=0; i<stdinValues[2].length(); i++) {
                  stdinValues[2].setCharAt(i,'X');
              }
              stdinValues[2] = null;
          }
          if ( stdinValues[3] != null ) {
              for (i=0; i<stdinValues[3].length(); i++) {
                  stdinValues[3].setCharAt(i,'X');
              }
              stdinValues[3] = null;
          }
          stdinValues = null;
        }

        return pStatus;
    }

    /** 
     * method: incProgressStep
     * gives a comparison of total progress as an int,
     * assuming that each progress step will be successful
     */
    protected void incProgressStep(){
        mCurrentStep = mCurrentStep + 1;
        // Example: the 12th call gives 12 × (100 / 23) ≈ 52.17, which the int cast truncates to 52
        // percent.
        float percent = mCurrentStep * (100f/PORTAL_TOTAL_STEPS);
        setProgressPercent( (int)percent );    
    }    

}
