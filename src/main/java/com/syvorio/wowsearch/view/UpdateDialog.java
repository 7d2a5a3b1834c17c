/*
 * Asks the user to accept an app update described by an UpdateManager, then shows its download
 * progress, errors and install start. Accepting hides the prompt block, shows the progress block
 * and starts the update with mUpdateHandler. That handler's callbacks forward each UpdateInfo as a
 * message to mHandler, which does all the view changes. Cancelling stops the update and closes the
 * dialog. When the update flag is 2, the cancel button is hidden and back-dismiss is disabled
 * until an error occurs.
 */
package com.syvorio.wowsearch.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvorio.android.update.UpdateHandler;
import com.syvorio.android.update.UpdateInfo;
import com.syvorio.android.update.UpdateManager;
import com.syvorio.wowsearch.R;
import com.syvorio.wowsearch.utils.Config;
import com.syvorio.wowsearch.utils.Helper;
import com.syvorio.wowsearch.utils.DralaLix;

public class UpdateDialog extends Dialog {
    protected static final String TAG = "wowSearch:UpdateDialog";
    private UpdateManager mUpdateManager;
    private TextView mVersionName;
    private TextView mSize;
    private TextView mReleaseDate;
    private TextView mPrompt;
    private TextView mReleaseNote;
    private Button mBtnOk;
    private Button mBtnCancel;
    private ProgressBar mProgressBar;
    private ViewGroup mPromptBlock;
    private ViewGroup mProgressBlock;
    
    /**
     * Message codes sent by mUpdateHandler to mHandler; each message's obj is the matching
     * UpdateInfo.
     */
    protected static final int MSG_UPDATE_DOWNLOADING = 0;
    protected static final int MSG_UPDATE_ERROR = 1;
    protected static final int MSG_UPDATE_INSTALLING = 2;
    
