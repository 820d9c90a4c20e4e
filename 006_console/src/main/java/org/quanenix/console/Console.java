/*
 * A message console that copies each change of its document into a log file and hands out four
 * colored output streams, kept in a map by kind. The constructor colors the streams, opens the log
 * file, bounds the document size and listens to its own document, so each insertion is appended to
 * the file. Color changes run later on the UI thread, and dispose closes the file.
 */
package org.quanenix.console;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchEncoding;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class Console extends MessageConsole implements IDocumentListener{
	protected final static RGB RGB_DEFAULT = new RGB(0,0,0);
	protected final static RGB RGB_RECEIVED = new RGB(255,0,0);
	protected final static RGB RGB_WARNING= new RGB(255,0,255);
	protected final static RGB RGB_INFO = new RGB(0,0,255);
	protected final static String DEFAULT=	"DEFAULT";
	protected final static String RECEIVED = "RECEIVED";
	protected final static String INFO = "INFO";
	protected final static String WARNING="WARNING";
	private File backup = null;
	/**
	 * The log file name is the console name plus a .console suffix, so consoles with the same name
	 * share one file.
	 */
	private String getBackupName(){
		return getName()+".console";
	}
	/**
	 * Uses a relative consoleLog directory when a configuration directory exists in the working
	 * directory, otherwise one under the install location; returns null when the directory is
	 * missing and cannot be created.
	 */
	private File getConsoleDirectory(){
		File configuration = new File("configuration");
		File directory;
		if(configuration.exists() && configuration.isDirectory()){
			directory = new File("consoleLog");
		}else{
			directory = new File(Platform.getInstallLocation().getURL().getFile(), "consoleLog");
		}
		if(!directory.exists()){
			if(!directory.mkdirs()){
				return null;
			}
		}
		return directory;
	}
	
	public Console(String name) {
		this(name, null);
	}
	
	public Console() {
		this("Console", null);
	}
	
	public Console(String name, ImageDescriptor imageDescriptor) {
		super(name, imageDescriptor);
		initConsole();
		setBackup(new File(getConsoleDirectory(), getBackupName()));
		try {
			 // Opening without append truncates any earlier log of the same name; on failure out
			 // stays null and no changes are logged.
			 out = new FileOutputStream(getBackup());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.err.println("Failed to create File for console "+name);
		}	
		// The document is trimmed back to 400000 characters once it grows past 500000.
		setWaterMarks(400000, 500000);
		IDocument document = getDocument();
		document.addDocumentListener(this);
	}
	
	protected HashMap<String, MessageConsoleStream> streams = new HashMap<String, MessageConsoleStream>();
	private void initConsole() {
		updateColor(getDefaultStream(),RGB_DEFAULT);
		updateColor(getReceivedStream(), RGB_RECEIVED);
		updateColor(getInfoStream(),RGB_INFO);
		updateColor(getWarningStream(), RGB_WARNING);
	}

	/**
	 * Lazily creates and caches the stream for its key; later calls return the same stream even
	 * after it was closed.
	 */
	public MessageConsoleStream getDefaultStream(){
		MessageConsoleStream stream = streams.get(DEFAULT);
		if(stream ==null){
			stream = new MessageConsoleStream(this);
			streams.put(DEFAULT, stream);
			final RGB rgb = RGB_DEFAULT;
			updateColor(stream, rgb);
		}
		return stream;
	}
	public MessageConsoleStream getReceivedStream(){
		MessageConsoleStream stream = streams.get(RECEIVED);
		if(stream ==null){
			stream = new MessageConsoleStream(this);
			streams.put(RECEIVED, stream);
			final RGB rgb = RGB_RECEIVED;
			updateColor(stream, rgb);
		}
		return stream;
	}
	public MessageConsoleStream getWarningStream(){
		MessageConsoleStream stream = streams.get(WARNING);
		if(stream ==null){
			stream = new MessageConsoleStream(this);
			streams.put(WARNING, stream);
			final RGB rgb = RGB_WARNING;
			updateColor(stream, rgb);
		}
		return stream;
	}

	public MessageConsoleStream getInfoStream(){
		MessageConsoleStream stream = streams.get(INFO);
		// Unlike the other getters, a closed info stream is replaced by a new one, which takes its
		// place in the map.
		if(stream ==null || stream.isClosed()){
			stream = new MessageConsoleStream(this);
			streams.put(INFO, stream);
			final RGB rgb = RGB_INFO;
			updateColor(stream, rgb);
		}
		return stream;
	}
	
	/**
	 * Does nothing for null input or when the stream already shows this RGB; otherwise a task on
	 * the default display creates the new Color and disposes the one it replaces.
	 */
	public static void updateColor(final MessageConsoleStream stream,final RGB color){
		if(stream ==null || color==null)
			return;
		final Color current = stream.getColor();
		if(current == null || !color.equals(current.getRGB())){
			Display.getDefault().asyncExec(new Runnable() {
				
				public void run() {
					Color previous = stream.getColor();
					// The getter and initConsole may both schedule the same RGB: the first color stays.
					if(previous!=null && color.equals(previous.getRGB()))
						return;
					stream.setColor(new Color(null, color));
					if(previous!=null)
						previous.dispose();
				}
			});
		}
	}
	@Override
	protected void dispose() {
		super.dispose();
		// Stream colors are released on the UI thread after any pending color changes.
		if(PlatformUI.isWorkbenchRunning()){
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			
				public void run() {
					for(MessageConsoleStream stream : streams.values()){
						Color color = stream.getColor();
						if(color != null)
							color.dispose();
					}
				}
			});
		}
		if(out != null){
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	/**
	 * Reports closed only when the console has no document.
	 */
	public boolean isClosed() {
		if(this.getDocument() == null)
			return true;
		
		return false;
	}
	public void documentAboutToBeChanged(DocumentEvent event) {
	}
	FileOutputStream out=null;
	/**
	 * Writes only the inserted text of each change, encoded with the workbench default encoding;
	 * removed ranges do not reach the file, and write errors are printed and ignored.
	 */
	public void documentChanged(DocumentEvent event) {
		String txt = event.getText();
		if(out!=null)
		try {
			out.write(txt.getBytes(WorkbenchEncoding.getWorkbenchDefaultEncoding()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public final File getBackup() {
		return backup;
	}
	private final void setBackup(File backup) {
		this.backup = backup;
	}
}
