/*
 * Static helpers over the workbench console manager that add, remove and show consoles, and reach
 * the manager's open console views by reading its private fConsoleViews field through reflection.
 * The reflective paths swallow every Throwable, so they quietly do nothing when the field is
 * absent or of another type.
 */
package org.quanenix.console;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.internal.console.ConsoleManager;
import org.eclipse.ui.internal.console.ConsoleView;

public class ConsoleHelper {

	@SuppressWarnings("unchecked")
	static public  List<ConsoleView> getConsoleViews(){
		List<ConsoleView> consoleViews = new ArrayList<ConsoleView>();
		try {
			IConsoleManager consoleManager = ConsolePlugin.getDefault().getConsoleManager();
			Class clazz = ConsoleManager.class;
			Field declaredField = clazz.getDeclaredField("fConsoleViews");
			  declaredField.setAccessible(true); 
			List<Object> list = (List<Object>)declaredField.get(consoleManager);
			  for(Object object : list){
				  if(object instanceof ConsoleView)
					  consoleViews.add((ConsoleView)object);
			  }
		} catch (Throwable e) {
		}
		
		return consoleViews;
	}

	/**
	 * Removes only those given consoles that are currently registered; returns false only when the
	 * plugin or its manager is null, and true otherwise, even if nothing matched.
	 */
	public static boolean removeConsoles(List<IConsole> toRemove){
		ConsolePlugin consolePlugin = ConsolePlugin.getDefault();
		if(consolePlugin==null){
			return false;
		}
		IConsoleManager consoleManager = consolePlugin.getConsoleManager();
		if(consoleManager==null){
			return false;
		}
		IConsole[] current = consoleManager.getConsoles();
		List<IConsole> toremovelist = new ArrayList<IConsole>();
		if(current!=null){
			for(IConsole console: current){
				if(toRemove.contains(console)){
					toremovelist.add(console);
				}
			}
			consoleManager.removeConsoles(toremovelist.toArray(new IConsole[toremovelist.size()]));
			return true;
		}else{
			return true;
		}
	}
	/**
	 * A failure on the first show is followed by exactly one retry, whose failure is printed.
	 */
	public static void display(IConsole console){
		IConsoleManager consoleManager = ConsolePlugin.getDefault().getConsoleManager();
		final IConsole c = console;
		final IConsoleManager cm = consoleManager;
		try {
			cm.showConsoleView(c);
		}catch(Exception e){
			try {
				cm.showConsoleView(c);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Schedules one UI task per open view, each showing the console in that view if it is a
	 * ConsoleView; the view list is read now, the display happens later.
	 */
	public  static void display2(final IConsole console){
		try {
			IConsoleManager consoleManager = ConsolePlugin.getDefault().getConsoleManager();
			Class clazz = ConsoleManager.class;
			Field declaredField = clazz.getDeclaredField("fConsoleViews");
			  declaredField.setAccessible(true); 
			 List consoleViews = (List) declaredField.get(consoleManager);
			 for(int i=0; i< consoleViews.size() ; i++){
				 final Object object  = consoleViews.get(i);
				Display.getDefault().asyncExec(
						new Runnable(){
							public void run() {
								if(object instanceof ConsoleView){
									ConsoleView consoleView = (ConsoleView) object;
									consoleView.display(console);
								}
						}
				});
			 }
		} catch (Throwable throwable) {
		}
	}
	
	
	/**
	 * Pins every unpinned view so none of them switches to the new console, adds it, waits 500 ms
	 * and then restores each view's earlier pinned state by index.
	 */
	public static void addConsole(IConsole console){
		List<ConsoleView> consoleViews = getConsoleViews();
		boolean[] caches = new boolean[consoleViews.size()];
		for(int i=0;i<caches.length;i++){
			ConsoleView consoleView = consoleViews.get(i);
			caches[i]=consoleView.isPinned();
			if(!caches[i]){
				consoleView.setPinned(true);
			}
		}
		IConsoleManager consoleManager = ConsolePlugin.getDefault().getConsoleManager();
		consoleManager.addConsoles(new IConsole[]{console});
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		for(int i=0;i<caches.length;i++){
			ConsoleView consoleView = consoleViews.get(i);
			consoleView.setPinned(caches[i]);
		}
		
	}
	/**
	 * Only registers the console with the manager and returns the same instance.
	 */
	public static IConsole addAndShowConsole(IConsole console){
		IConsoleManager consoleManager = ConsolePlugin.getDefault().getConsoleManager();
		consoleManager.addConsoles(new IConsole[]{console});
		  return console;
	}

}
