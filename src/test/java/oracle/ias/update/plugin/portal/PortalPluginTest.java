/*
 * Drives the update-hosted Portal plug-in through examine and upgrade, building it from a PlanStep
 * over the stub settings file with per-test overrides and a fresh log directory. The tests check
 * the returned PluginStatus, the logs under the DEV_PORTAL subdirectory, the static
 * SchemaVersion.ROWS rows, and the connections and progress values kept by the UpgradePlugin base.
 */
package oracle.ias.update.plugin.portal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import example.PortalExample;
import oracle.ias.update.plan.PlanStep;
import oracle.ias.update.plugin.UpgradePlugin.PluginStatus;
import oracle.ias.version.SchemaVersion;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PortalPluginTest
{
  @Rule
  public TemporaryFolder logs = new TemporaryFolder(new File("target"));

  /** The example's plan step, with this test's log directory and the given changes. */
  private PortalPlugin plugin(String... changes) throws Exception
  {
    Properties settings = PortalExample.settings("stubs/update.properties", changes);
    // This is set after the changes, so it wins over any log.directory change.
    settings.setProperty("log.directory", logs.getRoot().getPath());
    return new PortalPlugin(new PlanStep(settings));
  }

  private String log(String name) throws Exception
  {
    return Files.readString(new File(logs.getRoot(), "DEV_PORTAL" + File.separator + name).toPath());
  }

  @Test
  public void examineRunsThePrecheckForTheSchema() throws Exception
  {
    assertEquals(PluginStatus.SUCCESS, plugin().examine());
    assertTrue(log("precheck.log").contains("Precheck of schema DEV_PORTAL passed"));
  }

  @Test
  public void upgradeRecordsTheRegistryClosesConnectionsAndReports95Percent() throws Exception
  {
    PortalPlugin plugin = plugin();
    assertEquals(PluginStatus.SUCCESS, plugin.upgrade());
    assertArrayEquals(new String[] {"DEV_PORTAL", "11.1.1.6.0", "VALID"}, SchemaVersion.ROWS.get("DEV.PORTAL"));
    // The base hands back the same cached connection for each name, so this reads the state the
    // plug-in left; a connection it never asked for would come back new and not closed.
    assertTrue(plugin.getDBAConnection("PORTAL").isClosed());
    assertTrue(plugin.getSchemaConnection("PORTAL").isClosed());
    // The base keeps the last percent and text set, so these check the final report.
    assertEquals(95, plugin.getProgressPercent());
    assertTrue(plugin.getProgressText().startsWith("Portal upgrade: phase 1,"));
    assertTrue(log("upgrade.log").contains("Upgrade of schema DEV_PORTAL done"));
  }

  @Test
  public void secondUpgradeIsAlreadyUpgradedAndRecordsNoVersion() throws Exception
  {
    PortalPlugin plugin = plugin();
    assertEquals(PluginStatus.SUCCESS, plugin.upgrade());
    // Rewriting the live row's version shows whether the second upgrade writes one.
    SchemaVersion.ROWS.get("DEV.PORTAL")[1] = "11.1.1.1.0";
    assertEquals(PluginStatus.ALREADY_UPGRADED, plugin.upgrade());
    assertArrayEquals(new String[] {"DEV_PORTAL", "11.1.1.1.0", "VALID"}, SchemaVersion.ROWS.get("DEV.PORTAL"));
  }

  @Test
  public void failedScriptGivesFailureAndAnInvalidRow() throws Exception
  {
    assertEquals(PluginStatus.FAILURE, plugin("PORTAL.schema.password=").upgrade());
    assertTrue(log("upgrade.log").contains("Failed: no answer for Schema password"));
    assertEquals("INVALID", SchemaVersion.ROWS.get("DEV.PORTAL")[2]);
  }

  @Test
  public void failsWithoutPerlOrARegisteredSchema() throws Exception
  {
    // The empty temporary folder, used as the component home, holds no Perl.
    assertEquals(PluginStatus.FAILURE, plugin("component.oracle.home=" + logs.getRoot()).examine());
    assertEquals(PluginStatus.FAILURE, plugin("PORTAL.schema=NOBODY").upgrade());
    // NOBODY fails before any log directory is made for it.
    assertTrue(!new File(logs.getRoot(), "NOBODY").exists());
  }
}
