/*
 * Runs package builds as Eclipse background jobs. Each createRunnerJob overload wraps
 * builder.createPackage in a Job, schedules it at once and returns it. Before the job runs, its
 * change listener queues a start notice to GlobleControler's listeners and creates the temp part
 * file. When the job ends, the listener shows the result dialog on the UI thread, dispatches stop
 * and deletes that file. The overloads differ only in the builder call and in how they collect the
 * error text.
 */
package com.quanenix.loader.controler;

import com.quanenix.loader.Messages;
import com.quanenix.loader.struct.UpgradeFileInfo;
import com.quanenix.loader.struct.UpgradeInfo;
import com.quanenix.loader.struct.ssu.SsuUpgradeInfo;
import com.quanenix.loader.util.FileHelper;
import com.quanenix.loader.util.SOCTUsbPackageBuilder;
import com.quanenix.loader.util.ssu.SsuPackageOptions;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class Runner {

   
    /**
     * SOCT overload. The returned job has already been scheduled, so it may be running or finished
     * by the time the caller sees it.
     */
    public Job createRunnerJob(String jobName,
    								final List<UpgradeFileInfo> files,
    								final UpgradeInfo info,
    								final String tsFileName,
    								final Builder builder
    								){

    	// A one-slot array lets the job's run method hand the exception text to the done listener.
    	// In this overload it is written only when createPackage throws.
    	final String[] error = new String[1];
    	Job runnerJob = new Job(jobName) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                IStatus status = Status.OK_STATUS;
                try {
                    status = builder.createPackage(files, info, tsFileName, monitor);
                } catch (Throwable e) {
                    // A thrown error becomes CANCEL_STATUS, which is not OK, so done shows the
                    // failure message with that error text.
                    status = Status.CANCEL_STATUS;
                    error[0] = e.getMessage();
                    return status;
                } finally {
                    monitor.done();
                }
                return status;
            }
        };

        runnerJob.addJobChangeListener(new JobChangeAdapter() {
        	
        	@Override
        	public void aboutToRun(IJobChangeEvent event) {
        		// aboutToRun fires before run, so the start notice is queued and the temp part
        		// file exists before the builder is called.
        		GlobleControler.intance.dispatchRunnerStart();
				
				FileHelper.createTempPartFile();
			}
        	
            @Override
            public void done(IJobChangeEvent event) {
                String message = null;
                // A non-OK status returned by the builder also lands here, but this overload gives
                // it no error text.
                if (event.getResult().isOK()) {
                	if(builder instanceof SOCTUsbPackageBuilder){
                		message = Messages.LoaderComposite_61;
                	}else{
                		message = Messages.LoaderComposite_55;
                	}
                } else {
                	if(builder instanceof SOCTUsbPackageBuilder){
                		message = Messages.LoaderComposite_FailedToPackageUsb + (error[0] == null? "":error[0] );
                	}else{
                		message = Messages.LoaderComposite_FailedToPackageTs + (error[0] == null? "":error[0] );
	                }
                }

                final String finalMessage = message;
                // done may run off the UI thread, so the dialog is opened through syncExec, which
                // blocks until the dialog closes. Stop dispatch and temp file deletion wait for
                // that.
                Display.getDefault().syncExec(new Runnable() {
                    public void run() {
                    	MessageDialog.openInformation(Display.getDefault().getActiveShell(), Messages.LoaderComposite_9, finalMessage);
                    }
                });
                GlobleControler.intance.dispatchRunnerStop();
                
                FileHelper.deleteTempPartFile();
            }
        });
        // Marks the job as user-initiated, so the platform may show its progress to the user.
        runnerJob.setUser(true);
        runnerJob.schedule();

        return runnerJob;
    }
    
    /**
     * SSU overload, which also passes the package options to the builder.
     */
    public Job createRunnerJob(String jobName,
			final List<UpgradeFileInfo> files,
			final SsuUpgradeInfo info,
			final SsuPackageOptions packageOtions,
			final String tsFileName,
			final Builder builder
			){
		
		final String[] error = new String[1];
		
		Job runnerJob = new Job(jobName) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				IStatus status = Status.OK_STATUS;
				try {
					status = builder.createPackage(files, info, packageOtions, tsFileName, monitor);
				} catch (Throwable e) {
					status = Status.CANCEL_STATUS;
					error[0] = e.getMessage();
					return status;
				} finally {
					monitor.done();
				}
				// Unlike the SOCT overload, this copies the returned status's message, so a
				// failure dialog can show it.
				if(status != null)
					error[0] = status.getMessage();
				return status;
			}
		};
		
		runnerJob.addJobChangeListener(new JobChangeAdapter() {
			
			@Override
			public void aboutToRun(IJobChangeEvent event) {
				GlobleControler.intance.dispatchRunnerStart();
				
				FileHelper.createTempPartFile();
			}
			
			@Override
			public void done(IJobChangeEvent event) {
				String message = null;
				if (event.getResult().isOK()) {
					if(builder instanceof SOCTUsbPackageBuilder){
						message = Messages.LoaderComposite_61;
					}else{
						message = Messages.LoaderComposite_55;
					}
				} else {
					if(builder instanceof SOCTUsbPackageBuilder){
						message = Messages.LoaderComposite_FailedToPackageUsb + (error[0] == null? "":error[0] );
					}else{
						message = Messages.LoaderComposite_FailedToPackageTs + (error[0] == null? "":error[0] );
					}
				}
				
				final String finalMessage = message;
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						MessageDialog.openInformation(Display.getDefault().getActiveShell(), Messages.LoaderComposite_9, finalMessage);
					}
				});
				GlobleControler.intance.dispatchRunnerStop();
				
				FileHelper.deleteTempPartFile();
			}
		});
		runnerJob.setUser(true);
		runnerJob.schedule();
		
		return runnerJob;
	}


}
