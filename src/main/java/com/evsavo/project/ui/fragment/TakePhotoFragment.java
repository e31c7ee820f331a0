/*
 * Runs a camera screen that takes a photo, composes it with temperature and location labels into
 * one image, saves that image to the gallery and hands it to the share panel. The surface
 * callbacks open, configure and release the back camera. A tap on the centre button takes a JPEG,
 * decodes and rotates it on a worker thread, then posts to the main thread to build the share
 * image. mStatus switches between live preview and captured photo, and reset() returns every view,
 * bitmap and the action bar to the camera state. The temperature text comes from the last stored
 * reading, and the location text comes from a lookup started by tapping it.
 */
package com.evsavo.project.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsavo.project.R;
import com.evsavo.project.app.MainApplication;
import com.evsavo.project.app.entity.TempInfo;
import com.evsavo.project.ui.MainActivity;
import com.evsavo.project.ui.view.PhotoView;
import com.evsavo.project.ui.view.ShareView;
import com.evsavo.project.ui.view.ShareView.OnChooseShareTypedListener;
import com.evsavo.project.utils.ALocationManager;
import com.evsavo.project.utils.LocationResultEntry;
import com.evsavo.project.utils.OnLocationListener;
import com.evsavo.project.utils.RunningPool;
import com.evsavo.project.utils.TemperatureUtils;
import com.evsavo.project.utils.ViewUtils;
import com.evsavo.project.utils.bitmap.BitmapUtils;
import com.zalvelio.sportwatch.ble.BLEManager;

import java.util.List;

public class TakePhotoFragment extends BaseFragment implements OnClickListener, Callback, OnChooseShareTypedListener{
	private View rootView;
	private Camera mCamera;
	private ImageView mCenterView;
	private SurfaceView mSurfaceView;
	private ImageView mBackView;
	private TextView mTemperatureView;
	private TextView mLocationView;
	/**
	 * Shows the captured photo over the camera surface, inside the canvas layout that gets
	 * captured.
	 */
	private PhotoView mTackpicView;
	
	private Bitmap mPhotoBitmap;
	private Bitmap mBgBitmap;
	/**
	 * The finished, half-scaled share image, cached so that a second share request reuses it
	 * instead of capturing again.
	 */
	private Bitmap mShareBitmap;
	
	private ProgressDialog dialog;
	private ShareView mShareView;
	private Handler mHandler;
	
	/**
	 * Starts in TakePhoto; the capture tap sets Preview, and reset() sets TakePhoto again.
	 */
	private Status mStatus = Status.TakePhoto;
	
    /**
     * Set only by a successful location result, and never cleared in this class; it decides
     * whether the location label appears in the captured image.
     */
    private boolean hasLocation = false;
    
    /**
     * JPEG decode divisor; 1 decodes at full size, and getBestSupportedSize raises it when a
     * camera size is an exact multiple of the screen.
     */
    private int inSampleSize = 1;
    
    private boolean isActivityResult = false;
    
    /**
     * Layout whose drawing cache becomes the share image; the cache is enabled in initView so it
     * can be rebuilt later.
     */
    private View mCanvasView;
    
    
    /**
     * TakePhoto means the live preview is showing; Preview means a photo was taken and is being
     * shown or shared.
     */
    public static enum Status{
    	TakePhoto,
    	Preview;
    }

    @Override
    protected boolean isActionBar() {
    	return false;
    }
    
	@Override
	protected int getLayoutId() {
        return R.layout.layout_takephone;
	}
	
	 @Override
	 public void onAttach(Activity act) {
	    super.onAttach(act);
		System.out.println("onAttach");
	 }

	 @Override
	 public void onDetach() {
	 	super.onDetach();
	 	System.out.println("onDetach");
	 }
	 
	 @Override
	public void onResume() {
		super.onResume();
		updateTem();
	}

	@Override
	public void onPause() {
		super.onPause();
		System.out.println("onPause");
	}
	 
