/*
 * Checks tool licensing against the time reported by NTP rather than by this machine's clock. Each
 * trial test starts a TimeServer, points NTP.SERVER_PROPERTY at it, and calls synchronize so NTP
 * has picked up the shifted time before any expiry is checked. The property and the server's
 * offset are put back afterwards. The trial properties come from trial, which writes the licence
 * text in the lic.type property that RegisterUtils reads.
 */
package com.quanenix.tests.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.platform.core.IToolManager;
import com.quanenix.platform.core.PlatformCoreActivator;
import com.quanenix.platform.core.ToolDescriptor;
import com.quanenix.platform.core.internal.DeviceManager;
import com.quanenix.platform.ui.Messages;
import com.quanenix.platform.ui.internal.NTP;
import com.quanenix.platform.ui.internal.RC4;
import com.quanenix.platform.ui.internal.RegisterUtils;
import com.quanenix.tests.UI;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.jface.action.ActionContributionItem;
import org.junit.jupiter.api.Test;

/**
 * Registration and trial of the tools: a wrong code is refused, a shipped tool stays unregistered,
 * a trial runs on the time server's clock, and a tool whose trial is over leaves the welcome page.
 */
class RegistrationTest {

	/**
	 * One day in milliseconds, 86,400,000. The long literal keeps products such as 31 * DAY
	 * (2,678,400,000) from overflowing int.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Test
	void aWrongCodeIsRefusedAndTheToolStaysUnregistered() throws Exception {
		IToolManager tools = PlatformCoreActivator.getDefault().getToolManager();
		// Looks the burn tool up among the installed feature tools. get throws if no tool is named
		// BurnTool.
		ToolDescriptor burn = tools.collectFeatureTools(tools.getInstalledToolIUs()).stream()
				.filter(t -> "BurnTool".equals(t.getName())).findFirst().get();
		assertFalse(RegisterUtils.isExpire(burn.getProperties()));
		assertFalse(RegisterUtils.registerCode(burn.getProperties(), "0123-4567-89AB-CDEF"));
		assertNull(RegisterUtils.getRegisterDate(burn.getProperties()));

	}

	@Test
	void theTrialRunsOnTheTimeServersClock() throws Exception {
		String setting = System.getProperty(NTP.SERVER_PROPERTY);
		try (TimeServer server = new TimeServer()) {
			server.offset = 30 * DAY;
			System.setProperty(NTP.SERVER_PROPERTY, server.address());
			// Waits until NTP reports about 30 days (2,592,000,000 ms) ahead of this machine, so
			// the expiry checks below use the shifted time.
			synchronize(30 * DAY);
			// ten days left by this machine's clock, twenty days over by the server's
			Map<String, String> tool = trial("TrialTool", "expire:" + (System.currentTimeMillis() + 10 * DAY));
			assertTrue(RegisterUtils.isExpire(tool));
			assertEquals(Messages.ToolManagerDialog_39, RegisterUtils.getExpireWarning(tool));
			// The expiry is set from NTP time, 10 days and 12 hours ahead. The extra half day
			// keeps the day count at 10 while milliseconds pass before the check, which gives "10"
			// and "12" in the expected text.
			tool = trial("TrialTool", "expire:" + (NTP.getCurrentInternetTime() + 10 * DAY + DAY / 2));
			// getRemainingTrialPeriod takes a ToolDescriptor, so the property map is copied into a
			// p2 installable unit with a fixed id and version.
			InstallableUnitDescription unit = new InstallableUnitDescription();
			unit.setId("TrialTool");
			unit.setVersion(Version.create("1.0.0"));
			tool.forEach(unit::setProperty);
			assertEquals("10" + Messages.RegisterUtils_0 + " 12" + Messages.RegisterUtils_2,
					RegisterUtils.getRemainingTrialPeriod(new ToolDescriptor(MetadataFactory.createInstallableUnit(unit))));
			// Back to the real clock. Synchronizing again makes later tests see NTP agree with
			// this machine.
			server.offset = 0;
			synchronize(0);
		} finally {
			System.setProperty(NTP.SERVER_PROPERTY, setting);
		}
	}

	@Test
	void aToolWhoseTrialIsOverIsNotOfferedOnTheWelcomePage() throws Exception {
		String setting = System.getProperty(NTP.SERVER_PROPERTY);
		// the burn view is open: the burn tool's 720 hours of use run from its start
		UI.run(() -> ToolsTest.showPerspective(ToolsTest.BURN));
		try (TimeServer server = new TimeServer()) {
			System.setProperty(NTP.SERVER_PROPERTY, server.address());
			try {
				// 31 days are 744 hours, past the 720 hours of use the burn tool's trial allows.
				server.offset = 31 * DAY;
				synchronize(31 * DAY);
				// a chip change refreshes the welcome page
				UI.run(() -> DeviceManager.getInstance().setCurrentDevice("Branch14_B"));
				assertFalse(((ActionContributionItem) ToolsTest.showToolsMenu().find("allTools." + ToolsTest.BURN)).getAction().isEnabled());
				assertEquals(Set.of("LoaderBinTool"), ToolsTest.welcomeLinks().keySet());
			} finally {
				server.offset = 0;
				synchronize(0);
			}
		} finally {
			System.setProperty(NTP.SERVER_PROPERTY, setting);
			// Choosing the chip again after the clock is restored refreshes the welcome page, so
			// the final assertion sees the burn tool return.
			UI.run(() -> DeviceManager.getInstance().setCurrentDevice("Branch14_B"));
		}
		assertEquals(Set.of("BurnTool", "LoaderBinTool"), ToolsTest.welcomeLinks().keySet());
	}

	/**
	 * Builds the properties of a trial tool. The licence text is "expire:" followed by an
	 * epoch-millisecond time. It is passed through RC4 under a fixed key and Base64-encoded into
	 * lic.type.
	 */
	private static Map<String, String> trial(String id, String licence) {
		Map<String, String> tool = new HashMap<>();
		tool.put("build.id", id);
		tool.put("build.ver", "1.0");
		tool.put("build.time", "1");
		tool.put("tool.plugins", "com.quanenix.tests");
		tool.put("lic.type", Base64.getEncoder()
				.encodeToString(new RC4("_lic_key1").rc4(licence.getBytes(StandardCharsets.UTF_8))));
		return tool;
	}

	/**
	 * Calls NTP.init, then polls every 100 ms, at most 100 times (about 10 s), until NTP time
	 * minus local time is within one minute of offset. The final assertion fails the test if that
	 * never happens. Passing 0 checks that NTP is back on the real clock.
	 */
	private static void synchronize(long offset) throws InterruptedException {
		NTP.init();
		for (int i = 0; i < 100 && Math.abs(NTP.getCurrentInternetTime() - System.currentTimeMillis() - offset) > 60000; i++) {
			Thread.sleep(100);
		}
		assertTrue(Math.abs(NTP.getCurrentInternetTime() - System.currentTimeMillis() - offset) < 60000);
	}
}
