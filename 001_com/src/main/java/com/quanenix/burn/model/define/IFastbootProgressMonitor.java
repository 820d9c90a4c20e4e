/*
 * Reports burn-job progress to registered listeners and writes messages to the log or the
 * consoles. Two separate NullProgressMonitor instances act as the shared monitors, one for
 * command-line mode and one for the GUI. Each instance keeps its own listener list, FastbootEvent
 * and log stream. A job calls begin, then highlight, updateLength, log and console messages as
 * needed, then finish; begin opens the log stream that log writes to and finish closes it. On the
 * command line listeners are called on the calling thread, and in the GUI they are queued on the
 * SWT UI thread with Display.asyncExec.
 */
package com.quanenix.burn.model.define;

import com.quanenix.burn.Activator;
import com.quanenix.burn.consoles.FastbootConsoleFactory;
import com.quanenix.burn.log.Log;
import com.quanenix.loader.model.PartitionItem;
import com.quanenix.burn.model.event.FastbootEvent;
import com.quanenix.burn.model.event.IFastbootEventListener;
import com.quanenix.burn.ui.burners.PartitionComposite;
import com.quanenix.burn.utilitily.ToolUtils;
import com.quanenix.platform.ui.internal.MenuUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.widgets.Display;

public interface IFastbootProgressMonitor extends ILog {

	/**
	 * Shared monitors: AbstractBurner.execute picks the command-line one or the composite one
	 * according to ToolUtils.isCmdLine.
	 */
	public static final IFastbootProgressMonitor PROGRESSMONITORCOMPOSITE = new NullProgressMonitor();
	public static final IFastbootProgressMonitor PROGRESSMONITORCMDLINE = new NullProgressMonitor();

	public void addListener(IFastbootEventListener l);

	public void removeListener(IFastbootEventListener listener);
	
	public FastbootEvent getEvent();
	
	public void begin();

	public void finish();

	public void highlight(PartitionItem info);

	public void updateLength(long length);
	public void log(String log);
	
	public void refreshUiPartitionTable();

	/**
	 * Full implementation: every notification checks ToolUtils.isCmdLine, then either calls the
	 * listeners directly or queues them on the UI thread.
	 */
	static class NullProgressMonitor implements IFastbootProgressMonitor {
		/**
		 * Default-pattern formatter, used only for the timestamp header that begin writes.
		 */
		public SimpleDateFormat dateFormat = new SimpleDateFormat();
		/**
		 * One event reused across jobs; execute re-initialises it before begin, and finish clears
		 * its type.
		 */
		private FastbootEvent event = new FastbootEvent();
		/**
		 * Opened in begin and closed in finish; log writes nothing while it is null.
		 */
		private FileOutputStream LOG = null;

		public FastbootEvent getEvent() {
			return event;
		}

		private List<IFastbootEventListener> listeners = new ArrayList<IFastbootEventListener>();

		/**
		 * Null is ignored and a listener already present (by equals) is not added again, so it
		 * gets each notification once.
		 */
		public void addListener(IFastbootEventListener l) {
			if (l == null) {
				return;
			}
			if (!listeners.contains(l)) {
				listeners.add(l);
			}
		}

		public void removeListener(IFastbootEventListener listener) {
			if (listener == null) {
				return;
			}
			if (listeners.contains(listener)) {
				listeners.remove(listener);
			}
		}

		/**
		 * The print family writes plain text to the debug console, while error, warn and info go
		 * to the default console's received, warning and info streams. Null messages are dropped,
		 * and on the command line every level goes through Log instead.
		 */
		public void print(String msg) {
			if (msg == null) {
				return;
			}
			if (ToolUtils.isCmdLine()) {
				Log.print(msg);
			} else {
				FastbootConsoleFactory.getDebugConsole().getDefaultStream().print(msg);
			}
		}

		public void println(String msg) {
			if (msg == null) {
				return;
			}
			if (ToolUtils.isCmdLine()) {
				Log.println(msg);
			} else {
				FastbootConsoleFactory.getDebugConsole().getDefaultStream().println(msg);
			}
		}

		public void error(String err) {
			if (err == null) {
				return;
			}
			if (ToolUtils.isCmdLine()) {
				Log.error(err);
			} else {
				FastbootConsoleFactory.getDefaultConsole().getReceivedStream().print(err);
			}
		}

		public void errorln(String err) {
			if (err == null) {
				return;
			}
			if (ToolUtils.isCmdLine()) {
				Log.errorln(err);
			} else {
				FastbootConsoleFactory.getDefaultConsole().getReceivedStream().println(err);
			}
		}

