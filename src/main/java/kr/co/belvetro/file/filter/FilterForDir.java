/*
 * Accepts only the entries of a directory listing that are directories, by rebuilding each entry's
 * full path and checking it.
 */
package kr.co.belvetro.file.filter;

import java.io.File;
import java.io.FilenameFilter;

public class FilterForDir implements FilenameFilter {

	@Override
	public boolean accept(File dir, String filename) {

		boolean mode = false;
		File sel = new File(dir.getAbsolutePath() + File.separator + filename);

		if(sel.isDirectory()) {
			mode = true;
		}	

		return mode;
	}
}
