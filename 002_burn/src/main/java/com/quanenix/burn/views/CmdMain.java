/*
 * Runs one burn-tool command from the command line and turns its outcome into a process exit
 * status. Help, version and image splitting need no configuration; every burn command first loads
 * burn.config, builds the configured chip's device, picks that device's burners and, except for
 * the address burn, loads the partition table. The configuration must be loaded in run before
 * runBurnCommand, because the chip, transfer way, partition-table path and programmer are all read
 * back through BurnConfig's static getters. Board jobs go through runOnBoard, which checks the
 * burner's settings and then executes the job.
 */
package com.quanenix.burn.views;

import com.quanenix.burn.Messages;
import com.quanenix.burn.log.Log;
import com.quanenix.burn.model.BurnContext;
import com.quanenix.burn.model.cmdline.BurnStatus;
import com.quanenix.burn.model.cmdline.CmdLineCommand;
import com.quanenix.burn.model.cmdline.CmdLineParam;
import com.quanenix.burn.model.config.BurnConfig;
import com.quanenix.burn.model.define.IBurner;
import com.quanenix.burn.model.define.IFastbootProgressMonitor;
import com.quanenix.burn.model.devices.burners.AbstractBurner;
import com.quanenix.burn.model.devices.burners.AddressBurner;
import com.quanenix.burn.model.devices.burners.CommonBurner;
import com.quanenix.burn.model.devices.burners.MergeBurner;
import com.quanenix.burn.model.devices.unknown.UnknownDevice;
import com.quanenix.burn.model.event.EventType;
import com.quanenix.burn.serial.workers.CommonBurnerWorker;
import com.quanenix.burn.sparse.SparseFileAgent;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.loader.model.PartitionItem;
import com.quanenix.loader.struct.FileSystem;
import com.quanenix.loader.struct.FlashType;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.dom4j.DocumentException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * The burn tool without the workbench (BurnCmdLine.jar): "command [operands] [key=value ...]". It
 * loads burn.config (config/burn.config beside the jar, or config=file) and runs the command with
 * the burners and workers of the burn view; the exit status is 0, or the BurnStatus code of the
 * failure.
 */
public class CmdMain {

	/**
	 * Printed after the burn version name message by --version.
	 */
	private static final String VERSION = "1.0.0";

	public static void main(String[] args) {
		// run returns the status and never exits; only main ends the process with it.
		System.exit(run(args));
	}

	/**
	 * Runs one command; the exit status.
	 */
	public static int run(String[] args) {
		// No arguments at all prints the usage and counts as success, not as a parameter error.
		if (args == null || args.length == 0) {
			help();
			return 0;
		}
		// Marks the tool as running from the command line before any configuration, device or
		// burner is built.
		ToolUtils.setCmdLine(true);
		// The parameters are built from every argument, command included; the operands of each
		// command are read later through getOperands.
		CmdLineParam param = new CmdLineParam(args);
		String command = args[0];
		// Commands are matched case-insensitively against both the long and the short form, so
		// "--HELP" is accepted too.
		if (is(command, CmdLineCommand.HELP, CmdLineCommand.HELP_SHORT)) {
			help();
			return 0;
		} else if (is(command, CmdLineCommand.VERSION, CmdLineCommand.VERSION_SHORT)) {
			Log.println(Messages.MESSAGE_BURN_VERSION_NAME + VERSION);
			return 0;
		} else if (is(command, CmdLineCommand.SPLIT_IMG, CmdLineCommand.SPLIT_IMG_SHORT)) {
			return splitImage(param);
		} else if (!isBurnCommand(command)) {
			help();
			return BurnStatus.INVALID_PARAMETER.getErrorCode();
		}
		// Only burn commands load burn.config; a failed load returns INVALID_PARAMETER before any
		// device is touched.
		return new BurnConfig(param).isLoadResult() ? runBurnCommand(command, param) : BurnStatus.INVALID_PARAMETER.getErrorCode();
	}

	private static boolean is(String command, String fullName, String shortName) {
		return command.equalsIgnoreCase(fullName) || command.equalsIgnoreCase(shortName);
	}

