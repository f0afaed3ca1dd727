/*
 * Shows a full-screen Facebook "like" panel once its images and layout XML are on local storage.
 * The constructor shows a loading dialog and asks for the page's like count. On success, every
 * name in the image list is taken from the app's external Downloads/image folder or fetched on a
 * background thread. A shared counter is raised once per name resolved. When it reaches the list
 * size, the dialog closes and the panel is built and attached on the UI thread. A close button on
 * the panel detaches it again.
 */
package com.bravalio.platform.android.fb;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.facebook.android.Facebook;
import com.facebook.widget.LikeView;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.utility.XinydDebug;
import com.bravalio.platform.android.utility.XinydPictureUtils;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @description : fb按赞活动窗口
 */
public class ApplyFacebookLikeWindow {

	/**
	 * 日志标记
	 */
	public static final String TAG = "ApplyFacebookLikeWindow";

	/**
	 * 按赞活动界面中的图片Map，Key为要替换图片的ID组件的id名称，Value为该组件对应图片的名称
	 */
	private HashMap<String, String> viewIdAndImageName;
	
	/**
	 * Files to have on disk before showing; its size is the target of the download counter.
	 */
	private ArrayList<String> imageNameList;
	
	/**
	 * Loading dialog; while it is showing, a finished count may still open the panel, and its
	 * dismissal on failure stops that.
	 */
	private Dialog waitingDialog;

	/**
	 * Static, so all instances share one count; initImage resets it to zero before each download
	 * round.
	 */
	private static AtomicInteger imgNumber = new AtomicInteger();
	
	/**
	 * Activity used for UI-thread posting, view lookup and the window manager.
	 */
	private Activity mActivity;	
	
	/**
	 * 按赞活动窗口主题View
	 */
	private View window;
	
	/**
	 * 按赞页面的URL
	 */
	private String like_url;
	
	/**
	 * Page whose like count must load before any download starts.
	 */
	private String page_id;
	
	/**
	 * 创建一个按赞窗口对象
	 * @param activity 当前Activity
	 */
	public ApplyFacebookLikeWindow(Activity activity, String like_url, String page_id, ArrayList<String> imgCollection, HashMap<String, String> viewName_imgName) {
		// initData runs last so every field it and its callbacks read is already set.
		this.mActivity = activity;
		this.like_url = like_url;
		this.page_id = page_id;
		this.imageNameList = imgCollection;
		this.viewIdAndImageName = viewName_imgName;
		this.waitingDialog = XinydUtils.createLoadingDialog(activity, XinydUtils.getWords("loading"));
		initData();
	}
	
