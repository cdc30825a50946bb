/*
 * Shows a full-screen progress dialog with a caller-supplied message over a transparent window
 * background. Its theme, layout and text view are looked up by resource name in the host app's
 * package at runtime. The system bars are hidden once when the dialog is built and again in
 * onCreate.
 */
package app.popup;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class LoadingDialog extends Dialog {
	
	private String message;
	private Context context;
	
	public LoadingDialog(Context context, String msg) {
		// getIdentifier returns 0 when no style of that name exists, and a theme id of 0 makes
		// Dialog fall back to its default theme.
		super(context, context.getResources()
				.getIdentifier("HYGame_Loading_Dialog", "style", context.getPackageName()));
		message = msg;
		this.context = context;
	        setupWindowFlags(); 
	}
	
	@SuppressLint("NewApi")
	protected void setupWindowFlags() { 
	    // Combines the layout-stable, hide-navigation, fullscreen and immersive flags so the bars
	    // stay hidden while the dialog is up.
	    int uiOpt = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | 
	                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | 
	                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
	                View.SYSTEM_UI_FLAG_IMMERSIVE | 
	        		View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
	        		View.SYSTEM_UI_FLAG_FULLSCREEN; 
	    
	    this.getWindow().getDecorView().setSystemUiVisibility(uiOpt);
	    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
	}
	
	@Override
    public void onBackPressed() {
	  super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupWindowFlags();  
        setContentView(context.getResources()
               .getIdentifier("huanyu_progressbar", "layout", context.getPackageName()));    
            
        // The layout must contain this id: if it doesn't, the lookup yields 0, findViewById
        // returns null and setText below throws.
        TextView tv = findViewById(context.getResources()
            .getIdentifier("huanyu_progress_text", "id", context.getPackageName())); 
        
        tv.setText(message);
			
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
	
}
