package com.quanenix.loader.model;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Progress monitor of the command line: it is never cancelled and reports nothing.
 */
public class CmdMonitor extends NullProgressMonitor {
}