	private static boolean isBurnCommand(String command) {
		return is(command, CmdLineCommand.BURN, CmdLineCommand.BURN_SHORT)
				|| is(command, CmdLineCommand.BURN_ADDR, CmdLineCommand.BURN_ADDR_SHORT)
				|| is(command, CmdLineCommand.BURN_BOOT, CmdLineCommand.BURN_BOOT_SHORT)
				|| is(command, CmdLineCommand.ERASE, CmdLineCommand.ERASE_SHORT)
				|| is(command, CmdLineCommand.NAND_IMG, CmdLineCommand.NAND_IMG_SHORT)
				|| is(command, CmdLineCommand.EMMC_IMG, CmdLineCommand.EMMC_IMG_SHORT);
	}

	/**
	 * The chip of burn.config with its burn context, as the burn view sets them up for a chip.
	 */
	private static int runBurnCommand(String command, CmdLineParam param) {
		UnknownDevice device = new UnknownDevice(BurnConfig.getChipName());
		// A chip name that yields no valid device stops here with a message and INVALID_PARAMETER.
		if (!device.isValid()) {
			Log.errorln("Unsupported device. The burn command line will not work for this device.");
			return BurnStatus.INVALID_PARAMETER.getErrorCode();
		}
		BurnContext context = device.getBurnContext();
		// The transfer way is set on the shared context before any burner or worker below runs.
		context.setTransferWay(BurnConfig.getTransferway());
		// The address burn needs no partition table; when the device has no AddressBurner, a new
		// one is made on the same context.
		if (is(command, CmdLineCommand.BURN_ADDR, CmdLineCommand.BURN_ADDR_SHORT)) {
			AddressBurner burner = getBurner(device, AddressBurner.class);
			return burnByAddress(burner != null ? burner : new AddressBurner(context), param);
		}
		CommonBurner burner = getBurner(device, CommonBurner.class);
		MergeBurner merger = getBurner(device, MergeBurner.class);
		List<PartitionItem> parts = loadPartitionTable();
		// A missing CommonBurner or partition table gives INVALID_PARAMETER; loadPartitionTable
		// has already logged the reason.
		if (burner == null || parts == null) {
			return BurnStatus.INVALID_PARAMETER.getErrorCode();
		}
		burner.getPratitionInfo().setChildren(parts);
		final CommonBurnerWorker worker = burner.getBurnerWorker();
		if (is(command, CmdLineCommand.NAND_IMG, CmdLineCommand.NAND_IMG_SHORT)
				|| is(command, CmdLineCommand.EMMC_IMG, CmdLineCommand.EMMC_IMG_SHORT)) {
			// The output file is operand 0; without it the image commands fail with
			// INVALID_PARAMETER.
			String output = param.parseFile(param.getOperands(), param.getOperands().length, "outputFile", 0, false);
			if (output == null) {
				return BurnStatus.INVALID_PARAMETER.getErrorCode();
			}
			boolean nand = is(command, CmdLineCommand.NAND_IMG, CmdLineCommand.NAND_IMG_SHORT);
			// Keeps a partition checked only if it was already checked and is on the command's
			// flash type; for example, with --nandimg a checked eMMC partition is unchecked.
			for (PartitionItem part : parts) {
				part.setChecked(part.isChecked() && part.getFlashType() == (nand ? FlashType.nand : FlashType.emmc));
			}
			// This monitor is set on the CommonBurner's worker; the NAND branch below runs on the
			// merger's worker instead.
			worker.setProgressMonitor(IFastbootProgressMonitor.PROGRESSMONITORCMDLINE);
			merger = merger != null ? merger : new MergeBurner(context);
			merger.getPratitionInfo().setChildren(parts);
			// NAND images go through the MergeBurner's worker and eMMC images through the
			// CommonBurner's worker; false from either becomes BURN_PARTITION_FAILED.
			boolean made = nand ? merger.getBurnerWorker().mergeImage(new NullProgressMonitor(), new File(output), parts, false)
					: worker.createImage(new NullProgressMonitor(), new File(output), parts, false);
			return made ? 0 : BurnStatus.BURN_PARTITION_FAILED.getErrorCode();
		}
		if (is(command, CmdLineCommand.ERASE, CmdLineCommand.ERASE_SHORT)) {
			// Erase passes no error-code array, so any failure reports BURN_PARTITION_FAILED.
			return runOnBoard(burner, EventType.ERASE, monitor -> worker.erase(monitor, parts), null);
		}
		if (is(command, CmdLineCommand.BURN_BOOT, CmdLineCommand.BURN_BOOT_SHORT)) {
			// Unchecks every partition from index 1 on and leaves the first one as loaded; with
			// five partitions, indexes 1 to 4 are unchecked.
			for (int i = 1; i < parts.size(); i++) {
				parts.get(i).setChecked(false);
			}
		}
		// A one-element array lets the job hand a failure code back out of the lambda; runOnBoard
		// returns it when the job fails with a non-zero code.
		final int[] errorCode = new int[1];
		return runOnBoard(burner, EventType.BURN, monitor -> worker.burnZipByTransferWay(monitor, parts,
				worker.getSelectedPartCount(parts), errorCode), errorCode);
	}

