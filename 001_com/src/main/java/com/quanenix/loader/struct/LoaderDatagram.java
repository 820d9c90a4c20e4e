/*
 * Adds no members; it is the element type of LoaderDatagramData's fragment array.
 */
package com.quanenix.loader.struct;

public class LoaderDatagram extends DownloadControlSection {

}