		public void warn(String warning) {
			if (warning == null) {
				return;
			}
			if (ToolUtils.isCmdLine()) {
				Log.warn(warning);
			} else {
				FastbootConsoleFactory.getDefaultConsole().getWarningStream().print(warning);
			}
		}

		public void warnln(String warning) {
			if (warning == null) {
				return;
			}
			if (ToolUtils.isCmdLine()) {
				Log.warningln(warning);
			} else {
				FastbootConsoleFactory.getDefaultConsole().getWarningStream().println(warning);
			}
		}

		public void info(String info) {
			if (info == null) {
				return;
			}
			if (ToolUtils.isCmdLine()) {
				Log.info(info);
			} else {
				FastbootConsoleFactory.getDefaultConsole().getInfoStream().print(info);
			}
		}

		public void infoln(String info) {
			if (info == null) {
				return;
			}
			if (ToolUtils.isCmdLine()) {
				Log.infoln(info);
			} else {
				FastbootConsoleFactory.getDefaultConsole().getInfoStream().println(info);
			}
		}

		/**
		 * The finally block runs even if a listener throws, so the run-job flag is still set and
		 * the log stream still opened.
		 */
		public void begin() {
			try {
				if (ToolUtils.isCmdLine()) {
					for (IFastbootEventListener l : listeners) {
						l.started(getEvent());
					}
				} else {
					if (event != null) {
						// The running event is published on the Activator before the asynchronous
						// notification, so it is visible before any listener runs.
						Activator.getDefault().setEvent(event);
					}
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							for (IFastbootEventListener l : listeners) {
								l.started(getEvent());
							}
						}
					});
				}
			} finally {
				MenuUtils.setRunJob(true);
				try {
					LOG = Log.getLog();	
					// Failures to open or write are ignored, so the burn goes on without a log
					// header.
					LOG.write((dateFormat.format(new Date()) + "\n\r\n").getBytes(System
							.getProperty("file.encoding")));
				} catch (FileNotFoundException e) {
					
				} catch (IOException e) {}
			}
		}

		/**
		 * The early return on the command line still runs the finally block, so both modes clear
		 * the run-job flag and close the log.
		 */
		public void finish() {
			try {
				if (ToolUtils.isCmdLine()) {
					for (IFastbootEventListener l : listeners) {
						l.finished(getEvent());
					}
					// The type is cleared only after the listeners ran, so they still see which
					// event finished.
					getEvent().setType(null);
					return;
				}
				Activator defaultActivator = Activator.getDefault();
				// With no Activator, listeners get no finished call and the event keeps its type,
				// but the finally block still runs.
				if (defaultActivator != null) {
					defaultActivator.setEvent(null);
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							for (IFastbootEventListener l : listeners) {
								l.finished(getEvent());
							}
							getEvent().setType(null);
						}
					});
				}
			} finally {
				MenuUtils.setRunJob(false);
				if (LOG != null) {
					try {
						LOG.close();
					} catch (IOException e) {}
				}
			}
		}

		public void highlight(PartitionItem info) {
			if (info == null) {
				return;
			}
			// Listeners take a list, so the single item is wrapped in one; the runnable captures
			// that list for the deferred call.
			List<PartitionItem> list = new ArrayList<PartitionItem>();
			list.add(info);
			if (ToolUtils.isCmdLine()) {
				for (IFastbootEventListener l : listeners) {
					l.hightLight(list);
				}
			} else {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						for (IFastbootEventListener l : listeners) {
							l.hightLight(list);
						}
					}
				});
			}
		}

		public void updateLength(long length) {
			if (ToolUtils.isCmdLine()) {
				for (IFastbootEventListener l : listeners) {
					l.updateLength(length);
				}
			} else {
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						for (IFastbootEventListener l : listeners) {
							l.updateLength(length);
						}
					}
				});
			}
		}

		@Override
		public void log(String log) {
			try {
				// Writes the raw text with no line ending added; null text, empty text or no open
				// stream make this a no-op.
				if (LOG != null && log != null && log.length() > 0) {
					LOG.write(log.getBytes(System.getProperty("file.encoding")));
				}
			} catch (IOException e) {}
		}

		@Override
		public void refreshUiPartitionTable() {
			if(ToolUtils.isCmdLine()) {
				return;
			}
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					for (IFastbootEventListener listener : listeners) {
						// Only PartitionComposite listeners own a partition table; all other
						// listeners are skipped.
						if (!(listener instanceof PartitionComposite)) {
							continue;
						}
						((PartitionComposite) listener).refreshUiPartitionTable();
					}
				}
			});
		}
	}
}
