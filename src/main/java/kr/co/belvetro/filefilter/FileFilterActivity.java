/*
 * Lets the user browse from the public Downloads directory and pick a file whose name ends with
 * the extension(s) passed in the "ext" intent extra. The picked file's full path goes back as the
 * "path" extra with RESULT_OK, and the activity finishes. Each listing is rebuilt by update() into
 * two index-aligned lists, which hold the display names and the navigation targets. The adapter
 * wraps the display list, so the rows change in place.
 */
package kr.co.belvetro.filefilter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kr.co.telvavex.pro.R;
import kr.co.belvetro.file.filter.FilterForDir;
import kr.co.belvetro.file.filter.FilterForFile;

public class FileFilterActivity extends Activity {

	private String ext = null;
	/**
	 * Directory currently listed; getFullPath joins picked file names onto it.
	 */
	private String base;
	/**
	 * FileList and FilePath stay index-aligned: a row's FilePath entry is the directory to open,
	 * or the marker "file" for a selectable file.
	 */
	private List<String> FileList = new ArrayList<String>();
	private List<String> FilePath = new ArrayList<String>();
	
	//=======================================================	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.filefilter);
		
		Intent i = getIntent();
		ext = i.getStringExtra("ext");
		// The list is filled before setListView, so the adapter starts with the first listing.
		update(getDownloadDir());
		
		setListView();
	}
	
	//==========================================================	
	private String getFullPath(String FileName) {
		
		return (base + File.separator + FileName);
	}
	
	//=========================================================	
	private String getStorageRoot() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	//=========================================================	
	private String getDownloadDir() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
	}
	
	//=========================================================	
	private void setListView() {
			
		ListView lv = findViewById(R.id.home_center_list);			
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.listview_layout_string, FileList);
			
		lv.setBackgroundColor(Color.WHITE);						
		lv.setAdapter(adapter);							
		lv.setChoiceMode (ListView.CHOICE_MODE_SINGLE);
		lv.setCacheColorHint(Color.WHITE);
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {				

				Log.d("d1", "@@ FilePath : " +FilePath.get(position) + " >> " + FileList.get(position));
				
				// The "file" marker separates file rows from directory rows and the "[..]" parent
				// row.
				if(FilePath.get(position).equals("file")) {
					Intent i = new Intent();
					i.putExtra("path", getFullPath(FileList.get(position)));
					FileFilterActivity.this.setResult(Activity.RESULT_OK, i);
					FileFilterActivity.this.finish();
				} else {
					// update() refills the same list the adapter wraps, so only a change
					// notification is needed.
					update(FilePath.get(position));
					adapter.notifyDataSetChanged();
				}
			}			
		});
	}
	
	//==========================================================	
	private void updateCurrent(String curr) {
		
		// No "[..]" row is added at the storage root. For any other directory the parent is the
		// text before the last '/', e.g. /storage/emulated/0/Download gives /storage/emulated/0.
		if(!curr.equalsIgnoreCase(getStorageRoot())) {
			int i = curr.lastIndexOf("/");			
			FilePath.add(curr.substring(0, i));
			FileList.add("[..]");
		}		
	}
	
	//============================
	private void updateDir(File files) {
	
		FilterForDir filter = new FilterForDir();
		File[] arrFiles = files.listFiles(filter);
		
		if((arrFiles != null) && (arrFiles.length!= 0)) {			
			for(File f: arrFiles) {
				// The "(+)" suffix marks directories only in the display; FilePath keeps the real
				// path.
				FileList.add(f.getName() + "(+)");
				FilePath.add(f.getPath());
			}
		}
	}
	
	//===========================
	private void updateFile(File files, String ext) {
	
		FilterForFile filter = new FilterForFile(ext);
		// listFiles returns null when the path is not a readable directory; the check below then
		// adds nothing.
		File[] arrFiles = files.listFiles(filter);
		
		if((arrFiles != null) && (arrFiles.length!= 0)) {
			for(File f: arrFiles) {
				FileList.add(f.getName());
				FilePath.add("file");
			}
		}
	}
	
	//=============================================================		
	public void update(String curr) {
		
		base = curr;		
		// The lists are emptied in place rather than replaced, so the adapter keeps pointing at
		// FileList.
		FileList.removeAll(FileList);		
		FilePath.removeAll(FilePath);
		File files = new File(curr);
		
		// This order fixes the row order: parent link, then subdirectories, then matching files.
		updateCurrent(curr);		
		updateDir(files);
		updateFile(files, ext);
	}	
}
