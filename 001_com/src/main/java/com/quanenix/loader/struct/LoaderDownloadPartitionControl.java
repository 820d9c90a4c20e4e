package com.quanenix.loader.struct;

/**
 * 分区控制信息
 *
 */
public class LoaderDownloadPartitionControl extends DownloadControlSection{
    
}
