/*
 * Shows a full-screen Facebook like-activity panel over the given activity once its pictures are
 * on local storage. The constructor shows a loading dialog and asks Xinyd for the page's like
 * count. On success it starts a watcher thread, then finds each of six pictures under the app's
 * external Downloads/image folder or fetches it on a worker thread. The shared counter imgNumber
 * reaches the list size when the last picture is ready. If the dialog is still up at that moment,
 * it is closed and the view from createWindow is added through the WindowManager on the UI thread.
 * The watcher then compares each picture's server Last-Modified time with the local file,
 * downloads any newer one and re-adds the panel.
 */
package com.bravalio.platform.android.fb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.facebook.widget.LikeView;
import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.exception.XinydCallMethodBeforeInitException;
import com.bravalio.platform.android.utility.XinydDebug;
import com.bravalio.platform.android.utility.XinydPictureUtils;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MafiaLikesWindow {
	public static final String TAG = "MafiaLikesWindow";

	private int likesNumber = 0;// 用户Like数量
	
	/**
	 * Six entries, each gameID + "_" + an ImgName file name. They serve as the local file name and
	 * as the last URL segment, and the list's size is the total the download counter must reach.
	 */
	private ArrayList<String> imgNameList;
	/**
	 * Static, so all instances share one count. initImage resets it to zero before each round, and
	 * changeDownloadNumber compares it with imgNameList's size.
	 */
	private static AtomicInteger imgNumber = new AtomicInteger();
	
	private Activity mActivity;
	private String like_url;
	private String pageId;
	private Dialog waitingDialog;
	/**
	 * Pixel size of the default display, read once in the constructor; the scaling helpers divide
	 * it by a 1080 x 1920 design size.
	 */
	private float screenWidth, screenHeight;

	/**
	 * Building an instance is enough to start the whole flow through initData. like_page is the
	 * page whose like count is fetched, and common_LikeUrl is the object the LikeView likes.
	 */
	public MafiaLikesWindow(Activity activity, String common_LikeUrl,String like_page) {
		Facebook.setResPackageName(Constant.resPackageName);
		mActivity = activity;
		like_url = common_LikeUrl;
		pageId = like_page;
		
		waitingDialog = XinydUtils.createLoadingDialog(activity, XinydUtils.getWords("loading"), true);
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		imgNameList = new ArrayList<String>();
		imgNameList.add(Constant.gameID + "_" + ImgName.MF_LIKES_BACKGROUND);
		imgNameList.add(Constant.gameID + "_" + ImgName.MF_LIKES_BACK);
		imgNameList.add(Constant.gameID + "_" + ImgName.MF_LIKES_TITLE);
		imgNameList.add(Constant.gameID + "_" + ImgName.MF_LIKES_TASK_AND_REWARD);
		imgNameList.add(Constant.gameID + "_" + ImgName.MF_LIKES_TASK_BACKGROUND);
		imgNameList.add(Constant.gameID + "_" + ImgName.MF_LIKES_FBLOGO);
		
		initData();
	}
	
	/**
	 * Shows the dialog, then asks for the like count. Only the success callback starts the picture
	 * work, so without a count no panel is shown. A XinydCallMethodBeforeInitException is handled
	 * like a failed request: the dialog is closed and the auth error toast appears.
	 */
	private void initData(){
		if(waitingDialog != null){
			waitingDialog.show();
		}
		
		XinydDebug.log(TAG,"like_page:" + pageId, 1);
		try {
			Xinyd.getFacebookLikeAmount(pageId, new Xinyd.GetFacebookLikeAmountCompleteListener() {

				@Override
				public void onFailed(Exception e) {
					if(waitingDialog != null && waitingDialog.isShowing()){
						waitingDialog.dismiss();
					}
					XinydDebug.log(TAG,"Like数量未获取成功，按赞活动显示失败！",1);
					XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("fb_like_auth_error"));
				}

				@Override
				public void onComplete(int amount) {
					XinydUtils.logE("fb点赞数为:" + amount);
					likesNumber = amount;
					// Started before the pictures load.
					judgeImageIsChanged();
					initImage(imgNameList);
				}
			});
		} catch (XinydCallMethodBeforeInitException e) {
			e.printStackTrace();
			if(waitingDialog != null && waitingDialog.isShowing()){
				waitingDialog.dismiss();
			}
			XinydDebug.log(TAG,"Like数量未获取成功，按赞活动显示失败！",1);
			XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("fb_like_auth_error"));
		}
	}
	
	/**
	 * 下载需要使用到的图片
	 */
	private void initImage(ArrayList<String> imgNameList){
		// The reset must come before the loop because cached pictures are counted synchronously
		// inside it. A count left over from an earlier round could pass the list size and never
		// equal it again.
		imgNumber.set(0);
		XinydDebug.log(TAG,"准备开始下载图片", 1);
		for (int i = 0; i < imgNameList.size(); i++) {
			downloadImage(imgNameList.get(i));
		}
	}

	/**
	 * 下载需要使用到的图片
	 */
	private void downloadImage(String imgName){
		//查看本地下载
		String imageSDCardPath = Constant.activity.getExternalFilesDir(
				Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+ "/image/" + imgName.toLowerCase(Locale.getDefault());
		File file = new File(imageSDCardPath);
		// A cached file counts at once on this thread, while a missing one is counted by its
		// worker thread after saving. Example: with four files cached the count is 4 when the loop
		// ends, and the last two downloads bring it to 6.
		if(file.exists()){
			changeDownloadNumber();
			XinydDebug.log(TAG,"从本地下载获取到了图片", 1);
		}else{
			downImageFromWeb(imgName, false);
		}
	}
	
	/**
	 * 从网络加载图片
	 */
	private void downImageFromWeb(final String imgName,final boolean isCheck) {
		XinydDebug.log(TAG,"从网络加载图片", 1);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// imgName already carries the gameID prefix, so the id appears twice in the URL,
				// e.g. .../mobile_img/7/7_mf_likes_back.png for a gameID of 7.
				String url = Constant.platformURL + "assets/img/mobile_img/" + Constant.gameID + "/" + imgName;
				XinydUtils.logE("下载图片路径为："+url);
				try {
					URL picUrl = new URL(url);
					HttpURLConnection httpConn = (HttpURLConnection) picUrl.openConnection();
					InputStream is = httpConn.getInputStream();
					saveImage(is, imgName);
					// isCheck is true for refreshes from judgeImageIsChanged, where a successful
					// first attempt must not bump the counter, since the first round already
					// reached its total.
					if(!isCheck){
						changeDownloadNumber();
					}
				} catch (Exception e) {
					e.printStackTrace();
					XinydDebug.log(TAG,"从网络加载图片"+imgName+"失败", 1);
					// Up to three more attempts follow the first failure, four in all. An
					// exception from saveImage, such as an undecodable body, also lands here.
					for (int i = 0; i < 3; i++) {// 重试3次
						try {
							URL picUrl = new URL(url);
							HttpURLConnection httpConn = (HttpURLConnection) picUrl
									.openConnection();
							InputStream is = httpConn.getInputStream();
							saveImage(is, imgName);
							changeDownloadNumber();
							return;
						} catch (Exception ex) {
							ex.printStackTrace();
							XinydDebug.log(TAG,"从网络加载图片"+imgName+"失败,第" + i + "次重试....", 1);
							continue;
						}
					}
					// Reached only when every retry failed, so the toast shows and the dialog
					// closes here.
					XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("networkError"));
					if(waitingDialog != null && waitingDialog.isShowing()){
						waitingDialog.dismiss();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Writes the stream to Downloads/image/<name> under the app's external files dir. Without
	 * mounted external storage it returns without writing, and the caller still counts the picture
	 * as ready. It throws IllegalStateException when the body does not decode, which the caller's
	 * catch treats as a failed download.
	 */
	private void saveImage(InputStream is, String name) {
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (!sdCardExist) {
			return;
		}

		File imageDir = new File(Constant.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/image");
		if (!imageDir.exists()) {
			// mkdir creates only this last level; getExternalFilesDir has already created the
			// Downloads folder above it.
			imageDir.mkdir();
		}

		File file = new File(Constant.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/image/" + name);

		// A failed createNewFile is only logged; FileOutputStream below creates the file itself if
		// it is missing.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				XinydUtils.logE("create image file failed:" + name);
			}
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// .9.png 图片按原始字节写入，不重新编码
		if (name.endsWith(".9.png")) {
			try {
				String string = "";
				int dex = 0;
				// Copies one byte per read, so the stored file matches the server body exactly.
				while ((dex = is.read()) != -1) {
					fos.write(dex);
					string += (char) dex;
				}

				// Returning inside try still runs the finally block, which closes both streams
				// before the method exits.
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

		// All other names are decoded and re-encoded, so the stored file is a fresh encoding, not
		// the server's bytes.
		Bitmap bm = BitmapFactory.decodeStream(is);
		if (bm == null) {
			// An undecodable or broken-off body is not kept, so a retry or the next opening
			// fetches it again.
			file.delete();
			throw new IllegalStateException("undecodable image:" + name);
		}

		// Every name in imgNameList ends in .png, so the PNG branch is the one taken; PNG is
		// lossless and ignores the quality value, while a .jpg name would be stored at quality 50.
		if (name.endsWith(".jpg")) {
			bm.compress(Bitmap.CompressFormat.JPEG, 50, fos);
		} else {
			bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}

		try {
			fos.flush();
			fos.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 对下载图片数量计数
	 * 全部下载完毕后显示window
	 */
	private void changeDownloadNumber(){
		// incrementAndGet is atomic, so the increments from this thread and from the worker
		// threads never lose a step, and the one that lands on six opens the panel. It does so
		// only if the dialog is still showing at that moment.
		if(imgNumber.incrementAndGet() == imgNameList.size()){
			if(waitingDialog != null && waitingDialog.isShowing()){
				waitingDialog.dismiss();
				// showWindow builds the view on the UI thread, so the calling thread needs no looper.
				showWindow();
			}
		}
	}
	
	/**
	 * Set on the UI thread by showWindow; the watcher thread polls it and uses it for its focus
	 * checks.
	 */
	private View window;
	/**
	 * 判断图片文件是否有改变
	 */
	private void judgeImageIsChanged(){
		// Runs on its own thread and first polls every 500 ms until showWindow has assigned
		// window, so the check never delays the first display.
		new Thread(){
			public void run() {
				while(true){
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(window != null){
						break;
					}
				}
				boolean imageChanged = false;
				XinydUtils.logE("开始检查官网图片是否改变");
				for (int i = 0; i < imgNameList.size(); i++) {
					String imgName = imgNameList.get(i);
					String imageSDCardPath = Constant.activity.getExternalFilesDir(
							Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+ "/image/" + imgName.toLowerCase(Locale.getDefault());
					File file = new File(imageSDCardPath);

					// Stays 0 if every attempt fails, and getLastModified also returns 0 when the
					// server sends no Last-Modified header. Either way the comparison below cannot
					// trigger a download for that picture.
					long webFileTime = 0;
					String url = Constant.platformURL + "assets/img/mobile_img/" + Constant.gameID + "/" + imgName;
					try {
						URL picUrl = new URL(url);
						URLConnection urlConnection = picUrl.openConnection();
						// Disabling caches asks for the server's current header instead of a
						// cached response.
						urlConnection.setUseCaches(false);
						webFileTime = urlConnection.getLastModified();
					} catch (IOException e) {
						e.printStackTrace();
						XinydDebug.log(TAG,"从网络获取图片"+imgName+"最新更新时间失败", 1);
						for (int j = 0; j < 3; j++) {// 重试3次
							try {
								URL picUrl = new URL(url);
								URLConnection urlConnection = picUrl
										.openConnection();
								urlConnection.setUseCaches(false);
								webFileTime = urlConnection.getLastModified();
								break;
							} catch (Exception ex) {
								ex.printStackTrace();
								XinydDebug.log(TAG,"从网络获取图片"+imgName+"最新更新时间失败,第" + j + "次重试....", 1);
								continue;
							}
						}
					}
					// File.lastModified returns 0 for a missing file, so a picture absent locally
					// is fetched whenever the server reports any time. Example: local 1000 and
					// server 2000 gives 1000 < 2000, so it is downloaded again.
					long localFileTime = file.lastModified();
					XinydUtils.logE(imgName + " 官网更新时间：" + webFileTime + " , 本地更新时间：" + localFileTime);
					if(localFileTime < webFileTime){
						// The dialog is shown only while the panel has focus, and show must run on
						// the UI thread, hence runOnUiThread.
						if(waitingDialog != null && !waitingDialog.isShowing() && window.hasWindowFocus()){
							XinydUtils.logE("有图片改变，显示菊花");
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									waitingDialog.show();
								}
							});
						}
						imageChanged = true;
						// With isCheck true a successful first attempt leaves the counter alone.
						// The download runs on yet another thread and is not awaited here.
						downImageFromWeb(imgName, true);
					}
				}
				if(waitingDialog != null && waitingDialog.isShowing()){
					waitingDialog.dismiss();
				}
				// The panel is rebuilt only if it still has focus. removeView and showWindow both
				// post to the UI thread from this thread, so the removal runs before the re-add.
				// createWindow returns the cached mWindow, so the same view tree is added back.
				if(imageChanged){
					if(window.hasWindowFocus()){
						XinydUtils.logE("官网图片改变，重新加载window");
						removeView(window);
						showWindow();
					}
				}
			};
		}.start();
	}
	
	/**
	 * 获取下载图片
	 * 
	 * @param imgName  图片名称
	 * @param listener  图片获取监听器
	 */
	private void getDownloadImage(final String imgName, final onLoadListener listener){
		
		if(TextUtils.isEmpty(imgName) || listener == null){
			return;
		}
		
		Drawable drawable = null;
		try {
			drawable = XinydPictureUtils.getDrawable(String.valueOf(Constant.gameID)+"_"+imgName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (drawable != null) {
			XinydUtils.logE("getDrawable success");
			listener.onLoad(drawable, null);
		}else{
			XinydUtils.logE(String.valueOf(Constant.gameID)+"_"+imgName +"  get failed");
		}
	}
	
	/**
	 * 图片获取监听器
	 * 
	 */
	public interface onLoadListener{
		public void onLoad(Drawable drawable, String msg);
	}
	
	/**
	 * Scales a design length by the smaller of the width and height ratios against 1080 x 1920,
	 * keeping proportions. Example: on 1080 x 1440 the ratios are 1.0 and 0.75, so 40 becomes 30.
	 */
	private int getChangePx(int px){
		return (int) (px * (((screenWidth / 1080f) > (screenHeight / 1920f))?(screenHeight / 1920f):(screenWidth / 1080f)));
	}
	
	/**
	 * Scales by width alone; on a 720-pixel-wide screen 1020 becomes 680.
	 */
	private int getViewWidth(double designWidth){
		return (int) (screenWidth * designWidth / 1080f);
	}
	
	/**
	 * Scales by height alone; on a 1280-pixel-high screen 103 becomes 68 after truncation.
	 */
	private int getViewHeight(double designHeight){
		return (int) (screenHeight * designHeight / 1920f);
	}
	
	/**
	 * Same smaller-ratio scale as getChangePx; the result is applied as a pixel size through
	 * COMPLEX_UNIT_PX.
	 */
	private int getTextSize(int designSize){
		return (int) (designSize * (((screenWidth / 1080f) > (screenHeight / 1920f))?(screenHeight / 1920f):(screenWidth / 1080f)));
	}
	
	/**
	 * Root built once by createWindow and kept after the panel is removed, so later showWindow
	 * calls add this same view again.
	 */
	private View mWindow;

	/**
	 * Can be called from any thread, since all its work is posted to the UI thread. It adds the
	 * panel to the activity's WindowManager as a full-screen translucent panel, and any exception
	 * from building or adding is only printed.
	 */
	private void showWindow() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Assigning window here is what releases the polling loop in
					// judgeImageIsChanged.
					window = createWindow();

					WindowManager.LayoutParams windowLP = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.FILL_PARENT,
							WindowManager.LayoutParams.FILL_PARENT,
							WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
									| WindowManager.LayoutParams.FLAG_FULLSCREEN,
							PixelFormat.TRANSLUCENT);

					windowLP.gravity = Gravity.CENTER;
					
					mActivity.getWindowManager().addView(window, windowLP);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private RelativeLayout backgroud;
	private ImageView fbLogo;
	private Button detailImg;
	private LikeView likeButton;
	private TextView taskTitleContent;
	private ImageView giftImg;
	private RelativeLayout titleBackground,taskBackground,taskTitleBackground,taskContent,giftBackground;
	private ImageButton cancel;

	/**
	 * Builds the tree once: a full-screen background holding a title bar with back button and
	 * title text. Below it sits a task panel with a header text and a row of Facebook logo, task
	 * text and LikeView. getDownloadImage runs synchronously, so each background is set before the
	 * tree is returned. The hex ids let sibling rules such as BELOW and RIGHT_OF refer to each
	 * other.
	 */
	private View createWindow() {
		if (mWindow != null) {
			return mWindow;
		} else {
			//整体背景
			backgroud = new RelativeLayout(mActivity);
			RelativeLayout.LayoutParams bg = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			backgroud.setLayoutParams(bg);
			backgroud.setId(0x900);
			getDownloadImage(ImgName.MF_LIKES_BACKGROUND, new onLoadListener() {
				@SuppressLint("NewApi")
				@Override
				public void onLoad(Drawable drawable, String msg) {
					if (drawable != null) {
						backgroud.setBackground(drawable);
					}
				}
			});
			
			//title布局
			titleBackground = new RelativeLayout(mActivity);
			RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, getViewHeight(103));
			tlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			titleBackground.setLayoutParams(tlp);
			titleBackground.setId(0x901);
			getDownloadImage(ImgName.MF_LIKES_TITLE, new onLoadListener() {
				@SuppressLint("NewApi")
				@Override
				public void onLoad(Drawable drawable, String msg) {
					if (drawable != null) {
						titleBackground.setBackground(drawable);
					}
				}
			});
			
			//返回键
			cancel = new ImageButton(mActivity);
			RelativeLayout.LayoutParams cl = new RelativeLayout.LayoutParams(
					getViewHeight(166), getViewHeight(103));
			cancel.setLayoutParams(cl);
			cancel.setId(0x200);
			getDownloadImage(ImgName.MF_LIKES_BACK, new onLoadListener() {
				@SuppressLint("NewApi")
				@Override
				public void onLoad(Drawable drawable, String msg) {
					if (drawable != null) {
						cancel.setBackground(drawable);
					}
				}
			});
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					XinydUtils.logE("close mafia likes window");
					// Only detaches the view; mWindow stays cached for the next showWindow.
					removeView(mWindow);
				}
			});
			
			//标题
			TextView text = new TextView(mActivity);
			RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			textLp.setMargins(0, getViewHeight(15), 0, 0);
			textLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			text.setLayoutParams(textLp);
			text.setText(XinydUtils.getWords("fans_activity"));
			text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize(40));
			text.setTextColor(Color.WHITE);
			
			titleBackground.addView(cancel);
			titleBackground.addView(text);
			
			//活动背景
			taskBackground = new RelativeLayout(mActivity);
			RelativeLayout.LayoutParams ta = new RelativeLayout.LayoutParams(
					getViewWidth(1020), getViewHeight(267));
			ta.addRule(RelativeLayout.BELOW, 0x901);
			// For boolean verbs such as CENTER_HORIZONTAL, RelativeLayout only tests the value for
			// non-zero, so an id passed here acts as true, not as an anchor. The same holds for
			// the other boolean verbs given ids below.
			ta.addRule(RelativeLayout.CENTER_HORIZONTAL, 0x900);
			ta.setMargins(0, getViewHeight(84), 0, 0);
			taskBackground.setLayoutParams(ta);
			taskBackground.setId(0x902);
			getDownloadImage(ImgName.MF_LIKES_TASK_BACKGROUND, new onLoadListener() {
				@SuppressLint("NewApi")
				@Override
				public void onLoad(Drawable drawable, String msg) {
					if (drawable != null) {
						taskBackground.setBackground(drawable);
					}
				}
			});
			
			//活动标题布局
			taskTitleBackground = new RelativeLayout(mActivity);
			RelativeLayout.LayoutParams taskTitle = new RelativeLayout.LayoutParams(
					getViewWidth(1020), getViewHeight(60));
			taskTitle.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0x902);
			taskTitleBackground.setLayoutParams(taskTitle);
			taskTitleBackground.setId(0x903);
			
			//活动标题
			taskTitleContent = new TextView(mActivity);
			RelativeLayout.LayoutParams taskContentLp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, getViewHeight(74));
			taskContentLp.addRule(RelativeLayout.CENTER_IN_PARENT, 0x903);
			taskTitleContent.setLayoutParams(taskContentLp);
			taskTitleContent.setText(XinydUtils.getWords("fans_task"));
			taskTitleContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize(36));
			taskTitleContent.setGravity(Gravity.CENTER);
			taskTitleContent.setTextColor(Color.WHITE);
			getDownloadImage(ImgName.MF_LIKES_TASK_AND_REWARD, new onLoadListener() {
				@SuppressLint("NewApi")
				@Override
				public void onLoad(Drawable drawable, String msg) {
					if (drawable != null) {
						taskTitleContent.setBackground(drawable);
					}
				}
			});
			
			taskTitleBackground.addView(taskTitleContent);
			
			//活动内容布局
			taskContent = new RelativeLayout(mActivity);
			RelativeLayout.LayoutParams con = new RelativeLayout.LayoutParams(
					getViewWidth(1020), getViewHeight(177));
			con.addRule(RelativeLayout.BELOW, 0x903);
			taskContent.setLayoutParams(con);
			taskContent.setId(0x904);
			
			//fblogo
			fbLogo = new ImageView(mActivity);
			RelativeLayout.LayoutParams fblp = new RelativeLayout.LayoutParams(
					getViewHeight(151), getViewHeight(151));
			fblp.addRule(RelativeLayout.CENTER_VERTICAL, 0x902);
			fblp.setMargins(getViewWidth(50), getViewHeight(20), 0, 0);
			fbLogo.setLayoutParams(fblp);
			fbLogo.setId(0x905);
			getDownloadImage(ImgName.MF_LIKES_FBLOGO, new onLoadListener() {
				@SuppressLint("NewApi")
				@Override
				public void onLoad(Drawable drawable, String msg) {
					if (drawable != null) {
						fbLogo.setBackground(drawable);
					}
				}
			});
			
			//活动内容
			TextView taskText = new TextView(mActivity);
			RelativeLayout.LayoutParams tt = new RelativeLayout.LayoutParams(
					getViewWidth(620), RelativeLayout.LayoutParams.WRAP_CONTENT);
			// RIGHT_OF resolves because fbLogo is added to the same parent, taskContent, further
			// down.
			tt.addRule(RelativeLayout.RIGHT_OF, 0x905);
			tt.addRule(RelativeLayout.CENTER_VERTICAL, 0x902);
			tt.setMargins(getViewWidth(50), 0, 0, 0);
			taskText.setLayoutParams(tt);
			taskText.setId(0x906);
			taskText.setText(XinydUtils.getWords("task_content"));
			taskText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize(36));
			taskText.setTextColor(Color.rgb(72, 28, 18));
			
			//likebutton
			likeButton = new  LikeView(mActivity);
	        likeButton.setObjectId(like_url);
	        likeButton.setLikeViewStyle(LikeView.Style.BUTTON);
	        likeButton.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);

	        RelativeLayout.LayoutParams lb = (RelativeLayout.LayoutParams) likeButton.getLayoutParams();
	        // Falls back to 80 x 30 dp when the LikeView comes without layout parameters of its
	        // own.
	        if (lb == null) {
	        	lb = new RelativeLayout.LayoutParams(XinydUtils.dip2px(mActivity,80),XinydUtils.dip2px(mActivity,30));
	        }
	        lb.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0x904);
	        lb.addRule(RelativeLayout.CENTER_VERTICAL, 0x902);
	        lb.setMargins(0, 0, getViewWidth(50), 0);
	        likeButton.setLayoutParams(lb);
	        
	        taskContent.addView(fbLogo);
	        taskContent.addView(taskText);
	        taskContent.addView(likeButton);
	        
			taskBackground.addView(taskTitleBackground);
			taskBackground.addView(taskContent);
			
			backgroud.addView(titleBackground);
			backgroud.addView(taskBackground);
			
			mWindow = backgroud;
			
			return mWindow;
		}
	}
	
	/**
	 * Returns a UTF-8 parser over a class-path resource found through the current thread's context
	 * class loader. If the factory fails it returns null, and if only setInput fails it returns a
	 * parser with no input.
	 */
	public XmlPullParser getXmlPullParser(String filename) {
		XmlPullParser mParser = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			mParser = factory.newPullParser();
			mParser.setInput(Thread.currentThread().getContextClassLoader().getResourceAsStream(filename), "UTF-8");
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return mParser;
	}
	
	@SuppressLint("NewApi")
	private void removeView(final View view) {
		if (view == null || mActivity == null){
			return;
		}else{
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						mActivity.getWindowManager().removeView(view);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Static, so the host activity can forward results without an instance. The LikeView result
	 * handler then runs on Constant.activity's UI thread, not on the caller's thread.
	 */
	public static void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		XinydUtils.logE("mafia onActivityResult" + " requestCode: "+ requestCode + " resultCode: " + resultCode + " data: " + data);
        Constant.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        LikeView.handleOnActivityResult(Constant.activity, requestCode, resultCode, data);
			}
		});
    }
	
	/**
	 * Base file names of the six pictures. The constructor's list and getDownloadImage add the
	 * same gameID + "_" prefix to them.
	 */
	private class ImgName{
		public static final String MF_LIKES_BACKGROUND = "mf_likes_background.png";
		public static final String MF_LIKES_BACK = "mf_likes_back.png";
		public static final String MF_LIKES_TITLE = "mf_likes_title.png";
		public static final String MF_LIKES_TASK_AND_REWARD = "mf_likes_task_and_reward.png";
		public static final String MF_LIKES_TASK_BACKGROUND = "mf_likes_task_background.png";
		public static final String MF_LIKES_FBLOGO = "mf_likes_fblogo.png";
	}
	
	/**
	 * Value holder whose fields are set only by its constructor and read through getters.
	 */
	private class RewardInfo{
		private int imgInfo;
		private String content;
		private int number;
		
		public RewardInfo(int imageInfo,String content,int number){
			this.imgInfo = imageInfo;
			this.content = content;
			this.number = number;
		}
		
		public int getImgInfo(){
			return imgInfo;
		}
		
		public String getContent(){
			return content;
		}
		
		public int getNumber(){
			return number;
		}
	}

}
