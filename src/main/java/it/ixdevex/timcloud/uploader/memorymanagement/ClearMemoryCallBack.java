/*
 * Callback that MemorySaver runs on each still-reachable listener to release cached memory.
 */
package it.ixdevex.timcloud.uploader.memorymanagement;

public interface ClearMemoryCallBack {
	
	public void clearMemory();

}
