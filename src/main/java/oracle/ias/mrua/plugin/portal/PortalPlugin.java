/*
 * Runs the Portal schema upgrade, or its precheck, by launching a Perl upgrade script as a child
 * process and feeding it answers on standard input. doPrecheck and doUpgrade first store the
 * properties with setEnv and build the log and tmp paths. They then call runUpgrade, which finds
 * Perl through setPerlLocation, builds the command line and passes the credentials. doUpgrade also
 * records the component's state through SchemaVersion and advances the shared UpgradeProgress
 * counter, while a PortalProgressMonitor thread follows the upgrade log. Both entry points return
 * 0, 1 or 13, with 13 used for every failure.
 */
package oracle.ias.mrua.plugin.portal;

import java.io.File;
import java.util.ArrayList;

import oracle.core.ojdl.logging.ODLLevel;
import oracle.ias.mrua.ExecCommand;
import oracle.ias.mrua.MRUAProperties;
import oracle.ias.mrua.RepQueries;
import oracle.ias.mrua.Util;
import oracle.ias.mrua.plugin.BasePlugin;
import oracle.ias.upgrade.Environment;
import oracle.ias.upgrade.UpgradeProgress;
import oracle.ias.version.SchemaVersion;

/** Portal Upgrade/Plugin
 */


public class PortalPlugin extends BasePlugin
{
  // Portal component constants
  private final static String mFileSeparator = System.getProperty("file.separator");
  private final static String mPathSeparator = System.getProperty("path.separator");

  private final static boolean mDebugFlag = false;
  private final static boolean mDevTesting = false;

  private static String mPerlExe = "";
  /**
   * Held statically, so setEnv in one call changes what getEnv returns for every instance;
   * runUpgrade and setPerlLocation read it, so setEnv must run before them.
   */
  private static MRUAProperties mEnv = null;

  private static final String COMPONENT_NAME = "Portal";
  private static final String PORTAL_SCHEMA_NAME = "portal";
  /**
   * Script directory relative to the repca home, built as portal/admin/plsql with the platform
   * separator.
   */
  private static final String LOCATION_IN_REPCA = PORTAL_SCHEMA_NAME + mFileSeparator +"admin" + mFileSeparator +"plsql";
  private static final String PORTAL_UPGRADE_LOG = "upgrade.log";
  private static final String PORTAL_PRECHECK_LOG = "precheck.log";

  // Constructor

  public PortalPlugin(String pluginName, String displayName, String pluginType,
                      String logLevel, MRUAProperties env )
  {
    super(pluginName, displayName, pluginType, logLevel, env);

  }

  private void setEnv(MRUAProperties env)
  {
    mEnv = env;
  }

  private MRUAProperties getEnv()
  {
    return mEnv;
  }
  
  private void debugArray(String [] array)
  {
    for (int i = 0; i < array.length ; i++)
    {
      m_logger.log(ODLLevel.TRACE, "Debug " + i + " > " + array[i]);
    }
  }

  private void debugString(String input)
  {
  }

  private void printToOut(String msg)
  {
    Util.printlnToOutLog(msg);
  }

  private void printToLog(String key, Object[] array)
  {
    m_logger.log(ODLLevel.NOTIFICATION, key, array);
  }
  
  /**
   * Returns the name unchanged so it can be used inline. An existing directory is accepted, and a
   * failed mkdirs throws a RuntimeException that the catch blocks of both callers turn into status
   * 13.
   */
  private String createDir(String dirName)
  {
    File dir = new File(dirName);
    if (!dir.exists() && !dir.mkdirs())
      throw new RuntimeException("Directory creation failed:"+ dirName);
    return dirName;
  }

  
  // Set Perl location
  
  private int setPerlLocation()
  {
    MRUAProperties env = getEnv();
    String repcaHome =    env.getRepcaOracleHome();
    String oracleHome =   env.getOracleHome();

    // Prefers a perl directory in the parent of the repca home, so /a/repca gives
    // /a/repca/../perl, and falls back to <oracleHome>/perl when that directory is absent.
    String perlLocation =   repcaHome + mFileSeparator + ".."+ mFileSeparator ;          
    perlLocation +=         "perl";
    File dirPerlLocation = new File(perlLocation);
    if(!dirPerlLocation.exists())
    {
      perlLocation = oracleHome + mFileSeparator + "perl";
    }

    if (mPathSeparator.equals(";"))
    {
      perlLocation += mFileSeparator + "bin";
      dirPerlLocation = new File(perlLocation);
    }
    else
    {
      perlLocation += mFileSeparator + "bin";
      dirPerlLocation = new File(perlLocation);
    }
    
    // Only the bin directory is checked, not the executable itself; when it is missing, 13 is
    // returned and runUpgrade stops with 13 before starting any process.
    if(!dirPerlLocation.exists())
    {
      m_logger.log(ODLLevel.ERROR, "PORTAL_PERL_MISSING", new Object[] {COMPONENT_NAME});
      return 13;
    }
    
    // The path is kept in the static mPerlExe, which getPerlLocation reads back right after this
    // call in runUpgrade.
    mPerlExe = dirPerlLocation.getAbsolutePath() + mFileSeparator + "perl"; 
    return 0;
  }

