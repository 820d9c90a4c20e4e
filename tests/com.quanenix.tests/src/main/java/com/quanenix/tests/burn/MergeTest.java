/*
 * Builds a three-row partition table in a temporary directory and loads it into the burn view's
 * merge tab. It then runs the merge into a file and compares that file byte for byte with an image
 * built by hand. The fill preference is set to 0x5A for the run and put back in the finally block,
 * whatever the outcome.
 */
package com.quanenix.tests.burn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.preferences.FastbootPreferences;
import com.quanenix.burn.ui.burners.MergeComposite;
import com.quanenix.burn.views.FastbootView;
import com.quanenix.tests.UI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;

/**
 * The merge tab writes the checked partitions of a table into one image, each at its start; the
 * rest of a partition and the gaps (also where an unchecked partition lies) hold the fill byte of
 * the preferences.
 */
class MergeTest {

	@Test
	void mergesTheCheckedPartitionsWithTheGapsFilled() throws Exception {
		Path dir = Files.createTempDirectory("merge");
		byte[] a = new byte[500];
		byte[] c = new byte[1000];
		// The bytes 1 and 3 differ from each other and from the fill, so a misplaced copy shows in
		// the comparison.
		Arrays.fill(a, (byte) 1);
		Arrays.fill(c, (byte) 3);
		Files.write(dir.resolve("a.bin"), a);
		// b.bin belongs to the unchecked row, so its zeros must appear nowhere and the range 1K to
		// 2K must stay fill.
		Files.write(dir.resolve("b.bin"), new byte[16]);
		Files.write(dir.resolve("c.bin"), c);
		Files.writeString(dir.resolve("table.xml"), "<?xml version=\"1.0\" encoding=\"GB2312\"?>\n<Partition_Info>\n"
				+ "<Part Sel=\"1\" PartitionName=\"boot\" FlashType=\"emmc\" FileSystem=\"none\" Start=\"0\" Length=\"1K\" SelectFile=\"a.bin\"/>\n"
				+ "<Part Sel=\"0\" PartitionName=\"skip\" FlashType=\"emmc\" FileSystem=\"none\" Start=\"1K\" Length=\"1K\" SelectFile=\"b.bin\"/>\n"
				+ "<Part Sel=\"1\" PartitionName=\"data\" FlashType=\"emmc\" FileSystem=\"none\" Start=\"4K\" Length=\"2K\" SelectFile=\"c.bin\"/>\n"
				+ "</Partition_Info>\n");
		// The value is read before the change so the finally block can restore it.
		String fill = FastbootPreferences.getPreferenceStore().getString(FastbootPreferences.IMAGE_FILL);
		FastbootView view = BurnTabs.open("Branch14_B");
		MergeComposite tab = BurnTabs.tab(view, MergeComposite.class);
		Path image = dir.resolve("merged.img");
		try {
			FastbootPreferences.getPreferenceStore().setValue(FastbootPreferences.IMAGE_FILL, "0x5A");
			UI.run(() -> {
				BurnTabs.texts(tab).get(0).setText(dir.resolve("table.xml").toString());
				// DefaultSelection is sent as Enter in the first text field would send it, to load
				// the table.
				BurnTabs.texts(tab).get(0).notifyListeners(SWT.DefaultSelection, new Event());
			});
			FastbootEvent event = BurnTabs.job(() -> tab.merge(image.toFile()));
			assertTrue(event.isSuccess());
		} finally {
			FastbootPreferences.getPreferenceStore().setValue(FastbootPreferences.IMAGE_FILL, fill);
		}
		// The image ends where the last partition ends: start 4K plus length 2K gives 6144 bytes.
		// a covers 0 to 499 and c covers 4096 to 5095; everything else stays 0x5A.
		byte[] expected = new byte[6 * 1024];
		Arrays.fill(expected, (byte) 0x5A);
		System.arraycopy(a, 0, expected, 0, a.length);
		System.arraycopy(c, 0, expected, 4096, c.length);
		assertArrayEquals(expected, Files.readAllBytes(image));
	}
}