    /**
     * Created without a Looper argument, so it runs messages on the Looper of the thread that
     * constructs the dialog. The view updates in the methods below therefore run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	UpdateInfo info = (UpdateInfo) msg.obj;
            switch (msg.what) {
            case MSG_UPDATE_DOWNLOADING:
                updateDowloading(info);
                break;
            case MSG_UPDATE_ERROR:
                updateError(info);
                break;
            case MSG_UPDATE_INSTALLING:
                updateInstalling(info);
                break;
            default:
                break;
            }
        }
    };
    
    private UpdateHandler mUpdateHandler = new UpdateHandler() {
    	
		@Override
		public void onUpdateInstalling(UpdateInfo info) {
			Log.d(TAG, "Start to install " + info.getTitle());
			
			// Removing any pending message of the same kind first means only the newest UpdateInfo
			// for that event is delivered.
			mHandler.removeMessages(MSG_UPDATE_INSTALLING);
			Message msg = mHandler.obtainMessage(MSG_UPDATE_INSTALLING);
			msg.obj = info;
			mHandler.sendMessage(msg);
		}
		
		@Override
		public void onUpdateError(UpdateInfo info) {
			Log.d(TAG, "Error encounterred for " + info.getTitle()
					+ " Code: " + info.getStatus());
			mHandler.removeMessages(MSG_UPDATE_ERROR);
			Message msg = mHandler.obtainMessage(MSG_UPDATE_ERROR);
			msg.obj = info;
			mHandler.sendMessage(msg);
		}
		
		@Override
		public void onUpdateDownloading(UpdateInfo info) {
			Log.d(TAG, "offset: " + info.getOffset() + " size: " + info.getSize()
					+ " speed: " + info.getDownSpeed());
			
			// Progress reports can come quickly; dropping the queued one keeps the bar from
			// replaying stale offsets.
			mHandler.removeMessages(MSG_UPDATE_DOWNLOADING);
			Message msg = mHandler.obtainMessage(MSG_UPDATE_DOWNLOADING);
			msg.obj = info;
			mHandler.sendMessage(msg);
		}
		
		@Override
		public String getUpdateDir() {
			// The download directory comes from the app's resource root in Config.
			return Config.getResourceRootDir();
		}

		@Override
		public Context getContext() {
			// Gives the update code the dialog's own context.
			return UpdateDialog.this.getContext();
		}
	};
    
    public UpdateDialog(Context context, UpdateManager mgr) {
		super(context, R.style.customDialog);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout view = (LinearLayout) inflater
				.inflate(R.layout.update_view, null);
		
		mProgressBlock = (ViewGroup) view.findViewById(R.id.progress_block);
		mPromptBlock = (ViewGroup) view.findViewById(R.id.prompt_block);
		mPrompt = (TextView) view.findViewById(R.id.txt_prompt);
		mProgressBar = (ProgressBar) view.findViewById(R.id.pro_bar);
	
		mVersionName = (TextView) view.findViewById(R.id.txt_version);
        mSize = (TextView) view.findViewById(R.id.txt_size);
        mReleaseDate = (TextView) view.findViewById(R.id.txt_date);
        mReleaseNote = (TextView) view.findViewById(R.id.txt_note);

        mBtnOk = (Button) view.findViewById(R.id.btn_ok);
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Hiding OK stops a second tap from starting another update.
            	mBtnOk.setVisibility(View.GONE);
                performUpdate();
                
                if(mUpdateManager != null) {
			    	  DralaLix.updateWowSearch(getContext(), mUpdateManager.getVersionName());
			    }
            }
        });
        
        mBtnCancel = (Button) view.findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The update is cancelled before the dialog is dismissed.
				mUpdateManager.cancelUpdate();
				dismiss();
				
				 if(mUpdateManager != null) {
				    	  DralaLix.cancelUpdateWowSearch(getContext(), mUpdateManager.getVersionName());
	           }
			}
		});
		
		// The click listeners read mUpdateManager only when tapped, so assigning it here, after
		// they are created, is enough.
		mUpdateManager = mgr;
		setContentView(view);
	}
    
    private void initViews() {
    	mVersionName.setText(mUpdateManager.getVersionName());
        mSize.setText(Helper.unifyDataUnit(mUpdateManager.getSize()));
        mReleaseDate.setText(mUpdateManager.getReleaseDate());
        mReleaseNote.setText(mUpdateManager.getReleaseNote());
        // The prompt string is formatted with the app's name.
        mPrompt.setText(getContext().getString(R.string.update_prompt, getContext().getString(R.string.app_name)));
    
        // flag 2: forced update, cannot be cancelled
        if(mUpdateManager.getUpdateFlag() == 2) {
        	mBtnCancel.setVisibility(View.GONE);
        	setCancelable(false);
        } else {
        	mBtnCancel.setVisibility(View.VISIBLE);
        	setCancelable(true);
        }
    }
    
    private void performUpdate() {
    	// The prompt block and progress block take turns; only one is visible at a time.
    	mPromptBlock.setVisibility(View.GONE);
    	mProgressBlock.setVisibility(View.VISIBLE);
    	mUpdateManager.update(mUpdateHandler);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Pixel margin subtracted from the dialog width.
        int maxOver = 40; 
        
        // Width uses the shorter display side, so it fits either orientation. Example: a 1080x1920
        // display gives 1080 - 40 = 1040 pixels.
        int minSize = display.getHeight() > display.getWidth() ? display.getWidth() : display.getHeight();
        WindowManager.LayoutParams lp=this.getWindow().getAttributes();
        lp.height= ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.width= minSize - maxOver;
        this.getWindow().setAttributes(lp);
        
        // The views were found in the constructor, so they can be filled before super.onCreate.
        initViews();
        super.onCreate(savedInstanceState);
	}
    
    private void updateInstalling(UpdateInfo info) {
    	try {
	    	// Switching back to the prompt block before dismissing leaves the installing text in
	    	// place if the dialog is shown again.
	    	mProgressBlock.setVisibility(View.GONE);
	    	mPromptBlock.setVisibility(View.VISIBLE);
	    	mPrompt.setText(getContext().getString(R.string.update_installing));
	    	
	    	//dismiss the whole dialog once installing starts
	    	dismiss();
    	} catch (Exception e) {
    		
    	}
    }
    
	private void updateError(UpdateInfo info) {
    	mProgressBlock.setVisibility(View.GONE);	
    	mPromptBlock.setVisibility(View.VISIBLE);	
    	// Status -4 shows the space error, -2 the file error and -1 the network error. Any other
    	// status leaves the prompt text unchanged.
    	switch (info.getStatus()) {
		case -4:
			mPrompt.setText(getContext().getString(R.string.update_error_space));
			break;
		case -2:
			mPrompt.setText(getContext().getString(R.string.update_error_file));
			break;
		case -1:
			mPrompt.setText(getContext().getString(R.string.update_error_network));
			break;
		default:
			break;
		}
    	// After an error, back-dismiss is allowed even for an update with flag 2.
    	setCancelable(true);
    	// Verifying is reported as installing, which dismissed the dialog: a checksum error
    	// shows it again.
    	show();
    }
	
	private void updateDowloading(UpdateInfo info) {
		// The float cast avoids integer division. Example: offset 512 of size 2048 gives 0.25 *
		// 100 = 25 percent.
		int progress = (int) (((float)info.getOffset() / info.getSize()) * 100);
		
		// The bar leaves indeterminate mode and uses a fixed 0 to 100 scale, matching the
		// percentage above.
		mProgressBar.setIndeterminate(false);
		mProgressBar.setMax(100);  
		mProgressBar.setProgress(progress);
	}
}