	/**
	 * The chip's burner of that class, as the burn view makes them for its tabs; null when it has none.
	 */
	private static <T extends AbstractBurner> T getBurner(UnknownDevice device, Class<T> type) {
		for (IBurner burner : device.getBurnerContext().getBurners()) {
			// The class must match exactly, so a subclass of the requested type is not returned;
			// the first match wins.
			if (burner.getClass() == type) {
				return type.cast(burner);
			}
		}
		return null;
	}

	/**
	 * The partition table xmlPath names, with image paths taken from its folder when xmlPathDefault
	 * is true; null, after the message, when it holds no partition.
	 */
	private static List<PartitionItem> loadPartitionTable() {
		File table = new File(BurnConfig.getXmlPath());
		try {
			// The xmlPathDefault flag is true only for the text "true" in any case; a missing
			// value or any other text gives false.
			List<PartitionItem> parts = PartitionItem.load(table, Boolean.parseBoolean(
					BurnConfig.queryForString(BurnConfig.KEY_XMLPATHDEFAULT)));
			if (!parts.isEmpty()) {
				return parts;
			}
		} catch (DocumentException | RuntimeException e) {
			Log.errorln(e.getMessage());
		}
		Log.errorln(Messages.PartitionComposite_msg_invalid_partition_file_please_check_the_file + " " + table);
		return null;
	}

	/**
	 * "flash type, file, address, length": the file burnt at the address of the flash, with the
	 * board booted from the programmer file when burn.config has one and isBurnProgrammer.
	 */
	private static int burnByAddress(AddressBurner burner, CmdLineParam param) {
		// Operands are, in order: flash type, file, address, length.
		String[] operands = param.getOperands();
		PartitionItem area = new PartitionItem();
		area.setChecked(true);
		String file = param.parseFile(operands, operands.length, "file", 1, true);
		// A missing address or length becomes -1 and is rejected by the check below.
		long address = operands.length > 2 ? toNumber(operands[2]) : -1;
		long length = operands.length > 3 ? toNumber(operands[3]) : -1;
		try {
			// Operand 0, lower-cased, must be a FlashType constant name; with no operands at all,
			// the array access throws a runtime exception that lands in the same branch.
			area.setFlashType(FlashType.valueOf(operands[0].toLowerCase()));
		} catch (RuntimeException e) {
			Log.errorln(Messages.AddressBurner_msg_please_select_the_flash_type);
			return BurnStatus.INVALID_PARAMETER.getErrorCode();
		}
		// Only the first problem is reported, checked in the order file, address, length; address
		// 0 is accepted, while length 0 is refused.
		if (file == null || address < 0 || length <= 0) {
			Log.errorln(file == null ? Messages.AddressBurner_msg_please_select_the_file_to_
					: address < 0 ? Messages.pleaseInput16BurnAddress : Messages.AddressBurner_msg_please_input_length);
			return BurnStatus.INVALID_PARAMETER.getErrorCode();
		}
		area.setName(new File(file).getName());
		area.setFile(new File(file));
		area.setStart(address);
		area.setLength(length);
		// The boot item goes first and is checked only when programmer burning is on and a
		// programmer file is configured; without one, its file is null.
		PartitionItem boot = new PartitionItem();
		boot.setChecked(BurnConfig.isBurnProgrammer() && BurnConfig.getProgrammer() != null);
		boot.setFile(BurnConfig.getProgrammer() == null ? null : new File(BurnConfig.getProgrammer()));
		final List<PartitionItem> parts = Arrays.asList(boot, area);
		// The job always gets the two items in the order boot, then area.
		return runOnBoard(burner, EventType.BURN, monitor -> burner.getBurnerWorker().burn(monitor, parts), null);
	}