	/**
	 * The images are only fetched in onComplete; the like count itself is not used, its success
	 * just gates the rest.
	 */
	private void initData() {
		if (waitingDialog != null) {
			waitingDialog.show();
		}
		Facebook.setResPackageName("com.yottagames.stoneage");
		try {
			Xinyd.getFacebookLikeAmount(page_id, new Xinyd.GetFacebookLikeAmountCompleteListener() {
				
				@Override
				public void onFailed(Exception e) {
					// The dialog is dismissed here so the user is not left waiting after the count
					// fails.
					if (waitingDialog != null && waitingDialog.isShowing()) {
						waitingDialog.dismiss();
					}
					XinydDebug.log(TAG, "Like数量未获取成功，按赞活动显示失败！", 1);
					XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("fb_like_auth_error"));
				}
				
				@Override
				public void onComplete(int likeAmount) {
					// Starts the downloads from the request's callback.
					initImage(imageNameList);	
				}
			});				
		}catch(Exception e) {
			e.printStackTrace();
			
			// Same handling as onFailed, for a request that throws before any callback.
			if (waitingDialog != null && waitingDialog.isShowing()) {
				waitingDialog.dismiss();
			}
			XinydDebug.log(TAG, "Like数量未获取成功，按赞活动显示失败！", 1);
			XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("fb_like_auth_error"));
		}			
	}
	
	/**
	 * 图片初始化
	 */
	private void initImage(ArrayList<String>imgList) {
		// Reset before the loop, because downloads from local files count synchronously inside it.
		imgNumber.set(0);
		XinydDebug.log(TAG, "准备开始下载图片",
				1);
		for (int i = 0; i < imgList.size(); i++) {
			String downloadImageName = imgList.get(i);
			
			// Names ending in neither ".png" nor ".xml" start no download and are never counted.
			if (downloadImageName.endsWith(".png")) {
				downloadImage(downloadImageName);
			}else if (downloadImageName.endsWith(".xml")) {
				downloadXmlFile(downloadImageName);
			}
		}
	}
	
	/**
	 * A layout file already on disk counts at once; otherwise it is streamed unchanged from the
	 * server.
	 */
	private void downloadXmlFile(String imgName) {
		// The local check uses the lowercased name, so "Like.XML" is looked up as "like.xml".
		final String xmlPath = Constant.activity.getExternalFilesDir(
				Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
				+ "/image/" + imgName.toLowerCase(Locale.getDefault());
		File xmlFile = new File(xmlPath);
		if (xmlFile.exists()) {
			changeDownloadNumber();
			XinydDebug.log(TAG, "从本地下载获取到了图片",
					1);
		} else {
			downFileFromWeb(imgName, false);
		}
	}
	
	/**
	 * 通过文件名判断并获取本地或者网络图片
	 * 
	 * @param imgName
	 */
	private void downloadImage(String imgName) {
		// Same lowercased local lookup as for XML; a hit counts right away without network access.
		final String path = Constant.activity.getExternalFilesDir(
				Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
				+ "/image/" + imgName.toLowerCase(Locale.getDefault());
		File file = new File(path);
		if (file.exists()) {
			changeDownloadNumber();
			XinydDebug.log(TAG, "从本地下载获取到了图片",
					1);
		} else {
			downImageFromWeb(imgName, false);
		}
	}

	/**
	 * 从网络中下载图片，首次失败时最多重试3次
	 * 
	 * @param imgName
	 *            图片名称
	 * @param isCheck
	 *            是否是检查图片错误后重新下载该图片
	 */
	private void downImageFromWeb(final String imgName, final boolean isCheck) {
		XinydDebug.log(TAG, "从网络加载图片", 1);
		new Thread(new Runnable() {
			public void run() {
				// Remote address is the platform URL, then "assets/img/mobile_img/", the game id
				// and the file name.
				String path = Constant.platformURL
						+ "assets/img/mobile_img/"
						+ Constant.gameID + "/" + imgName;
				XinydUtils.logE("下载图片路径为：" + path);
				try {
					URL url = new URL(path);

					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					InputStream in = conn.getInputStream();
					// saveImage throws IllegalStateException for a body it cannot decode, which
					// lands in the catch below and starts the retries.
					saveImage(in, imgName);

					if (!isCheck) {
						changeDownloadNumber();
					}
				} catch (Exception e) {
					e.printStackTrace();
					XinydDebug.log(TAG, "从网络加载图片" + imgName + "失败",
							1);
					int i = 0;
					// The counter rises only in the catch, so at most three retries run; after a
					// first failure and three more, the user is told of the network error.
					for (i = 0; i < 3;) {// 在网络断开时重复请求
						try {
							URL url = new URL(path);

							HttpURLConnection conn = (HttpURLConnection) url
									.openConnection();
							InputStream in = conn.getInputStream();
							saveImage(in, imgName);
							changeDownloadNumber();
							return;
						} catch (Exception ex) {
							ex.printStackTrace();
							XinydDebug.log(TAG, "从网络加载图片" + imgName
									+ "失败,第" + i + "次重试....",
									1);
							i++;
						}
					}
					XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("networkError"));
					// Dismissing here stops a later count from opening the panel.
					if (waitingDialog != null && waitingDialog.isShowing()) {
						waitingDialog.dismiss();
					}
				}
			}
		}).start();
	}

	/**
	 * 从网络中下载文件，本地已存在时不再下载
	 * 
	 * @param imgName
	 *            文件名称
	 * @param isCheck
	 *            是否是检查图片错误后重新下载该图片
	 */
	private void downFileFromWeb(final String imgName, final boolean isCheck) {
		// Streams the file byte for byte in 1 KB chunks; nothing happens if external storage is
		// not mounted, and the file is not counted then.
		new Thread(new Runnable() {
			public void run() {
				String path = Constant.platformURL
						+ "assets/img/mobile_img/"
						+ Constant.gameID + "/" + imgName;
				XinydUtils.logE("下载文件路径为：" + path);
				try {
					boolean isExist = Environment.getExternalStorageState()
							.equals(Environment.MEDIA_MOUNTED);
					if (isExist) {
						File imageDir = new File(Constant.activity
								.getExternalFilesDir(
										Environment.DIRECTORY_DOWNLOADS)
								.getAbsolutePath() + "/image");
						if (!imageDir.exists()) {
							imageDir.mkdir();
						}

						File file = new File(Constant.activity
								.getExternalFilesDir(
										Environment.DIRECTORY_DOWNLOADS)
								.getAbsolutePath()
								+ "/image/"
								+ imgName);
						// The name is joined onto the folder path, so a name with "../" could
						// leave the folder; such names are refused and not counted.
						if (!isInsideDir(imageDir, file)) {
							XinydUtils.logE("invalid file name:" + imgName);
							return;
						}
						if (!file.exists()) {
							XinydUtils.logE("下载文件不存在，开始下载");

							URL url = new URL(path);
							URLConnection conn = url.openConnection();

							InputStream is = conn.getInputStream();
							byte[] arr = new byte[1024];
							int len;
							OutputStream os = new FileOutputStream(
									Constant.activity
											.getExternalFilesDir(
													Environment.DIRECTORY_DOWNLOADS)
											.getAbsolutePath()
											+ "/image/" + imgName);
							while ((len = is.read(arr)) != -1) {
								os.write(arr, 0, len);
							}
							os.close();
							is.close();

							// Counted after both streams are closed, so the panel never reads a
							// half-written layout.
							changeDownloadNumber();
						} else {
							XinydUtils.logE("下载文件存在，使用本地文件");
							changeDownloadNumber();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A file broken off is not kept, so the next opening fetches it again.
					new File(Constant.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
							.getAbsolutePath() + "/image/" + imgName).delete();
					XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("networkError"));
					if (waitingDialog != null && waitingDialog.isShowing()) {
						waitingDialog.dismiss();
					}
				}
			}
		}).start();
	}

	// 保存图片到本地
	private void saveImage(InputStream is, String imgName) {
		// Writes only when storage is mounted and the file does not exist yet; otherwise it
		// returns without writing and the caller still counts.
		boolean isExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (isExist) {
			File imageDir = new File(Constant.activity
					.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
					.getAbsolutePath() + "/image");
			if (!imageDir.exists()) {
				imageDir.mkdir();
			}

			File file = new File(Constant.activity
					.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
					.getAbsolutePath() + "/image/" + imgName);
			// Same containment rule as for layout files, so no image is written outside the image
			// folder.
			if (!isInsideDir(imageDir, file)) {
				XinydUtils.logE("invalid image name:" + imgName);
				return;
			}
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					XinydUtils.logE("create image file failed:" + imgName);
				}
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				// .9图片按原始字节写入，不经过Bitmap重新编码
				if (imgName.endsWith(".9.png")) {
					int buf = -1;
					String str = "";
					try {
						buf = is.read();
						while (buf != -1) {
							fos.write(buf);
							str = str + (char) buf;
							buf = is.read();
						}
						// Returns after the copy; the finally block still closes both streams
						// first.
						return;
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							is.close();
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// JPEG names are re-encoded at quality 50, all other names as lossless PNG.
				Bitmap bit = BitmapFactory.decodeStream(is);
				if (bit == null) {
					// An undecodable or broken-off body is not kept, so a retry fetches it again.
					file.delete();
					throw new IllegalStateException("undecodable image:" + imgName);
				}
				if (imgName.endsWith(".jpg")) {
					bit.compress(Bitmap.CompressFormat.JPEG, 50, fos);
				} else {
					bit.compress(Bitmap.CompressFormat.PNG, 100, fos);
				}
				try {
					fos.flush();
					fos.close();
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The separator is appended so a sibling such as "/x/imagefoo" does not pass as inside
	 * "/x/image"; for "../a.png" the canonical path "/x/a.png" fails. Canonicalising errors count
	 * as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Called from background threads and the UI thread alike; the atomic increment keeps the count
	 * exact. For three names, the third call returns 3 and opens the panel.
	 */
	private void changeDownloadNumber() {
		// The window is shown only when the count equals the size of imageNameList, so every name
		// in that list must lead to exactly one call here. The isShowing check lets only the first
		// matching call go on.
		if (imgNumber.incrementAndGet() == imageNameList.size() && waitingDialog != null && waitingDialog.isShowing()) {
			waitingDialog.dismiss();
			showWindow();
		}
	}
	
	// 显示Facebook按赞Window
	private void showWindow() {
		// Views must be added to the window manager on the UI thread, so building and attaching
		// are posted there.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// createWindow returns the cached view, so a panel reopened after closing
					// keeps its earlier state.
					window = createWindow();

					// The panel fills the parent and keeps the screen on.
					WindowManager.LayoutParams params = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.MATCH_PARENT,
							WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
							WindowManager.LayoutParams.FLAG_FULLSCREEN
									| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, PixelFormat.TRANSLUCENT);
					// Centered, though the match-parent size fills the screen.
					params.gravity = Gravity.CENTER;

					// A failure to attach is only printed; the dialog is already gone, so nothing
					// is shown.
					mActivity.getWindowManager().addView(
							window, params);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Built once and reused; removeView detaches it without clearing it.
	 */
	private View mWindow; // 按赞窗口

	private View createWindow() {
		if (mWindow == null) {
			String xmlPath = Constant.activity
					.getExternalFilesDir(
							Environment.DIRECTORY_DOWNLOADS)
					.getAbsolutePath()
					+ "/image/";
			// The layout file is named from the game id, e.g. game "12" gives "12_fb_like_window".
			String xmlName = Constant.gameID + "_" + "fb_like_window";
			mWindow = XinydPictureUtils.getXmlPaserView(
					mActivity, xmlPath,
					xmlName);
			
			Set<String> viewIds = this.viewIdAndImageName.keySet();
			
			for (String viewId : viewIds) {
				String imageName = this.viewIdAndImageName.get(viewId);
				
				XinydUtils.logE("imageName: " + imageName);
				
				// Map values hold names without a suffix; ".png" is appended to find the stored
				// image for each view id.
				mWindow.findViewById(
						XinydPictureUtils.getResourceId(
								mActivity, viewId))
						.setBackground(
								XinydPictureUtils
										.createDrawableWithSuffix(
												mActivity,
												imageName + ".png"));
			}
			
			Button back = (Button) mWindow
					.findViewById(XinydPictureUtils
							.getResourceId(mActivity,
									"fb_like_back"));
			back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Closing only detaches the view; the downloaded files stay for the next
					// opening.
					removeView(mWindow);
				}
			});

			LikeView likeButton = (LikeView) mWindow
					.findViewById(XinydPictureUtils
							.getResourceId(mActivity,
									"fb_like"));
			// The like button targets the like URL, not the page id used for the count.
			likeButton.setObjectId(like_url);
			likeButton.setLikeViewStyle(LikeView.Style.BUTTON);
			likeButton.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);

			return mWindow;
		} else {
			return mWindow;
		}
	}

	/**
	 * Posted to the UI thread to match how the view was added; removal errors, such as a view not
	 * attached, are printed and ignored.
	 */
	private void removeView(final View view) {
		if (view != null && mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						mActivity.getWindowManager()
								.removeView(view);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
}
