/*
 * Package builders used by Runner and the image adapters. The returned IStatus is their success
 * signal, and their callers catch a thrown IOException or LoaderException as a failure.
 */
package com.quanenix.loader.controler;

import com.quanenix.loader.struct.UpgradeFileInfo;
import com.quanenix.loader.struct.UpgradeInfo;
import com.quanenix.loader.struct.ssu.SsuUpgradeInfo;
import com.quanenix.loader.util.LoaderException;
import com.quanenix.loader.util.ssu.SsuPackageOptions;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Package builder
 * 
 */
public interface Builder {
    /**
     * SOCT form: builds the given files into tsFileName and reports progress to monitor.
     */
    public IStatus createPackage(List<UpgradeFileInfo> fileinfo, UpgradeInfo upgradeinfo,String tsFileName ,IProgressMonitor monitor)
            throws IOException, LoaderException;
    
    public IStatus createPackage(List<UpgradeFileInfo> fileinfo, SsuUpgradeInfo upgradeinfo, SsuPackageOptions ssuPackageOptions, String tsFileName ,IProgressMonitor monitor)
            throws IOException, LoaderException;
}
