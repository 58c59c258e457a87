/*
 * Gets one picture, either by launching FullScreenCameraActivity (mode 10) or a gallery picker
 * (any other mode). It decodes the picture on a ThreadDispatcher worker into the bitmap field and
 * shows it in a ScaleImageView behind a non-cancelable loading dialog. Request code 1 reads the
 * camera result from PictureUtils' temp path; request code 2 resolves the picked Uri, then
 * subsamples, rotates and scales it to the screen. Confirming saves the view's drawing cache, when
 * there is one, as JPEG to that same temp path and returns RESULT_OK, while retake repeats the
 * source. picturePath and bitmap are written on workers and read in callbacks posted to the main
 * thread.
 */
package com.dalveno.camera;

import ai.evroza.videochat.AppContext;
import ai.evroza.videochat.FileLogger;
import ai.evroza.videochat.FilePathResolver;
import ai.evroza.videochat.ImageUtils;
import ai.evroza.videochat.LoadingDialog;
import ai.evroza.videochat.LocaleHelper;
import ai.evroza.videochat.PageAnimation;
import ai.evroza.videochat.PictureUtils;
import ai.evroza.videochat.R;
import ai.evroza.videochat.ScreenUtils;
import ai.evroza.videochat.SessionTracker;
import ai.evroza.videochat.SnackbarUtils;
import ai.evroza.videochat.ThreadDispatcher;
import ai.evroza.videochat.UserDataManager;
import ai.evroza.videochat.ViewUtils2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import java.io.File;

public class FullScreenPicturePreviewActivity extends Activity implements View.OnClickListener  {	
	private ScaleImageView imageView;
	private ImageButton retakeButton;
	private ImageButton confirmButton;
	
	private ProgressDialog progressDialog;
	private Bitmap bitmap;
	private String picturePath;
	// 10 takes a picture with the camera, anything else picks one from the gallery
	private int mode = 10;
	/**
	 * Chooses the exit animation in finish(): 2 uses pageFinishDown, 3 uses pageFinishUp, and any
	 * other value uses pageFinish.
	 */
	private int closeAnimType = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		LocaleHelper.wrapContext(this);
		setContentView(R.layout.s3);
		imageView = (ScaleImageView)findViewById(R.id.ani);
		// 开启DrawingCache, 后面要保存Bitmap.
		imageView.setDrawingCacheEnabled(true);
		retakeButton = (ImageButton)findViewById(R.id.zo);
		retakeButton.setOnClickListener(this);
		confirmButton = (ImageButton)findViewById(R.id.zp);
		confirmButton.setOnClickListener(this);

