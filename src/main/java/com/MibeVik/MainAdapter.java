/*
 * Turns two lists of names and paths into list rows, each showing the name before its first dot, a
 * thumbnail, and play and flag views tagged with the full path. getView first builds the thumbnail
 * path from the row's path, then scans the MibeVik folder so that thumbnails whose names carry a
 * "(...)" or "[...]" suffix also match. Rows whose name ends in .part get a different play icon
 * and a faded thumbnail. dataPaths must have an entry for every position in data, since getCount
 * uses only data.
 */
package com.MibeVik;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilarel.foxintlecopy.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the videos in MibeVik. data holds display file names and dataPaths the full paths
 * at the same positions.
 */
public class MainAdapter extends BaseAdapter {
	private static final String TAG = "MainAdapter";
	private Activity activity;
	private ArrayList<String> data;
	private ArrayList<String> dataPaths;
	private LayoutInflater inflater = null;
	public Cursor videocursor;
	public int video_column_index;
	int count;

	public MainAdapter(Activity a, ArrayList<String> d, ArrayList<String> p) {
		activity = a;
		data = d;
		dataPaths = p;

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position itself rather than the list element.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
        public TextView text;
        public ImageView image;
        public ImageView play;
        public TextView flag;

	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		Drawable d = null;
		int draw = 0;


		String imagePath = null;
		// The thumbnail path is the path up to its last dot plus .png, e.g.
		// /sdcard/MibeVik/movie.part gives /sdcard/MibeVik/movie.png.
		String imgPath = dataPaths.get(position).substring(0,dataPaths.get(position).lastIndexOf("."))+".png";
		// Unless the folder scan finds a match, d keeps whatever this direct path gives.
		d = Drawable.createFromPath(imgPath);
		// t is the path up to and including /MibeVik/.
		String t =dataPaths.get(position).substring(0,dataPaths.get(position).indexOf("/MibeVik/"))+"/MibeVik/";
		File myDirectory = new File(t, "/");
		Log.v(TAG, "MAIN ADAPTER: myDirectory is " + myDirectory);
		Log.v(TAG, "MAIN ADAPTER: t variable is " + t);

		Log.v(TAG, "MAIN ADAPTER: imgPATH VARIABLE is " + imgPath);
		// If the folder cannot be listed, listFiles gives null, the loop throws, and the catch
		// keeps the direct thumbnail.
		try {
			// Match thumbnails whose names carry a "(...)" or "[...]" suffix
			for (File f : myDirectory.listFiles()) {
				
				if (f.isFile()) {
					String tempFile=f.getName();

                    // For example, movie(1).png or movie[hd].png is cut to movie.png, while other
                    // names are compared unchanged.
                    if(f.getName().contains("(") && f.getName().endsWith(".png"))
                      {
                              tempFile=f.getName().substring(0,f.getName().indexOf("("));
                              tempFile = tempFile.concat(".png");

                      }
                       else if(f.getName().contains("[")  && f.getName().endsWith(".png")){
                          tempFile=f.getName().substring(0,f.getName().indexOf("["));
                                  tempFile = tempFile.concat(".png");

                           }
                    // The comparison ignores case, and when several files match, the last one
                    // listed wins.
                    if ((t+tempFile).equalsIgnoreCase(imgPath)) {
                    	d = Drawable.createFromPath(f.getAbsolutePath());
                    	draw = 1;
                    	imagePath = f.getAbsolutePath();
					}
				}

			}
		} catch(Exception e){
		     e.printStackTrace();
		}

		Log.v(TAG, "DRAW IS " + draw);
		if (draw == 1) {
			Log.v(TAG, "IF DRAW IS 1 then image path is " + imgPath);

		}
		if (convertView == null) {

			Log.v(TAG, "control in converview is null");
				
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item, null);
				holder.text = (TextView) convertView.findViewById(R.id.text); 
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				if (d != null) {
					holder.image.setImageDrawable(d);
					// The image tag holds a path only when the scan matched, and stays unset when
					// d came from the direct path.
					holder.image.setTag(imagePath);
				}
				holder.play = (ImageView) convertView.findViewById(R.id.play);
				holder.flag = (TextView) convertView.findViewById(R.id.flag);
				// For example, movie.part is shown as movie; a name with no dot makes substring
				// throw.
				holder.text.setText(data.get(position).substring(0, data.get(position).indexOf(".")));
				if(data.get(position).endsWith(".part")){
					holder.play.setImageResource(R.drawable.update);
					// An alpha of 182 out of 255 fades unfinished downloads.
					holder.image.setAlpha(182);
				}
	            holder.flag.setText("play");
				// The play and flag views both carry the row's full path.
				String tag = dataPaths.get(position);
				holder.play.setTag(tag);
				holder.flag.setTag(tag);
				Log.v(TAG, "tag is " + tag);

				convertView.setTag(holder);
		} else {
			Log.v(TAG, "control in else");
				
				// The recycled view is not reused; a new row is inflated and filled exactly as in
				// the branch above.
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item, null);
				holder.text = (TextView) convertView.findViewById(R.id.text); 
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				if (d != null) {
					holder.image.setImageDrawable(d);
					holder.image.setTag(imagePath);
				}
				holder.play = (ImageView) convertView.findViewById(R.id.play);
				holder.flag = (TextView) convertView.findViewById(R.id.flag);
				holder.text.setText(data.get(position).substring(0, data.get(position).indexOf(".")));
				if(data.get(position).endsWith(".part")){
					holder.play.setImageResource(R.drawable.update);
					holder.image.setAlpha(182);
				}
	            holder.flag.setText("play");
				String tag = dataPaths.get(position);
				holder.play.setTag(tag);
				holder.flag.setTag(tag);
				Log.v(TAG, "tag is " + tag);

				convertView.setTag(holder);
		}
		return convertView;
	}
}