  private String getPerlLocation()
  {
    return mPerlExe;
  }

  // DoPrecheck
  /**
   * Runs the upgrade script in precheck mode.
   */

  public int doPrecheck(MRUAProperties env)
  {
    int status = 13;
    debugString("Excuting precheck for portal");
    setEnv(env);
    Environment cmdEnv = env.getCmdEnv();

    try
    {
      // Precheck output always goes under <logDir>/portal, while doUpgrade uses the target user
      // name in patch mode.
      String portalLogDir = createDir(cmdEnv.getLogDir() + mFileSeparator + PORTAL_SCHEMA_NAME);
      String portalTmpLogDir = portalLogDir + mFileSeparator + "tmp";
      String portalPrechkUpgradeLogFile = portalLogDir + mFileSeparator  +  PORTAL_PRECHECK_LOG;

      // Build first upgrade options and run the upgrade
      ArrayList<String> upgArgs = new ArrayList<String>();
      // The only extra argument is -precheck; runUpgrade appends the log, tmp and Oracle home
      // options after it.
      upgArgs.add("-precheck");
      
      printToOut("### Running the upgrade in precheck mode:");
      printToOut(" ");
      status = runUpgrade( upgArgs, portalPrechkUpgradeLogFile, portalTmpLogDir);
      
      printToOut("### Precheck ended with status :" + status);
      printToOut(" ");
      printToLog("PORTAL_LOG_LOCATION", new Object[] {COMPONENT_NAME, portalLogDir});

      return status; 
    }
    catch (Exception e )
    {
      // Any exception, including a failed directory creation, is logged twice, once with the phase
      // name and once with the stack, and is mapped to 13.
      m_logger.log(ODLLevel.INCIDENT_ERROR, "PORTAL_UNEXPECTED_ERROR", new Object[] {"precheck"});
      m_logger.log(ODLLevel.INCIDENT_ERROR, "PORTAL_UNEXPECTED_ERROR", e);
      return 13;
    }
  }

  // DoUpgrade