		// Shown while a picture is decoded or saved; it is not cancelable, so the user waits for
		// the worker.
		progressDialog = new LoadingDialog(FullScreenPicturePreviewActivity.this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.b8e));

		imageView.setBackgroundColor(Color.BLACK);

		// Both extras come from the launching intent; a missing mode means the camera.
		mode = getIntent().getIntExtra("key.mode", 10);
		closeAnimType = getIntent().getIntExtra("key.close_anim_type", -1);
		if (mode == 10) {
			openCamera();
			
		} else {
			openGallery();
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		// All three overloads apply window insets with 0 to the content root before the layout is
		// set.
		ViewUtils2.applyWindowInsets(findViewById(android.R.id.content), 0);
		super.setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		ViewUtils2.applyWindowInsets(findViewById(android.R.id.content), 0);
		super.setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		ViewUtils2.applyWindowInsets(findViewById(android.R.id.content), 0);
		super.setContentView(view, params);
	}

    @Override
    protected void onStart() {
        super.onStart();
        SessionTracker.getInstance().startSession(getPageName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        SessionTracker.getInstance().startPageTimer(getPageName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        SessionTracker.getInstance().endPageTimer(getPageName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        SessionTracker.getInstance().scheduleSessionEnd(getPageName());
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
		ScreenUtils.checkView(findViewById(android.R.id.content));
		// Drops view references; main-thread callbacks still pending null-check imageView and
		// progressDialog before using them.
		imageView = null;
		retakeButton = null;
		confirmButton = null;
		progressDialog = null;
		// Recycles the bitmap unless finish() already did.
		if (null != bitmap && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		bitmap = null;
	}

	private void openCamera() {
		Intent intent = getIntent();
		// Reuses the incoming intent, retargeted at the camera screen, so all its extras go along
		// and the result returns with request code 1. The old image is cleared so a retake does
		// not show the previous picture.
		intent.setClass(FullScreenPicturePreviewActivity.this, FullScreenCameraActivity.class);
		startActivityForResult(intent, 1);
		if (imageView != null) {
			imageView.setImageBitmap(null);
		}
	}

	private void openGallery() {
		final Intent intent = PictureUtils.createPickImageIntent();
        // Null when no pick intent can be built: a snackbar is shown and the screen closes.
        if (null == intent) {
            SnackbarUtils.showSnackbar(imageView, R.string.b8d, -1);
            finish();
            return ;
        }
        
        // If launching the picker throws, the error is only printed and the screen stays open
        // without an image.
        try {
        	startActivityForResult(intent, 2);
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
    	if (1 == requestCode && Activity.RESULT_OK == resultCode) {
    		// The result Intent is not used here; the picture is read from the temp path, and an
    		// empty path cancels.
    		picturePath = PictureUtils.getTempFilePath(false);
    		if (TextUtils.isEmpty(picturePath)) {
    			setResult(Activity.RESULT_CANCELED);
    			finish();
    			return;
    		}
    		
			if (null != progressDialog) {
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
    		
    		ThreadDispatcher.execute(new Runnable() {
    			
				@Override
				public void run() {
					// Decoded at full size, without the subsampling applied to gallery pictures
					// below.
					bitmap = BitmapFactory.decodeFile(picturePath);
					
					ThreadDispatcher.postToMain(new Runnable() {
						
						@Override
						public void run() {
							// If the user left while decoding, nothing is shown and no result is
							// set.
							if (!isFinishing()) {
								if (null != progressDialog && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								
								if (null != bitmap && !bitmap.isRecycled()) {
									if (null != imageView) {
										imageView.setImageBitmap(bitmap);
									}									
									// RESULT_OK is set but the screen stays open, so the user can
									// still confirm or retake.
									setResult(Activity.RESULT_OK);
								} else {
									setResult(Activity.RESULT_CANCELED);
									finish();
								}
							}
						} 
					});
				}
			});
    	} else if (2 == requestCode && Activity.RESULT_OK == resultCode) {
    		// Gallery result: a missing Intent or Uri cancels and closes.
    		if (null == data) {
    			setResult(Activity.RESULT_CANCELED);
    			finish();
    			return;
    		}
    		
    		final Uri uri = data.getData();
			if (null == uri) {
				setResult(Activity.RESULT_CANCELED);
    			finish();
    			return;
			}
    		
    		ThreadDispatcher.execute(new Runnable() {
    			
				@Override
				public void run() {
                    // Frees memory before decoding a possibly large image.
                    UserDataManager.trimMemory();
                    Runtime.getRuntime().gc();
                    // KitKat and later resolve the Uri through FilePathResolver with the
                    // application context; older releases use PictureUtils.getPathFromUriSafe.
                    boolean useContentResolver = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
					if (useContentResolver) {
						picturePath = FilePathResolver.resolvePath(AppContext.getContext(), uri);
					}
					else {
						picturePath = PictureUtils.getPathFromUriSafe(uri);
					}
					if (TextUtils.isEmpty(picturePath)) {
						// Worker-thread failures go through finishCanceledOnMain, so setResult and
						// finish run on the main thread.
						finishCanceledOnMain();
						return;
					}
					
					final BitmapFactory.Options localOptions = new BitmapFactory.Options();
					// Bounds-only decode: fills outWidth and outHeight without allocating pixels.
					localOptions.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(picturePath, localOptions);
					FileLogger.info("Presentation Mode:  onActivityResults, screenHeight=" +
							ScreenUtils.getScreenHeight() + ", screenWidth=" + ScreenUtils.getScreenWidth()
							+ ", outHeight=" + localOptions.outHeight
							+ ", outWidth=" + localOptions.outWidth);

					final int screenWidth = ScreenUtils.getScreenWidth();
					final int screenHeight = ScreenUtils.getScreenHeight();
					
					if (localOptions.outHeight > screenHeight 
							|| localOptions.outWidth > screenWidth) {
						// 缩放到屏幕分辨率下可显示的大小
						int heightRatio = (int) (localOptions.outHeight * 1.0f / screenHeight + 0.5);
						int widthRatio = (int) (localOptions.outWidth * 1.0f / screenWidth + 0.5);
						localOptions.inSampleSize = Math.max(heightRatio, widthRatio);
					} else {
						localOptions.inSampleSize = 1;
					}
					
					// The second decode allocates pixels at the chosen sample size; a null result
					// cancels.
					localOptions.inJustDecodeBounds = false;
					bitmap = BitmapFactory.decodeFile(picturePath, localOptions);
					
					if (null == bitmap) {
						finishCanceledOnMain();
			    		return;
					}

                    int orientation = ImageUtils.getExifOrientation(picturePath);
                    // EXIF orientation 1 is the normal orientation, so only other values need a
                    // rotation.
                    if (orientation != 1) {
                        bitmap = ImageUtils.rotateByOrientation(bitmap, true, orientation);
                    }

					// Portrait (height at least width) computes width × screenWidth ÷ height, so
					// 1000 wide by 2000 high on a 1080-wide screen gives 540, passed to
					// ImageUtils.scale with screenWidth. Landscape computes height × screenHeight
					// ÷ width instead, and both produce RGB_565 bitmaps.
					if (bitmap.getHeight() >= bitmap.getWidth()) {
						int height = (int) (bitmap.getWidth() * screenWidth * 1.0f / bitmap.getHeight());
						bitmap = ImageUtils.scale(bitmap, height, screenWidth, Bitmap.Config.RGB_565);
					} else {
						int width = (int) (bitmap.getHeight() * screenHeight * 1.0f / bitmap.getWidth());	    					
						bitmap = ImageUtils.scale(bitmap, screenHeight, width, Bitmap.Config.RGB_565);
					}
                    bitmap = ImageUtils.rotateByOrientation(bitmap, false, 6);
					ThreadDispatcher.postToMain(new Runnable() {
						
						@Override
						public void run() {
							if (!isFinishing()) {
								if (null != progressDialog && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								if (null != bitmap && !bitmap.isRecycled()) {
									if (null != imageView) {
										imageView.setImageBitmap(bitmap);
										FileLogger.info("Presentation Mode:  converted onActivityResults, screenHeight=" +
												ScreenUtils.getScreenHeight() + ", screenWidth=" + ScreenUtils.getScreenWidth()
												+ ", height=" + bitmap.getHeight()
												+ ", width=" + bitmap.getWidth());
									}
									
			    					setResult(Activity.RESULT_OK);
								} else {
									setResult(Activity.RESULT_CANCELED);
					    			finish();
								}
							}
						} 
					});
				}
			});
    	} else {
    		// Any other request code, or a result other than RESULT_OK such as a cancelled camera
    		// or picker, cancels and closes.
    		setResult(Activity.RESULT_CANCELED);
			finish();
    	}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.zo:
            // Retake goes back to the same source the screen was opened with.
            if (mode == 10) {
                openCamera();
            } else {
                openGallery();
            }
			break;
			
		case R.id.zp:
			progressDialog.show();
			// The drawing cache, enabled in onCreate, is taken on the main thread, so what gets
			// saved is the view's current rendering rather than the bitmap field.
			final Bitmap cache = imageView.getDrawingCache();
			ThreadDispatcher.execute(new Runnable() {
				
				@Override
				public void run() {
					if (null != cache) {
						// Any old temp file is deleted first, and the JPEG is written to the same
						// temp path the camera branch reads from.
						String tempFilePath = PictureUtils.getTempFilePath(false);
						File file = new File(tempFilePath);
						if (null != file && file.exists()) {
							file.delete();
						}
						ImageUtils.saveToFile(cache, file, Bitmap.CompressFormat.JPEG);
						
						ThreadDispatcher.postToMain(new Runnable() {
							
							@Override
							public void run() {
								// The dialog is dismissed only if still showing, but the result
								// and finish() happen either way.
								if (!isFinishing() && null != progressDialog && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								
								setResult(Activity.RESULT_OK);
								finish();
							}
						});
					} else {
						ThreadDispatcher.postToMain(new Runnable() {
							
							@Override
							public void run() {
								if (!isFinishing() && null != progressDialog && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								
								setResult(Activity.RESULT_CANCELED);
								finish();
							}
						});
					}
				}
			});
			
			break;
		}
	}

    @Override
    public void finish() {
        super.finish();
        // The view is cleared before the bitmap is recycled, so it never draws a recycled bitmap.
        if (imageView != null) {
            imageView.setImageBitmap(null);
            imageView.setBackgroundColor(Color.BLACK);
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        if (closeAnimType == 2) {
            PageAnimation.pageFinishDown(this);
        }
        else if (closeAnimType == 3) {
            PageAnimation.pageFinishUp(this);
        }
        else {
            PageAnimation.pageFinish(this);
        }
    }

	@Override
	public void onBackPressed() {
		// Set explicitly because a successful decode may already have set RESULT_OK.
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

    /**
     * One key for all four SessionTracker calls, so starts and ends pair up.
     */
    private String getPageName() {
        return "fullSPicPreview";
    }

    private void finishCanceledOnMain() {
        ThreadDispatcher.postToMain(new Runnable() {
            @Override
            public void run() {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }
}
