/*
 * Trims the content cache once its total size reaches a limit. It walks files in the order
 * Utils.getSortDirectoryFiles returns and deletes each one along with its same-named header. Files
 * whose names match the hashed links of the loved music playlist are spared. The limit is
 * MAXIMUM_CACHE_SIZE, or 70% of the current size when free space is low; each run call makes one
 * pass.
 */
package it.ixdevex.downloader;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import it.ixdevex.downloader.util.Utils;
import it.ixdevex.timcloud.beans.FileElem;
import it.ixdevex.timcloud.data.MediaPlayerSingleton;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheManager implements Runnable {
	
	/**
	 * Contents and headers share file names, so a content file's header is found under the headers
	 * directory with the same name.
	 */
	String dirContents = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/it.ixdevex.timcloud/cache/contents/";
	String dirHeaders = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/it.ixdevex.timcloud/cache/headers/";
	String dirContentsNoSD = CacheManagerConfiguration.noSDCacheDirectory + "/Android/data/it.ixdevex.timcloud/cache/contents/";
	String dirHeadersNoSD =  CacheManagerConfiguration.noSDCacheDirectory + "/Android/data/it.ixdevex.timcloud/cache/headers/";

	@Override
	public void run() {

		try {

			File directory = null;

			if (Utils.isSdPresent(true))
				directory = new File(dirContents);
			else
				directory = new File(dirContentsNoSD);

			File[] cachedFiles = Utils.getSortDirectoryFiles(directory);
			long directorySize =Utils.calculateSize(cachedFiles);

			long size = CacheManagerConfiguration.MAXIMUM_CACHE_SIZE;

			long availableSpace = 0;
			if(Build.VERSION.SDK_INT>=9)
				availableSpace = directory.getUsableSpace(); 
			else {
				try { 
					StatFs stat = new StatFs(directory.getAbsolutePath()); 
					
					int num_blocks = stat.getAvailableBlocks();
					int val = stat.getBlockSize();
				    // Casting to long before multiplying stops block count times block size from
				    // overflowing int above 2 GB.
				    long ds = (long)num_blocks*val;
		            availableSpace = ds;    
				} catch(Exception e) {}			
			}

			// A zero reading, as when StatFs fails, skips this rule. Example: 300 MB cached with
			// 150 MB free gives a limit of 210 MB.
			if (availableSpace > 0 && availableSpace < CacheManagerConfiguration.MIN_AVAILABLE_SPACE)
				size = (70 * directorySize) / 100;

			int countFile = 0;
			int countCachedFiles = cachedFiles != null? cachedFiles.length : 0 ;
			
			//gestione canzoni preferite, getLovedMusicPlaylist
			Map<String, String> urlLoved = new HashMap<String, String>(); 
			List<FileElem> arraysAll =  MediaPlayerSingleton.getInstance().getLovedMusicPlaylist();
			FileElem f;
			String url = "";	
			for(int i=0; i<arraysAll.size(); i++){
				f = arraysAll.get(i);
				url = f.getLink();
				// Builds each loved link's cache file name so it can be matched against cached
				// file names in the loop.
				String name = "cache_" + DownloadManager.calculateHash(url, null) + ".cah";
				urlLoved.put(name, url);
			}

			while (directorySize >= size && countFile < countCachedFiles) {


				File subFile = cachedFiles[countFile];
				long subfileSize = subFile.length();
				File subHeader;
				if(Utils.isSdPresent(true))
					subHeader = new File(dirHeaders + subFile.getName());
				else
					subHeader = new File(dirHeadersNoSD + subFile.getName());

				if(!urlLoved.containsKey(subFile.getName())){
					subFile.delete();
					directorySize -= subfileSize;
					if (subHeader.exists())
						subHeader.delete();
				} else {
					// A spared file still lowers the running size, so the walk moves on and can
					// stop below the limit without deleting it.
					directorySize -= subfileSize; //FONDAMENTALE per conteggiare spazio     
				}

				countFile++;
			}					    
			return;

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

}
