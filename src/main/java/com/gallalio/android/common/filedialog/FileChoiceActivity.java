/*
 * Lets the user browse directories and returns a path to the caller through setResult. The "type"
 * extra picks one of three modes: choose an existing file, name a new file inside a directory, or
 * choose a directory. Other intent extras set the start directory, hidden-file visibility,
 * accepted extensions, brightness and title. refresh() rebuilds the shared entries list for
 * currentDir and notifies the adapter; it runs on every onResume and after each navigation. A null
 * entry stands for the parent directory and is drawn as "..".
 */
package com.gallalio.android.common.filedialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileChoiceActivity extends AppCompatActivity {

	/**
	 * Directory being shown; each navigation changes it and then calls refresh().
	 */
	protected File currentDir;
	protected FileListAdapter adapter;
	/**
	 * Names are lowercased before matching, so these suffixes must be lowercase to match anything;
	 * an empty array lets every file through.
	 */
	protected String[] extensions;
	private String lastPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Backing list shared with the adapter; it may hold one null as the ".." row.
	 */
	protected ArrayList<File> entries;
	protected boolean showHidden = false;

	private int type = 0; // 0: Select File, 1: Select New File, 2: Select Folder

	/**
	 * The first matching pattern wins, so order sets the icon: "song.raw" is in both the sound and
	 * image lists and gets the sound icon. Matching ignores case and needs at least one character
	 * before the dot, so a name of just ".mp3" gets the generic file icon.
	 */
	private int iconForFile(String name) {
		if (name.matches("(?si).+\\.(mp[2-3]+|wav|aiff|au|m4a|ogg|raw|flac|mid|" + "amr|aac|alac|atrac|awb|"
				+ "m4p|mmf|mpc|ra|rm|tta|vox|wma)")) {
			// sound
			return R.drawable.ic_sound;
		}

		if (name.matches("(?si).+\\.(mp[4]+|flv|wmv|webm|" + "m4v|3gp|mkv|mov|mpe?g|rmv?|ogv)")) {
			// movie
			return R.drawable.ic_movie;
		}

		if (name.matches("(?si).+\\.(gif|jpe?g|png|tiff?|wmf|emf|jfif|" + "exif|raw|bmp|ppm|pgm|pbm|pnm|webp|riff|tga|"
				+ "ilbm|img|pcx|ecw|sid|cd5|fits|pgf|xcf|svg|pns|"
				+ "jps|icon?|jp2|mng|xpm|djvu)")) {
			// image
			return R.drawable.ic_picture;
		}

		if (name.matches("(?si).+\\.(zip|7z|lz?|[jrt]ar|gz|" + "gzip|bzip|xz|cab|sfx|z|iso|bz?|rz|s7z|apk|dmg)")) {
			// archive
			return R.drawable.ic_tgz;
		}

		if (name.matches("(?si).+\\.(txt|html?|json|csv|java|pas|asp|nfo|php.+|" + "c|cpp|conf|bat|bas|"
				+ "python|js|javascript|scala|xml|kml|css|ps|xslt?|tpl|tsv|" + "bash|cmd|pl|pm|ps1|ps1xml|" + "psc1|"
				+ "psd1|psm1|py|pyc|pyo|r|rc|rb|sdl|sh|tcl|vbs|xpl|" + "ada|adb|ads|clj|cls|cob|cbl|cxx|cs|csproj|"
				+ "d|e|el|go|h|hpp|hxx|l|m)")) {
			// text
			return R.drawable.ic_text;
		}

		return R.drawable.ic_file;
	}

	/**
	 * Puts directories before files, then sorts by name ignoring case, e.g. directory "b" comes
	 * before file "A.txt", and "a.txt" before "B.txt"; a null compares equal to anything.
	 */
	private class FileComparator implements Comparator {
		public int compare(Object a, Object b) {
			File file_a = (File) a;
			File file_b = (File) b;

			if (file_a == null || file_b == null || file_a == file_b) {
				return 0;
			}
			if (file_a.isDirectory() && file_b.isFile()) {
				return -1;
			}
			if (file_a.isFile() && file_b.isDirectory()) {
				return 1;
			}
			return file_a.getName().compareToIgnoreCase(file_b.getName());
		}
	}

	private class ExtensionFilter implements FilenameFilter {
		private String[] extensions;

		public ExtensionFilter(String[] extensions) {
			this.extensions = extensions;
		}

		/**
		 * Directories always pass so browsing still works. A file passes when its lowercased name
		 * ends with any listed extension, e.g. "LOG.TXT" with "txt". A bare "txt" also matches a
		 * name like "notestxt". With no extensions every file passes.
		 */
		public boolean accept(File dir, String name) {
			if (new File(dir, name).isDirectory()) {
				return true;
			}
			if (extensions != null && extensions.length > 0) {
				for (String extension : extensions) {
					if (name.toLowerCase().endsWith(extension)) {
						return true;
					}
				}
				return false;
			}
			return true;
		}
	}

	private class FileListAdapter extends ArrayAdapter<File> {
		private List<File> files;

		public FileListAdapter(Context context, List<File> items) {
			super(context, R.layout.listitem_file, android.R.id.text1, items);
			files = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Rows are reused, so every path below sets the icon, title and summary text.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.listitem_file, parent, false);
			}

			String summary = "";
			ImageView imageView = convertView.findViewById(R.id.fileIconView);
			TextView title = convertView.findViewById(R.id.fileNameView);
			TextView summaryTv = convertView.findViewById(R.id.fileInfoView);

			File file = files.get(position);
			// null is the parent-directory row added by refresh().
			if (file == null) {
				title.setText("..");
				imageView.setImageResource(R.drawable.ic_back);
			} else {
				title.setText(file.getName());
				if (file.isFile()) {
					imageView.setImageResource(iconForFile(file.getName()));

					StringBuilder sb = new StringBuilder();
					long fsize = file.length();
					NumberFormat format = NumberFormat.getNumberInstance();
					format.setMaximumFractionDigits(1);

					String fsizestr = "";
					// The thresholds are strict and use binary units: 1024 bytes shows as "1024B"
					// and 1536 as "1.5KB". Float division gives up to one fraction digit,
					// formatted for the device locale.
					if (fsize > 1073741824L) {
						// Devide 1.0f for float format.
						fsizestr = format.format(fsize * 1.0f / 1073741824) + "GB";
					} else if (fsize > 1048576L) {
						fsizestr = format.format(fsize * 1.0f / 1048576) + "MB";
					} else if (fsize > 1024L) {
						fsizestr = format.format(fsize * 1.0f / 1024) + "KB";
					} else {
						fsizestr = Long.toString(fsize) + "B";
					}

					sb.append(fsizestr);
					sb.append("    ");
					sb.append(formatDate(file.lastModified()));

					summary = sb.toString();
				} else {
					imageView.setImageResource(R.drawable.ic_folder);
					summary = formatDate(file.lastModified());
				}
			}
			summaryTv.setText(summary);
			return convertView;
		}
	}

	/**
	 * Formats only the date part, in the default style of the device locale; the time of day is
	 * dropped.
	 */
	public static String formatDate(long date) {
		Calendar cd = Calendar.getInstance();
		cd.setTimeInMillis(date);
		return java.text.DateFormat.getDateInstance().format(cd.getTime());
	}

	protected void refresh() {
		// entries is the adapter's own list, so it is cleared and refilled in place, not replaced.
		entries.clear();
		getSupportActionBar().setSubtitle(currentDir.getPath());
		// selectButton exists only in folder mode, where its label shows the current directory's
		// name.
		if (selectButton != null) {
			selectButton.setText(String.format(getString(R.string.selectFolder), currentDir.getName()));
		}
		// The root has no parent, so it gets no ".." row.
		if (currentDir.getParentFile() != null) {
			entries.add(null);
		}
		FilenameFilter filter = new ExtensionFilter(extensions);
		// listFiles returns null for a missing or unreadable directory; the list then holds at
		// most the ".." row.
		File[] files = currentDir.listFiles(filter);
		if (files != null && files.length > 0) {
			for (File file : files) {
				// Hidden entries need showHidden. Outside mode 0 only directories are listed,
				// since there the answer is a directory. Unreadable entries are left out.
				if ((!file.isHidden() || showHidden) && (file.isDirectory() || type == 0)) {
					if (file.canRead()) {
						entries.add(file);
					}
				}
			}
			Collections.sort(entries, new FileComparator());
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Assigned only in mode 2; null otherwise, which refresh() checks.
	 */
	private Button selectButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_filechoice);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.file_select);
		getSupportActionBar().setSubtitle(lastPath);
		final ListView listView = findViewById(R.id.listView);
		// Default start directory; a "file_path" extra below replaces it before the first refresh
		// in onResume.
		currentDir = new File(lastPath);
		entries = new ArrayList<File>();
		adapter = new FileListAdapter(this, entries);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A null row moves up one level, a file in mode 0 becomes the result, and anything
				// else is a directory to enter.
				File file = (File) parent.getItemAtPosition(position);
				if (file == null) {
					if (currentDir.getParentFile() != null) {
						currentDir = currentDir.getParentFile();
						refresh();
					}
				} else if (file.isFile() && type == 0) {
					lastPath = currentDir.getPath();
					Intent intent = new Intent();
					intent.putExtra("type", 0);
					intent.putExtra("file_path", file.getAbsolutePath());
					setResult(Activity.RESULT_OK, intent);
					finish();
				} else {
					currentDir = file;
					refresh();
				}
			}
		});

		// With no "accepted_file_extensions" extra, this empty array lets every file through.
		extensions = new String[0];

		if (getIntent().hasExtra("file_path")) {
			currentDir = new File(getIntent().getStringExtra("file_path"));
		}
		if (getIntent().hasExtra("show_hidden_files")) {
			showHidden = getIntent().getBooleanExtra("show_hidden_files", false);
		}
		if (getIntent().hasExtra("accepted_file_extensions")) {
			ArrayList<String> extensionList = getIntent().getStringArrayListExtra("accepted_file_extensions");
			extensions = extensionList.toArray(new String[extensionList.size()]);
		}
		if (getIntent().hasExtra("type")) {
			type = getIntent().getIntExtra("type", 0);
		}

		// Modes 1 and 2 show their extra controls; mode 0 and any other value add none.
		switch (type) {
		case 1:
			getSupportActionBar().setTitle(R.string.saveAs);
			final LinearLayout linearLayout = findViewById(R.id.saveFileLayout);
			linearLayout.setVisibility(View.VISIBLE);
			final EditText nameInput = findViewById(R.id.nameEdit);
			// The default name is the current local time as a 14-digit stamp, down to the second.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			nameInput.setText(format.format(new java.util.Date()));
			Button save = findViewById(R.id.saveButton);
			save.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String name = nameInput.getText().toString();
					if (name.length() == 0) {
						Toast.makeText(getApplicationContext(), R.string.msg_input_file_name, Toast.LENGTH_LONG).show();
						return;
					}
					// Joins directory and name with exactly one separator: "/sdcard" plus
					// "log.txt" gives "/sdcard/log.txt", while a root path that already ends in
					// "/" gets none added. The file is neither created nor checked here.
					String dir = currentDir.getAbsolutePath();
					if (!dir.endsWith(File.separator)) {
						dir += File.separator;
					}
					String path = dir + name;
					Intent intent = new Intent();
					intent.putExtra("type", 1);
					intent.putExtra("file_path", path);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			});
			break;

		case 2:
			selectButton = findViewById(R.id.selectButton);
			selectButton.setVisibility(View.VISIBLE);
			selectButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The folder is returned only if it is both readable and writable; otherwise a
					// toast shows and the screen stays open.
					if (currentDir.canWrite() && currentDir.canRead()) {
						Intent intent = new Intent();
						intent.putExtra("type", 2);
						intent.putExtra("file_path", currentDir.getAbsolutePath());
						setResult(Activity.RESULT_OK, intent);
						finish();
					} else {
						Toast.makeText(getApplicationContext(), R.string.permission_denied, Toast.LENGTH_LONG).show();
					}
				}
			});
			break;
		}

		// Optional brightness override for this window only.
		if (getIntent().hasExtra("brightness")) {
			WindowManager.LayoutParams layout = getWindow().getAttributes();
			layout.screenBrightness = getIntent().getFloatExtra("brightness", layout.screenBrightness);
			getWindow().setAttributes(layout);
		}

		// Applied last, so a caller's title replaces both the default and the save-as title.
		if (getIntent().hasExtra("title")) {
			getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The choice menu is inflated only in modes other than 0.
		if (type != 0) {
			getMenuInflater().inflate(R.menu.choice, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes without calling setResult, so the caller sees a cancelled result.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		if (item.getItemId() == R.id.menuItem_createdir) {
			final EditText nameInput = new EditText(this);
			new AlertDialog.Builder(this).setTitle(R.string.createdir).setView(nameInput)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String name = nameInput.getText().toString();
							// The path is built the same way as in save; an existing name or a
							// failed mkdirs leaves the list as it was, with no message.
							if (name.length() > 0) {
								String dir = currentDir.getAbsolutePath();
								if (!dir.endsWith(File.separator)) {
									dir += File.separator;
								}
								String path = dir + name;
								File file = new File(path);
								if (!file.exists()) {
									if (file.mkdirs()) {
										refresh();
									}
								}
							} else {
								Toast.makeText(getApplicationContext(), R.string.msg_input_file_name, Toast.LENGTH_LONG)
										.show();
							}
						}
					}).setNegativeButton(android.R.string.cancel, null).create().show();
			return true;
		}
		return false;
	}

	@Override
	protected void onResume() {
		// Refreshing on every resume also does the first fill after onCreate and picks up files
		// that changed while the screen was away.
		refresh();
		super.onResume();
	}
}
