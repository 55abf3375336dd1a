package kr.co.belvetro.file.filter;

import java.io.File;
import java.io.FilenameFilter;

public class FilterForFile implements FilenameFilter {

	int mode = 0;
	String[] arrExt = null;
	String ext = null;
	
	/**
	 * selector with one or more extensions separated by ';'
	 * @param ext : extension(s)
	 * ex) ".files"
	 */
	public FilterForFile(String ext) {
		
		// A string made only of ';' splits to an empty array, which leaves mode 0 and the single
		// ext is used instead.
		String[] temp = ext.split(";");
		if((temp!= null)&&(temp.length!= 0)) {
			arrExt = temp;
			mode = 1;
		}
		
		this.ext = ext;
	}
	
	/**
	 * selector with multi extension
	 * @param arrExt : multi- ext
	 */
	public FilterForFile(String[] arrExt) {
		this.arrExt = arrExt;
		mode = 1;
	}
	
	@Override
	public boolean accept(File dir, String filename) {
	
		boolean ret = false;
		boolean isCorrectExt = false;
		
		// Only the file name is lowercased, so the extensions must be given in lower case to
		// match.
		filename = filename.toLowerCase();		
		
		if(mode!= 0) {
			// selector with multi extension
			for(String str: arrExt) {
				if(filename.endsWith(str)) {
					isCorrectExt = true;
					break;
				}
			}
		} else {
			if(filename.endsWith(ext)) {
				isCorrectExt = true;
			}
		}
		
		if(isCorrectExt) {
			ret = true;
		}	
		
		return ret;
	}
}