	/**
	 * "0x..." in hex, else a number with an optional K, M or G unit; -1 when it is neither.
	 */
	private static long toNumber(String text) {
		try {
			// "0x1000" gives 4096, and "0X1000" works too because of the lower-casing; hex text
			// takes no unit, and "0x" alone fails to parse and gives -1.
			return text.toLowerCase().startsWith("0x") ? Long.parseLong(text.substring(2), 16) : PartitionItem.convertToNumber(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Checks the settings, then runs the job on the board as the burn view's jobs run.
	 */
	private static int runOnBoard(AbstractBurner burner, EventType type, AbstractBurner.Operation operation, int[] errorCode) {
		// A null status is taken as OK; a status that is not OK stops before the job with
		// INIT_TRANSFER_WAY_FAILED.
		IStatus status = burner.checkBeforeBurn();
		if (status != null && !status.isOK()) {
			return BurnStatus.INIT_TRANSFER_WAY_FAILED.getErrorCode();
		}
		if (burner.execute(type, new NullProgressMonitor(), operation)) {
			return 0;
		}
		// On failure, a non-zero code left by the job takes precedence over the generic
		// BURN_PARTITION_FAILED.
		return errorCode != null && errorCode[0] != 0 ? errorCode[0] : BurnStatus.BURN_PARTITION_FAILED.getErrorCode();
	}

	/**
	 * "image [piece size]": an Android sparse image cut into sparse pieces (image.1, image.2, ...)
	 * of at most the piece size.
	 */
	private static int splitImage(CmdLineParam param) {
		String[] operands = param.getOperands();
		// The image is operand 0; the piece size is optional, and when it is missing, 0 is passed
		// on to the split.
		String image = param.parseFile(operands, operands.length, "image", 0, true);
		long size = operands.length > 1 ? toNumber(operands[1]) : 0;
		// An unparsable piece size comes back from toNumber as -1 and is refused here.
		if (image == null || size < 0) {
			return BurnStatus.INVALID_PARAMETER.getErrorCode();
		}
		PartitionItem item = new PartitionItem();
		item.setFile(new File(image));
		item.setFileSystem(FileSystem.ext3);
		try {
			// A file that is not an Android sparse image is refused with a message before anything
			// is split.
			if (!SparseFileAgent.isAndroidSparseFile(item.getFile())) {
				Log.errorln(NLS.bind(Messages.fileSpiltFailed, image));
				return BurnStatus.INVALID_PARAMETER.getErrorCode();
			}
			List<PartitionItem> pieces = SparseFileAgent.getSparseFileXmlList(size, item, false);
			// Prints each piece's path on its own line; an empty result counts as failure.
			for (PartitionItem piece : pieces) {
				Log.println(piece.getFile().getPath());
			}
			return pieces.isEmpty() ? BurnStatus.BURN_PARTITION_FAILED.getErrorCode() : 0;
		} catch (IOException e) {
			Log.errorln(e.getMessage());
			return BurnStatus.BURN_PARTITION_FAILED.getErrorCode();
		}
	}

	private static void help() {
		// Only writes the usage text and changes no state; the long and short command names listed
		// here mirror those accepted by is.
		Log.println("BurnCmdLine.jar <command> [operands] [key=value ...]");
		Log.println("key=value wins over burn.config's key (chip, connection, xmlPath); config=<file> names burn.config "
				+ "(default config/burn.config beside the jar), log=<folder> the folder of logs/BurnTool.log.");
		Log.println("");
		Log.println("--burn     | -b     " + Messages.MESSAGE_BURN_BURN_BY_XML);
		Log.println("--burnboot | -bb    burns the first (boot) partition of the partition table only.");
		Log.println("--erase    | -er    erases the checked partitions of the partition table.");
		Log.println("--burnaddr | -ba    <flash type> <file> <address> <length>: burns the file at the address.");
		Log.println("--nandimg  | -n     <output file>: makes the image of the checked NAND partitions.");
		Log.println("--emmcimg  | -e     <output file>: makes the image of the checked eMMC partitions.");
		Log.println("--splitimg | -s     <sparse image> [piece size]: cuts the image into sparse pieces.");
		Log.println("--help     | -h     usage message");
		Log.println("--version  | -v     version number");
	}
}
