/*
 * Helpers for the workbench UI. getInstallPath turns the install location's URL path into a usable
 * file path by dropping the slash before a Windows drive. disableDetach walks the widgets under a
 * view's shell to its tab folder and removes that folder's menu-detect listeners.
 */
package com.quanenix.platform.ui;

import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class ToolUtils {
	public static String getInstallPath(){
		
		String path = Platform.getInstallLocation().getURL().getPath();
		// A path starting with two slashes, such as a network share, is returned unchanged.
		if(path.startsWith("//")){
			return path;
		}
		if(path.startsWith("/")){
			Properties properties=System.getProperties();
			//操作系统名称 
			String osName = properties.getProperty("os.name");
			// On Windows a URL path like /C:/app/ becomes C:/app/ by dropping the first character;
			// on other systems the leading slash is kept, because it belongs to an absolute path
			// there.
			if(osName.toLowerCase().startsWith("windows")){
				path = path.substring(1);
			}else if(osName.toLowerCase().startsWith("linux")){
				return path;
			}else{
				return path;
			}
		}
		return path;
	}
	public static void disableDetach(String pageId){
        /*Workaround 移除视图选项卡上的弹出菜单监听（eclipse 内部API）*/
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        IViewPart v = page.findView(pageId);
        if(v == null){
        	return ;
        }
        Control c[] = v.getSite().getShell().getChildren();
        Composite s1 = null;
        // Only the shell's first child is searched; if it is not a composite, nothing is changed.
        if(c[0] instanceof Composite){
            s1 = (Composite)c[0];
        }
        
        if(s1 == null){
        	return;
        }
        CTabFolder stack = null;
        Composite tmpComposite = s1;
        // Descends at most five levels, each time through the first child only, and stops at the
        // first tab folder found.
        for(int i = 0; i < 5 ; i++){
            Control c2 = tmpComposite.getChildren()[0];
           if(c2 instanceof CTabFolder){
               stack = (CTabFolder)c2;
               // For the console view, the second child of the same parent is used as the tab
               // folder when there is one.
               if("org.eclipse.ui.console.ConsoleView".equals(pageId)
            		   && tmpComposite.getChildren().length > 1){
                   stack = (CTabFolder)tmpComposite.getChildren()[1];
               }
               break;
           }else {
               if(c2 instanceof Composite){
                  tmpComposite = (Composite)c2;
               }
           }
        }
        if(stack == null){
            return;
        }
        // Every listener for this event type is removed, including any that other code added.
        Listener[] listeners = stack.getListeners(SWT.MenuDetect);
        if(listeners != null){
            for(int i=0;i<listeners.length;i++){
            	stack.removeListener(SWT.MenuDetect, listeners[i]);
            }
        }
    }
}
