/*
 * Drives the mrua-hosted Portal plug-in through doPrecheck and doUpgrade. Each test gets settings
 * from the stub settings file, its own overrides and a fresh log directory, then checks the
 * returned status, the logs written under that directory, the Environment's progress count and
 * SchemaVersion.ROWS. ROWS is static and loaded once, so a row written by one test stays for later
 * tests in the same run.
 */
package oracle.ias.mrua.plugin.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Logger;

import example.PortalExample;
import oracle.ias.mrua.MRUAProperties;
import oracle.ias.version.SchemaVersion;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PortalPluginTest
{
  /**
   * JUnit makes a new folder under target before each test and deletes it afterwards, so every
   * test starts with no logs.
   */
  @Rule
  public TemporaryFolder logs = new TemporaryFolder(new File("target"));

  /** The example's settings, with this test's log directory and the given changes. */
  private MRUAProperties env(String... changes) throws Exception
  {
    Properties settings = PortalExample.settings("stubs/mrua.properties", changes);
    // This is set after the changes, so a log.dir change passed to env is overwritten; the last
    // precheck case builds its settings directly for that reason.
    settings.setProperty("log.dir", logs.getRoot().getPath());
    // Each MRUAProperties makes its own Environment, so the progress count starts at zero for
    // every env call.
    return new MRUAProperties(settings);
  }

  private PortalPlugin plugin(MRUAProperties env)
  {
    return new PortalPlugin("Portal", "Portal", "schema", "INFO", env);
  }

  private String log(String dir, String name) throws Exception
  {
    return Files.readString(new File(logs.getRoot(), dir + File.separator + name).toPath());
  }

  @Test
  public void precheckRunsTheScriptInPrecheckMode() throws Exception
  {
    MRUAProperties env = env();
    assertEquals(0, plugin(env).doPrecheck(env));
    assertTrue(log("portal", "precheck.log").contains("Precheck of schema PORTAL passed"));
    assertEquals(0, env.getCmdEnv().getUpgradeProgress().getCurrentCount());
  }

  @Test
  public void upgradeRecordsTheRegistryAndCountsEveryStep() throws Exception
  {
    MRUAProperties env = env();
    assertEquals(0, plugin(env).doUpgrade(env));
    assertArrayEquals(new String[] {"PORTAL", "11.1.1.6.0", "VALID"}, SchemaVersion.ROWS.get("APPSERVER.PORTAL"));
    // This is three more counts than the 19 phase markers checked below.
    assertEquals(22, env.getCmdEnv().getUpgradeProgress().getCurrentCount());
    // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the marker
    // count: "a### PHASE b### PHASE " gives three pieces and two markers.
    assertEquals(19, log("portal", "upgrade.log").split("### PHASE ", -1).length - 1);
  }

  @Test
  public void patchModeUsesTheTargetUserPasswordNamespaceAndLogDirectory() throws Exception
  {
    // The directory refuses this administrator: patch mode must not ask it.
    MRUAProperties env = env("patch.mode=true", "oid.admin.password=wrong");
    assertEquals(0, plugin(env).doUpgrade(env));
    assertTrue(log("DEV_PORTAL", "upgrade.log").contains("Upgrade of schema DEV_PORTAL done"));
    assertArrayEquals(new String[] {"DEV_PORTAL", "11.1.1.6.0", "VALID"}, SchemaVersion.ROWS.get("DEV.PORTAL"));
  }

  @Test
  public void secondUpgradeIsAlreadyUpgradedAndRecordsNoVersion() throws Exception
  {
    MRUAProperties env = env();
    PortalPlugin plugin = plugin(env);
    assertEquals(0, plugin.doUpgrade(env));
    // The array is the live row, so rewriting its version shows whether the second run writes one;
    // the row keeping 10.1.4.0.0 shows that it did not.
    SchemaVersion.ROWS.get("APPSERVER.PORTAL")[1] = "10.1.4.0.0";
    assertEquals(1, plugin.doUpgrade(env));
    assertArrayEquals(new String[] {"PORTAL", "10.1.4.0.0", "VALID"}, SchemaVersion.ROWS.get("APPSERVER.PORTAL"));
  }

  @Test
  public void failedScriptGives13AndAnInvalidRow() throws Exception
  {
    // split("=", 2) keeps the empty value, so the password is an empty string rather than absent.
    MRUAProperties env = env("patch.mode=true", "target.password=");
    assertEquals(13, plugin(env).doUpgrade(env));
    assertTrue(log("DEV_PORTAL", "upgrade.log").contains("Failed: no answer for Schema password"));
    assertEquals("INVALID", SchemaVersion.ROWS.get("DEV.PORTAL")[2]);
    assertEquals(22, env.getCmdEnv().getUpgradeProgress().getCurrentCount());
  }

  @Test
  public void precheckGives13WhenDirectoryRefusesPerlIsMissingOrLogDirectoryCannotBeMade() throws Exception
  {
    MRUAProperties env = env("oid.admin.password=wrong");
    assertEquals(13, plugin(env).doPrecheck(env));
    String home = logs.getRoot().getPath();
    env = env("oracle.home=" + home, "repca.oracle.home=" + home);
    assertEquals(13, plugin(env).doPrecheck(env));
    // logs.newFile() is a plain file, so the portal subdirectory can't be made under it.
    env = new MRUAProperties(PortalExample.settings("stubs/mrua.properties", "log.dir=" + logs.newFile()));
    assertEquals(13, plugin(env).doPrecheck(env));
    assertTrue(!new File(logs.getRoot(), "portal/precheck.log").exists());
  }

  @Test
  public void monitorCountsEachPhaseLineOnceThenTopsUpTo19() throws Exception
  {
    File upgradeLog = logs.newFile();
    // Lines one, three and four hold markers, and line three holds two, so a count of 3 shows that
    // markers are counted once per line.
    Files.writeString(upgradeLog.toPath(), "### PHASE 1\nother\n### PHASE 2 ### PHASE 3\n### PHASE 4\n");
    MRUAProperties env = env();
    PortalProgressMonitor monitor = new PortalProgressMonitor(upgradeLog.getPath(), env, Logger.getLogger("test"));
    monitor.start();
    Thread.sleep(8000);
    assertEquals(3, env.getCmdEnv().getUpgradeProgress().getCurrentCount());
    // After stopping and joining, the count rises from 3 to 19.
    monitor.setStopThread(true);
    monitor.join();
    assertEquals(19, env.getCmdEnv().getUpgradeProgress().getCurrentCount());
  }
}
