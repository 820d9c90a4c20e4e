package com.quanenix.burn.utilitily;

/**
 * Where the command line program is installed; the loader's helper serves both tools.
 */
public class JarUtility extends com.quanenix.loader.util.JarUtility {
}