  public int doUpgrade(MRUAProperties env)
  {
    Environment cmdEnv = env.getCmdEnv();
    UpgradeProgress upgradeProgress = cmdEnv.getUpgradeProgress();
    
    int status  = 13;

    printToOut(" ");
    printToOut("--------- PortalPlugin.doUpgrade called");
    debugString("Executing upgrade for portal");
   
    String comp_id = "PORTAL";
    String comp_name = "Oracle Application Server Portal";
    int failures = 0;
    setEnv(env);
    PortalProgressMonitor progressMonitor = null;
    
    try
    {
      // Get the SchemaVersion
      String type = "Oracle";
      // Connects with the SYS credentials so the component's state can be recorded as the upgrade
      // moves on.
      SchemaVersion sver = new SchemaVersion(env.getSYSUserName(), env.getSYSPassword(), env.getDBConnectString(), type);
      String portalSchemaName = null; 
      // Patch mode uses the given MRC namespace and schema user. Otherwise the fixed APPSERVER
      // namespace and the portal schema name are used, and that name also names the log directory.
      if (cmdEnv.isPatchMode())
      {
        sver.setMRCNamespace(env.getTargetMrc());
        portalSchemaName = env.getTargetUserName();
      }
      else 
      {
        sver.setMRCNamespace("APPSERVER");
        portalSchemaName = PORTAL_SCHEMA_NAME; 
      }
      
      String portalLogDir = createDir(cmdEnv.getLogDir() + mFileSeparator + portalSchemaName);
      String portalTmpLogDir = portalLogDir + mFileSeparator + "tmp";
      String portalUpgradeLogFile = portalLogDir + mFileSeparator  +  PORTAL_UPGRADE_LOG;

      // Build an upgrade options and run the upgrade
      ArrayList<String> upgArgs = new ArrayList<String>();
      upgArgs.add("");

      // Marks the component as upgrading before the script runs, and advances progress by one
      // step.
      sver.setComponentUpgrading(comp_id, portalSchemaName.toUpperCase());
      upgradeProgress.incCurrentCount();
      
      printToOut("### Running the upgrade");
      printToOut(" ");

      // Monitor the upgrade log to report progress
      progressMonitor  = new PortalProgressMonitor(portalUpgradeLogFile, env, m_logger);
      progressMonitor.start();
      
      status = runUpgrade( upgArgs, portalUpgradeLogFile, portalTmpLogDir);
      printToOut("### Upgrade ended with status :" + status);
      printToOut(" ");
      
      // The components version should be provided here
      if (status != 1) 
      {
        sver.setComponentUpgraded(comp_id, "11.1.1.6.0");
        upgradeProgress.incCurrentCount();
        debugString("Set Component Upgraded : 11.1.1.6.0");
      }
      else
      {
        upgradeProgress.incCurrentCount();
      }
      // Only 0 and 1 mark the component valid; any other status marks it invalid and forces the
      // return to 13.
      if (status == 0 || status == 1)
      {
        debugString("Portal - Setting Component Valid : " + status);
        sver.setComponentValid(comp_id);
        upgradeProgress.incCurrentCount();
      }
      else
      {
        debugString("Portal - Setting Component InValid : " + status);
        sver.setComponentInvalid(comp_id);
        upgradeProgress.incCurrentCount();
        status  = 13;
      }
      
      printToLog("PORTAL_LOG_LOCATION", new Object[] {COMPONENT_NAME, portalLogDir});
      debugString("End Portal Upgrade.");
      printToOut("--------- PortalPlugin.doUpgrade finished");
      printToOut(" ");
      // The stop flag is set before join so the monitor's loops exit. Its finally block then tops
      // the progress count up before join returns.
      progressMonitor.setStopThread(true);
      if(progressMonitor != null && progressMonitor.isAlive())
      {
        try
        {
          progressMonitor.join();
        }
        catch (InterruptedException e)
        {
          m_logger.log(ODLLevel.WARNING, "PORTAL_PROGRESS_MONITOR_WARNING");
          m_logger.log(ODLLevel.WARNING, "PORTAL_PROGRESS_MONITOR_WARNING", e);
        }
      }
      return status;
    }
    catch (Exception e)
    {
      m_logger.log(ODLLevel.INCIDENT_ERROR, "PORTAL_UNEXPECTED_ERROR", new Object[] {"upgrade"});
      m_logger.log(ODLLevel.INCIDENT_ERROR, "PORTAL_UNEXPECTED_ERROR", e);
      // On failure the monitor is only told to stop and is not joined, so it may still add steps
      // after this method returns.
      if (progressMonitor != null)
        progressMonitor.setStopThread(true);
      return 13;
    }
  }

  
  /**
   * Builds and runs perl upgrade.pl <upgArgs> -l <logFile> -t <tmpDir> -oh <oracleHome>, answers
   * the script's prompts through stdin, and returns 0, 1 or 13. Every setting is read through
   * getEnv, so setEnv must be called first.
   */
  private int runUpgrade(ArrayList<String> upgArgs, String logFile, String tmpDir)
  {
    ArrayList<String> upgCmd = new ArrayList<String>();
    MRUAProperties env = getEnv();
    Environment cmdEnv = env.getCmdEnv();
    int returnCode = -1;

    String dbConnString = env.getDBConnectString();
    String repcaHome = env.getRepcaOracleHome();
    String oracleHome = env.getOracleHome();
    String portalSchemaName = env.getTargetUserName(); 
    String upgradeLocation = repcaHome + mFileSeparator + LOCATION_IN_REPCA + mFileSeparator + "upgrade.pl";
    // Stops with 13 before any process is started if Perl cannot be found.
    returnCode = setPerlLocation();
    if (returnCode == 13)
      return 13;

    String perlExe = getPerlLocation();
    RepQueries repQueries = new RepQueries();

    // Build upgrade command
    upgCmd.add(perlExe);

    upgCmd.add(upgradeLocation);
    upgCmd.addAll(upgArgs);
    upgCmd.add("-l");
    upgCmd.add(logFile);
    upgCmd.add("-t");
    upgCmd.add(tmpDir);
    upgCmd.add("-oh");
    upgCmd.add(oracleHome);
    if (cmdEnv.isPatchMode())
      portalSchemaName = env.getTargetUserName();
    else 
      portalSchemaName = PORTAL_SCHEMA_NAME; 
            
    
    // build the inputs/outputs arrays
    StringBuffer[] stdinValues_sb = new StringBuffer[6];
    // The six answers are written to the script's stdin in this order: continue, user name, schema
    // password, SYS password, connect string and a final y.
    stdinValues_sb[0] = new StringBuffer("y"); // Continue
    stdinValues_sb[1] = new StringBuffer(portalSchemaName);    // Username
    try
    {
      if (cmdEnv.isPatchMode())
      {
        stdinValues_sb[2] = new StringBuffer(env.getTargetPassword());   // Password 
      }
      else 
      {
        try
        {
          // Outside patch mode the schema password is looked up from the directory server over its
          // SSL port, using the directory administrator's credentials. Any failure returns 13
          // before the script runs, and the finally block still clears the buffers.
          stdinValues_sb[2] = new StringBuffer(repQueries.getDBSchemaPassword(env.getOIDHost(),
                                                                                               env.getOIDSSLPort(),
                                                                                               env.getOIDAdministrator(),
                                                                                               env.getOIDAdministratorPassword(),
                                                                                               PORTAL_SCHEMA_NAME,
                                                                                               env.getDBGlobalName()));
        }
        catch (Exception e)
        {
          m_logger.log(ODLLevel.ERROR, "PORTAL_PASSWORD_EXCEPTION", new Object[] {COMPONENT_NAME});
          m_logger.log(ODLLevel.ERROR, "PORTAL_PASSWORD_EXCEPTION", e);
          return 13;
        }
      }
      stdinValues_sb[3] = new StringBuffer(env.getSYSPassword());
      stdinValues_sb[4] = new StringBuffer(dbConnString);      // dbconnect string
      stdinValues_sb[5] = new StringBuffer("y"); // Later Options
      
      ExecCommand.setOutputToConsole();
      ExecCommand ec = ExecCommand.getInstance();
      String[] upgCmdArray = upgCmd.toArray(new String[upgCmd.size()]);
      String cmd = "";
      for (int i = 0; i < upgCmdArray.length; i++)
      {
        cmd += upgCmdArray[i] + " ";
      }
      printToOut(cmd);
      printToOut(" ");
      // Entries 2 and 3 hold passwords, so **** is printed in their place.
      printToOut("Inputs are: " + stdinValues_sb[0] + " " + stdinValues_sb[1] + "**** **** " + stdinValues_sb[4] + " " + stdinValues_sb[5]);
      printToOut(" ");
      
      // Blocks until the script exits; its exit code decides the result below.
      int upgStatus = ec.execCommand(upgCmdArray, stdinValues_sb);

      // The passwords are kept in StringBuffers so their characters can be overwritten with X
      // after the process has run, rather than left in immutable Strings.
      if(stdinValues_sb[2] != null)
      {
        for (int i = 0; i < stdinValues_sb[2].length(); i++)
        {
          stdinValues_sb[2].setCharAt(i, 'X');
        }
        stdinValues_sb[2] = null;
      }
      if(stdinValues_sb[3] != null)
      {
        for (int i = 0; i < stdinValues_sb[3].length(); i++)
        {
          stdinValues_sb[3].setCharAt(i, 'X');
        }
        stdinValues_sb[3] = null;
      }

      // Any code other than 0, 1 or 13, such as the initial -1 or a 2, is logged and turned into
      // 13.
      if(upgStatus == 0 || 
         upgStatus == 13 ||
         upgStatus == 1)
      {
        return upgStatus; 
      }
      else
      {
        m_logger.log(ODLLevel.INCIDENT_ERROR, "Unexpected return status: " + upgStatus + ". Exiting.");
        return 13;
      }
    }
    finally
    {
      // Repeats the wipe for paths that leave early, such as a failed password lookup or an
      // exception from execCommand. After a normal run both entries are already null, so nothing
      // changes here.
      if(stdinValues_sb[2] != null)
      {
        for (int i = 0; i < stdinValues_sb[2].length(); i++)
        {
          stdinValues_sb[2].setCharAt(i, 'X');
        }
        stdinValues_sb[2] = null;
      }
      if(stdinValues_sb[3] != null)
      {
        for (int i = 0; i < stdinValues_sb[3].length(); i++)
        {
          stdinValues_sb[3].setCharAt(i, 'X');
        }
        stdinValues_sb[3] = null;
      }
      stdinValues_sb = null;
      
    }
  }
}