	@Override
	protected void initView(View view) {
		initActionBar(view);
		
		// The handler is bound to the thread running initView, so work posted from the decode
		// thread or share callbacks runs there.
		mHandler = new Handler();
		dialog = new ProgressDialog(getActivity());
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(getString(R.string.share_photo_creating));
		
		rootView = view;
		mCanvasView = view.findViewById(R.id.take_canvas_layout);
		mCanvasView.setDrawingCacheEnabled(true);
		mCenterView = view.findViewById(R.id.takephone_center_btn);
		mTackpicView = view.findViewById(R.id.takephone_iv);
		mBackView = view.findViewById(R.id.takephone_back_btn);
		mSurfaceView = view.findViewById(R.id.takephone_surfaceview);
	
		mTemperatureView = view.findViewById(R.id.photo_temperature_text);
		mLocationView = view.findViewById(R.id.photo_location_text);
		mShareView = view.findViewById(R.id.share_view);
		mCenterView.setOnClickListener(this);
		mBackView.setOnClickListener(this);
		
		// The fragment receives the surface callbacks that open and release the camera.
		mSurfaceView.getHolder().addCallback(this);
		mSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
		mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	
		mShareView.setOnChooseShareTypedListener(this);
		
		setActionBarLeftIcon(R.drawable.icon_actionbar_menu);
		setActionBarMiddle(ViewUtils.getActionBarMiddleTextView(getActivity(), R.string.take_actionbar_text));
		setActionBarLeftOnChickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).showOrHideMenu();
			}
		});
		
		mLocationView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getLocation();
			}
		});
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		updateTem();
	}
	
	/**
	 * Returns early when called before initView has found the view. With no stored reading, or
	 * when the BLE write channel is not enabled, a fixed number is shown in place of a reading;
	 * otherwise the stored reading is shown, converted to Fahrenheit when the unit is not "C".
	 */
	public void updateTem(){
		if(mTemperatureView == null) return;
		
		String tempUnitString = RunningPool.getInstance().getTemUnix(getActivity());
		TempInfo tinfo = MainApplication.getInstance().getLastTemp();
		if("C".equals(RunningPool.getInstance().getTemUnix(getActivity()))){
        	if(tinfo == null || !BLEManager.getInstance().isChannelWriteEnable()){
        		mTemperatureView.setText("33"+ "°" + tempUnitString);
        	}else{
        		mTemperatureView.setText(tinfo.getTemp() + "°" + tempUnitString);
        	}
        }else{
        	if(tinfo == null || !BLEManager.getInstance().isChannelWriteEnable()){
        		mTemperatureView.setText("91" + "°" + tempUnitString);
        	}else{
        		int faTemp = TemperatureUtils.centigradeToFahrenheit(tinfo.getTemp());
        		mTemperatureView.setText(faTemp + "°" + tempUnitString);
        	}
        }
	}

	
	/**
	 * In Preview the share icon is set on the centre button but the button is hidden, so only the
	 * back button can be tapped.
	 */
	private void updateView(){
		switch (mStatus) {
		case TakePhoto:
			mCenterView.setVisibility(View.VISIBLE);
			mCenterView.setBackgroundResource(R.drawable.icon_takephotos_circle_yellow);
			mCenterView.setImageResource(R.drawable.icon_takephotos_photo);
			mBackView.setVisibility(View.INVISIBLE);
			break;
		case Preview:
			mCenterView.setBackgroundResource(R.drawable.icon_takephotos_circle_red);
			mCenterView.setImageResource(R.drawable.icon_takephotos_share);
			mCenterView.setVisibility(View.INVISIBLE);
			mBackView.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * The label is disabled until a result arrives, so repeated taps do not start overlapping
	 * lookups. The manager is stopped only after a successful result; a failed one restores the
	 * prompt text.
	 */
	private void getLocation(){
		mLocationView.setEnabled(false);
		ALocationManager.getInstance(getActivity()).setOnLocationListener(new OnLocationListener() {
            @Override
            public void onResult(boolean hasResult, LocationResultEntry locationEntry) {
            	mLocationView.setEnabled(true);
            	System.out.println("hasResult :" +hasResult);
                if (hasResult) {
                	hasLocation = true;
                	mLocationView.setText(locationEntry.getAddress());
                	ALocationManager.getInstance(getActivity()).stop();
                } else {
                	mLocationView.setText(R.string.get_location);
                }
            }

        });
        ALocationManager.getInstance(getActivity()).startLocation();
	}
	
	/**
	 * With a cached share image, the panel opens at once. Otherwise the photo is placed in the
	 * photo view, and a 200 ms pause off the main thread lets it draw before the canvas is
	 * captured. The location label is hidden during capture only when there is no address, and it
	 * is made visible again after capture.
	 */
	private void shareResultBitmap(){
		if(mShareBitmap != null){
			mShareView.setVisibility(View.VISIBLE);
			mShareView.startShare(mShareBitmap);
		}else{
			if(!dialog.isShowing()){
				dialog.show();
			}
			if(!hasLocation){
				mLocationView.setVisibility(View.INVISIBLE);
			}else{
				mLocationView.setVisibility(View.VISIBLE);
			}
			System.out.println("hasLocation :" +hasLocation);
			mTackpicView.setActivity(getActivity());
			mTackpicView.setBitmap(mPhotoBitmap);
			mTackpicView.setVisibility(View.VISIBLE);
			
			new AsyncTask<Void,Void,Void>(){

				@Override
				protected Void doInBackground(Void... params) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// Nothing is made once the screen is gone.
					if(!isAdded()) return;
					// Disabling, destroying and re-enabling the cache forces buildDrawingCache to
					// redraw the current layout rather than return an older cached image.
					mCanvasView.setDrawingCacheEnabled(false);
					mCanvasView.destroyDrawingCache();
					mCanvasView.setDrawingCacheEnabled(true);
					mCanvasView.buildDrawingCache(false);
					rootView.invalidate();
					Bitmap canvavBitmap = mCanvasView.getDrawingCache(false);
					Bitmap bt = mTackpicView.getShareImageView(canvavBitmap, mDefaultLayout.getHeight());
					// The composite is scaled to half its size; the unscaled composite is then
					// recycled, and mShareBitmap keeps the scaled result for reuse and for
					// release().
					mShareBitmap = BitmapUtils.scaleBitmap(bt, 0.5f);
					if(bt != null){
						bt.recycle();
						bt = null;
					}
					BitmapUtils.saveImageToGallery2(getActivity(), mShareBitmap);
					mLocationView.setVisibility(View.VISIBLE);
					mShareView.setVisibility(View.VISIBLE);
					mShareView.startShare(mShareBitmap);
					dialog.cancel();
					Toast.makeText(getActivity().getApplicationContext(), getString(R.string.photo_save_album), Toast.LENGTH_SHORT).show();
				}
				
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
    	// Back button: closes the share panel, frees the photo view and the share image, then
    	// returns to camera mode.
    	case R.id.takephone_back_btn:
    		mShareView.setVisibility(View.GONE);
    		mTackpicView.setVisibility(View.GONE);
    		mTackpicView.release();
    		if(mShareBitmap != null){
    			mShareBitmap.recycle();
    			mShareBitmap = null;
    		}
			reset();
    		break;
		case R.id.takephone_center_btn:
			switch (mStatus) {
			case TakePhoto:
				// mCamera is null when opening failed or the surface was destroyed, and then only
				// a toast is shown.
				if(mCamera != null){
					// The old share image is dropped so that shareResultBitmap composes a new one
					// from this photo.
					if(mShareBitmap != null){
		    			mShareBitmap.recycle();
		    			mShareBitmap = null;
		    		}
					
					if(!dialog.isShowing()){
						dialog.show();
					}
					
					// The third callback receives the JPEG bytes; the shutter and raw callbacks
					// are not used.
					mCamera.takePicture(null, null, new PictureCallback() {
						
						@Override
						public void onPictureTaken(final byte[] data, Camera camera) {
							new Thread(){

								@Override
								public void run() {
									System.out.println("mCanvasView.getHeight() :"+mCanvasView.getHeight()+",w :"+mCanvasView.getWidth());
									System.out.println("mSurfaceView.getHeight() :"+mSurfaceView.getHeight()+",w :"+mSurfaceView.getWidth());
									 BitmapFactory.Options options = new BitmapFactory.Options();
									 options.inSampleSize = inSampleSize;
									 // inSampleSize 2, for example, decodes a 3840x2160 JPEG as
									 // 1920x1080.
									 Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
									 // The rotation by 90 matches the setDisplayOrientation(90)
									 // preview. mPhotoBitmap is written on this worker thread and
									 // read on the main thread only through the post below.
									 mPhotoBitmap = BitmapUtils.rotaingImageView(90, bitmap);
									 if(bitmap != null){
										bitmap.recycle();
									}
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											// A back tap during the decode has returned to camera mode; nothing is shared.
											if(mStatus == Status.Preview){
												shareResultBitmap();
											}
										}
									});
									
								}
								
							}.start();
						    
						}
					});
					
					// The status changes as soon as takePicture is called, before the callback
					// runs, so the posted check below sees Preview unless reset() ran in between.
					mStatus = Status.Preview;
					updateView();
				}else{
					Toast.makeText(getActivity(), getString(R.string.camera_open_fail), Toast.LENGTH_SHORT).show();
				}
				break;
			case Preview:
				// Rebuilds or reuses the share image for the current photo.
				shareResultBitmap();
				updateView();
				break;
			}
			break;
		default:
			break;
		}
    }
    

    
    
    // Prefers the screen size (rotated) or an exact integer multiple of it, otherwise the largest size
    private Size getBestSupportedSize(List<Size> sizes)
    {
        // An empty list throws here; initCamera catches the exception, and the camera is left
        // unconfigured.
        Size bestSize = sizes.get(0);
        int largestArea = sizes.get(0).height * sizes.get(0).width;
        System.out.println("size.......................................");
        for(Size s : sizes)
        {
          int area = s.width * s.height;
          System.out.println("size w:"+s.width+",h:"+s.height);
          // Camera sizes are landscape, so a width is compared with the portrait screen height and
          // a height with the screen width; an exact match returns without changing inSampleSize.
          if(s.width == ViewUtils.getScreenHeight(getActivity()) && s.height == ViewUtils.getScreenWidth(getActivity())){
        	  return s;
          }else if(s.width / ViewUtils.getScreenHeight(getActivity()) > 0
        		  && s.width % ViewUtils.getScreenHeight(getActivity()) == 0 && s.height % ViewUtils.getScreenWidth(getActivity()) == 0
        		  && s.width / ViewUtils.getScreenHeight(getActivity()) == s.height / ViewUtils.getScreenWidth(getActivity())){
        	  // Example: on a 1080x1920 screen, 3840x2160 gives 3840/1920 = 2 and 2160/1080 = 2,
        	  // both with no remainder, so inSampleSize becomes 2. Sizes smaller than the screen
        	  // give a quotient of 0 and fail the first test. The field keeps the value from the
        	  // last call that took this branch.
        	  inSampleSize = s.width / ViewUtils.getScreenHeight(getActivity());
        	  return s;
          }else if(area > largestArea)
          {
            // With neither match, the size with the largest pixel area wins; ties keep the earlier
            // size.
            bestSize = s;
            largestArea = area;
          }
        }
        return bestSize;
    }

    @Override
	public void onDestroyView() {
    	// Recycles the bitmaps still held after the views go away.
    	release();
		// A place lookup still running, or a dialog still showing, would outlive the screen.
		ALocationManager.getInstance(getActivity()).stop();
		ALocationManager.getInstance(getActivity()).setOnLocationListener(null);
		dialog.dismiss();
		super.onDestroyView();
	}



	/**
	 * Each bitmap is recycled and set to null, so repeated calls are harmless.
	 */
	private void release() {
		if(mPhotoBitmap != null){
			mPhotoBitmap.recycle();
			mPhotoBitmap = null;
		}
		
		if(mBgBitmap != null){
			mBgBitmap.recycle();
			mBgBitmap = null;
		}
		
		if(mShareBitmap != null){
			mShareBitmap.recycle();
			mShareBitmap = null;
		}
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        try {  
        	 // CAMERA_FACING_BACK is passed as the camera id.
        	 mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);  
        	 mCamera.setDisplayOrientation(90);
        	 // The preview is bound to this fragment's surface, and initCamera starts it.
        	 mCamera.setPreviewDisplay(mSurfaceView.getHolder());
        	 initCamera();
         } catch (Exception e) {  
             e.printStackTrace();
             Toast.makeText(getActivity(), getString(R.string.camera_open_fail), Toast.LENGTH_SHORT).show();
             // The camera is released when opening succeeded but a later step failed, so it is not
             // held open.
             if(mCamera != null){
            	 mCamera.release();
            	 mCamera = null;
             }
         }
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// When mCamera is null, initCamera throws inside its own try and logs the exception; the
		// null check that follows keeps autoFocus from running.
		initCamera();
		if(mCamera == null){
			return;
		}
		mCamera.autoFocus(new AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				if(success) {
					// After a successful focus, the parameters are applied and the preview is
					// restarted, then the focus request is cancelled.
					initCamera();//实现相机的参数初始化
					camera.cancelAutoFocus();
				}
			}
		});
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(mCamera != null){
        	mCamera.stopPreview();
        	// The field is set to null so that later capture taps show the open-failure toast and
        	// do not use a released camera.
        	mCamera.release();
        	mCamera = null;
        }
	}
	
	/**
	 * Requires mCamera to be open; any failure, such as a null camera or rejected parameters, is
	 * only printed, and the preview may stay off.
	 */
	private void initCamera() {
		try {
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setPictureFormat(ImageFormat.JPEG);
			// Preview and picture sizes are chosen separately, and each call may update
			// inSampleSize; the picture-size call runs last.
			Size previewSize = getBestSupportedSize(parameters.getSupportedPreviewSizes());
			parameters.setPreviewSize(previewSize.width,previewSize.height);
			
			Size pictureSize = getBestSupportedSize(parameters.getSupportedPictureSizes());
			parameters.setPictureSize(pictureSize.width,pictureSize.height);
			// Sizes are committed before the focus mode is added. Continuous-picture focus is set
			// only where the camera has it, else setParameters throws and the preview stays off.
			mCamera.setParameters(parameters);
			
			if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				mCamera.setParameters(parameters);
			}
	
			// The preview starts after the parameters are applied, and any autofocus in progress
			// is cancelled.
			mCamera.startPreview();
			mCamera.cancelAutoFocus();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onChooseShareTyped() {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_takephoto_actionbar, null);
		TextView cancel = view.findViewById(R.id.share_cancel_tv);
		TextView submit = view.findViewById(R.id.share_submit_tv);
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reset();
			}
		});
		
		submit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!dialog.isShowing()){
					dialog.show();
				}
				// The dialog stays up until onSuccess, onFail or onCancel calls reset(), which
				// dismisses it.
				mShareView.share();
			}
		});
		enableCustomActionBar(view);
	}

	/**
	 * The work is posted rather than run inline, so it runs on the handler's thread after anything
	 * already queued there. It frees both bitmaps, hides the photo view and the share panel, sets
	 * TakePhoto, restarts the preview and restores the default action bar.
	 */
	private void reset() {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if(mPhotoBitmap != null){
	    			mPhotoBitmap.recycle();
	    			mPhotoBitmap = null;
	    		}
	    		
	    		if(mShareBitmap != null){
	    			mShareBitmap.recycle();
	    			mShareBitmap = null;
	    		}
	    		
	    		if(dialog != null && dialog.isShowing()){
	    			dialog.dismiss();
	    		}
	    		
				mTackpicView.setVisibility(View.GONE);
				mShareView.cancel();
				mStatus = Status.TakePhoto;
				
				if(mCamera != null){
					mCamera.startPreview();
				}
				updateView();
				
				enableDefaultActionBar();
			}
		});
	}

	@Override
	public void onSuccess() {
		// The toast is posted after the queued reset, so it appears once the screen is back in
		// camera mode.
		reset();
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(getActivity(), R.string.share_success, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onCancel() {
		// The dialog is dismissed at once rather than waiting for the posted reset.
		if(dialog != null){
			dialog.dismiss();
		}
		reset();
	}
	
	@Override
	public void onFail() {
		reset();
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(getActivity(), R.string.share_failed, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public boolean isActivityResult() {
		return isActivityResult;
	}
}
