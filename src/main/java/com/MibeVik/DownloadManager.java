/*
 * Shows pause and cancel buttons for a download, forwards the tap to DownloadService in an Intent,
 * then closes. The "paused" extra tells the screen which state the download is in, and the pause
 * button sends the opposite state.
 */
package com.MibeVik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.brilarel.foxintlecopy.R;

public class DownloadManager extends Activity {
	
	/**
	 * Set from the "paused" extra; stays false when the Intent has no extras.
	 */
	private boolean pausedl;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.downloadmanger);
        
        Bundle extra = this.getIntent().getExtras();
        if(extra != null)
        	pausedl = extra.getBoolean("paused");
        Button pause = (Button) findViewById(R.id.pause);
        Button cancel = (Button) findViewById(R.id.cancel);
        
        pause.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A paused download is sent "pause" false to resume it, and a running one is sent
				// "pause" true.
				if(pausedl){
					final Intent downloadpagefirst = new Intent(DownloadManager.this, DownloadService.class);
					downloadpagefirst.putExtra("pause", false);
					// startService delivers the Intent to the service, starting it first if it is
					// not running.
					startService(downloadpagefirst);
					DownloadManager.this.finish();
				}
				else{
					final Intent downloadpagefirst = new Intent(DownloadManager.this, DownloadService.class);
					downloadpagefirst.putExtra("pause", true);
					startService(downloadpagefirst);
					DownloadManager.this.finish();
				}
				
			}
		});
        
        cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the "cancel" extra is set; no "pause" extra is sent.
				final Intent downloadpagefirst = new Intent(DownloadManager.this, DownloadService.class);
				downloadpagefirst.putExtra("cancel", true);
				startService(downloadpagefirst);
				DownloadManager.this.finish();
			}
		});
    }

	
	
}
