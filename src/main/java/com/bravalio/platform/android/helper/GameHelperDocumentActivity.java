/*
 * Shows a browsable help system. An AsyncTask fetches the help list from Constant.platformURL, and
 * decodeListJson builds a tree of DocumentObject nodes rooted at mainMenu. loadDocumentObject then
 * shows one node at a time. The main menu and any Document appear as a single tagged fragment in
 * mainMenuLayout. A submenu appears among its siblings: a tab strip shows at most three of them
 * and a ViewPager holds one page per sibling. The two widgets stay in step through onPageSelected
 * and onTabChanged, which share currentPosition and channelTitle. The back button climbs to parent
 * menus, or clears the static target fields in Constant and finishes.
 */
package com.bravalio.platform.android.helper;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.utility.StrokeTextView;
import com.bravalio.platform.android.utility.XinydPictureUtils;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as both the pager's page listener and the tab host's tab listener, so a swipe updates
 * the tabs and a tab tap moves the pager.
 */
public class GameHelperDocumentActivity extends FragmentActivity implements OnPageChangeListener,OnTabChangeListener{

	/**
	 * Root of the help tree. decodeListJson sets it on the task's worker thread, and onPostExecute
	 * and onResume read it on the main thread. It stays null when the request or parsing fails.
	 */
	private Menu mainMenu = null;
	/**
	 * The node shown last. loadDocumentObject sets it at its end, and the back button and onResume
	 * read it.
	 */
	private DocumentObject  currentDocumentObject = null;
	
	/**
	 * Title bar text. It shows the loaded node's title, or the selected sibling's title while
	 * paging through a submenu.
	 */
	private TextView titleText = null;
	
	private FragmentTabHost tabHost = null;
	private ViewPager viewPager = null;
	
	/**
	 * mainMenuLayout holds the single fragment for the main menu or a document. bodyLayout stacks
	 * it above the tab strip and the pager.
	 */
	private LinearLayout mainMenuLayout = null;
	private LinearLayout bodyLayout = null;
	
	/**
	 * The three text views inside the tab indicators. Tab slot i is always
	 * cachedIndicatorViews.get(i), so the methods below relabel tabs without rebuilding them.
	 */
	private ArrayList<TextView> cachedIndicatorViews = null;
	private ArrayList<TabSpec> tabHostTabSpecs = null;
	/**
	 * Backs the pager adapter. getCount and getItem read this list at call time, so assigning a
	 * new list and then calling notifyDataSetChanged or setAdapter is what changes the pages.
	 */
	private ArrayList<DocumentObjectFragment> fragments  =null;
	private MyFragmentPageAdapter adapter = null;
	/**
	 * Titles of the siblings at the current submenu level, indexed like fragments and the pager
	 * pages.
	 */
	private ArrayList<String> channelTitle = null;
	//当前页的位置
	private int currentPosition = -1; 
	/**
	 * Used as view ids. This one marks mainMenuLayout, the container that both the single-fragment
	 * transactions and the tab host's setup point at.
	 */
	private static final int FRAGMENT_PARENT_LAYOUT_ID = 0x8010;
	private static final int VIEWPAGER_ID = 0x8011;
	/**
	 * Lets the body layout be placed below the title bar through RelativeLayout.BELOW.
	 */
	private static final int TITLELAYOUT_ID = 0x8012;
	/**
	 * Tag of the single fragment shown for the main menu or a document, so the next load can find
	 * and remove it.
	 */
	private static final String FRAGMENT_TAG = "gamehelpertag";
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The layout is built in code. A title bar sits at the top and the body below it. The back
		// image and the back button are added last, so they draw over the title bar's left corner.
		RelativeLayout baseLayout = new RelativeLayout(this);
		ViewGroup.LayoutParams baseLayoutParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		baseLayout.setLayoutParams(baseLayoutParams);
		
		LinearLayout titleLayout = new LinearLayout(this);
		LayoutParams titleLayoutParams = null;
		if(Constant.gameID == 107){
			titleLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, XinydUtils.isTablet(this)?XinydUtils.dip2px(this, 85):XinydUtils.dip2px(this, 45));
		}else{
			titleLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, XinydUtils.isTablet(this)?XinydUtils.dip2px(this, 85):XinydUtils.dip2px(this, 45));
		}
		titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleLayout.setId(TITLELAYOUT_ID);
		titleLayout.setLayoutParams(titleLayoutParams);
		// Drawables are looked up by name in the package Constant.resPackageName. getIdentifier
		// returns 0 when the name is not found.
		titleLayout.setBackgroundResource(getResources().getIdentifier("document_title_background", "drawable",Constant.resPackageName));
		titleLayout.setGravity(Gravity.CENTER_VERTICAL);
		
		ImageView backImage = new ImageView(this);
		LayoutParams backImageLayoutParams;
		if(Constant.gameID == 107){
			backImageLayoutParams = new LayoutParams(XinydUtils.isTablet(this)?XinydUtils.dip2px(this, 120):XinydUtils.dip2px(this, 60), XinydUtils.isTablet(this)?XinydUtils.dip2px(this, 85):XinydUtils.dip2px(this, 40));
		}else{
			backImageLayoutParams = new LayoutParams(XinydUtils.isTablet(this)?XinydUtils.dip2px(this, 75):XinydUtils.dip2px(this, 35), XinydUtils.isTablet(this)?XinydUtils.dip2px(this, 75):XinydUtils.dip2px(this, 35));
		}
		backImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		if(Constant.gameID != 107){
			backImageLayoutParams.setMargins(XinydUtils.dip2px(this, 5), XinydUtils.dip2px(this, 5), 0, 0);
		}
		backImage.setLayoutParams(backImageLayoutParams);
		backImage.setBackgroundColor(Color.TRANSPARENT);
		backImage.setImageResource(getResources().getIdentifier("document_back","drawable", Constant.resPackageName));
		backImage.setScaleType(ScaleType.FIT_XY);
		backImage.setFocusable(false);
		
		// The button is transparent and placed where backImage is; in the non-107 layout it also
		// has the same size. The image shows through while the button takes the taps.
		Button backButton = new Button(this);
		LayoutParams backButtonLayoutParams;
		if(Constant.gameID == 107){
			backButtonLayoutParams = new LayoutParams(XinydUtils.isTablet(this)?XinydUtils.dip2px(this, 80):XinydUtils.dip2px(this, 55), XinydUtils.isTablet(this)?XinydUtils.dip2px(this, 85):XinydUtils.dip2px(this, 40));
		}else{
			backButtonLayoutParams = new LayoutParams(XinydUtils.isTablet(this)?XinydUtils.dip2px(this, 75):XinydUtils.dip2px(this, 35), XinydUtils.isTablet(this)?XinydUtils.dip2px(this, 75):XinydUtils.dip2px(this, 35));
		}
		backButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		if(Constant.gameID != 107){
			backButtonLayoutParams.setMargins(XinydUtils.dip2px(this, 5), XinydUtils.dip2px(this, 5), 0, 0);
		}
		backButton.setLayoutParams(backButtonLayoutParams);
		backButton.setBackgroundColor(Color.TRANSPARENT);
		backButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				//如果当前不是主菜单，就回到父菜单，否则退出游戏帮助列表
				if(currentDocumentObject != mainMenu && currentDocumentObject.getParentMenu() != null
						&& currentDocumentObject != Constant.targetDocumentObject){
					// Moves one level up. The check against Constant.targetDocumentObject means
					// that when the activity opened straight at a target node, back from that node
					// closes the activity instead of revealing its parents.
					loadDocumentObject(currentDocumentObject.getParentMenu());
				}else{
					// Closing path. It resets the static target fields so a later opening starts
					// from the main menu, and it reports RESULT_OK.
					setResult(RESULT_OK);
					Constant.helperTargetTiele = "";
					Constant.helperTargetId = -1;
					Constant.targetDocumentObject = null;
					finish();
				}				
			}
			
		});
		if(Constant.gameID == 107){
			titleText = new StrokeTextView(this,Color.BLACK,Color.rgb(254, 249, 219));
		}else{
			titleText = new TextView(this);
			titleText.setTextColor(Color.WHITE);
		}
		titleText.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The size is already in pixels, computed by sp2px, so COMPLEX_UNIT_PX keeps it from being
		// scaled a second time.
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,XinydUtils.isTablet(this)?XinydUtils.sp2px(this, 26):XinydUtils.sp2px(this, 16));
		if(Constant.gameID != 107){
			titleText.setBackgroundResource(getResources().getIdentifier("document_title_text_background", "drawable", Constant.resPackageName));
		}
		titleText.setGravity(Gravity.CENTER);
		
		titleLayout.addView(titleText);
		
		// Of bodyLayout's three children, loadDocumentObject shows either mainMenuLayout alone or
		// the tab strip and the pager together.
		bodyLayout = new LinearLayout(this);
		LayoutParams bodyLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		bodyLayoutParams.addRule(RelativeLayout.BELOW, TITLELAYOUT_ID);
		bodyLayout.setLayoutParams(bodyLayoutParams);
		bodyLayout.setBackgroundResource(getResources().getIdentifier("document_background", "drawable",  Constant.resPackageName));
		if(Constant.gameID != 107){
			bodyLayout.setPadding(XinydUtils.isTablet(this)?XinydUtils.dip2px(this, 25):XinydUtils.dip2px(this, 15), 0,
					XinydUtils.isTablet(this)?XinydUtils.dip2px(this, 25):XinydUtils.dip2px(this, 15), 
					XinydUtils.isTablet(this)?XinydUtils.dip2px(this, 25):XinydUtils.dip2px(this, 15));
		}
		bodyLayout.setOrientation(LinearLayout.VERTICAL);
		bodyLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		mainMenuLayout = new LinearLayout(this);
		LinearLayout.LayoutParams mainMenuLayoutLp= new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		if(Constant.gameID == 107){
			mainMenuLayoutLp.setMargins(XinydUtils.isTablet(this)?XinydUtils.dip2px(this, 25):XinydUtils.dip2px(this, 15), 0,
					XinydUtils.isTablet(this)?XinydUtils.dip2px(this, 25):XinydUtils.dip2px(this, 15), 
					XinydUtils.isTablet(this)?XinydUtils.dip2px(this, 25):XinydUtils.dip2px(this, 15));
		}
		mainMenuLayout.setLayoutParams(mainMenuLayoutLp);
		mainMenuLayout.setId(FRAGMENT_PARENT_LAYOUT_ID);
	
		viewPager = new ViewPager(this);
		LinearLayout.LayoutParams viewPagerLp= new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		if(Constant.gameID == 107){
			viewPagerLp.setMargins(XinydUtils.isTablet(this)?XinydUtils.dip2px(this, 25):XinydUtils.dip2px(this, 15), 0,
					XinydUtils.isTablet(this)?XinydUtils.dip2px(this, 25):XinydUtils.dip2px(this, 15), 
					XinydUtils.isTablet(this)?XinydUtils.dip2px(this, 25):XinydUtils.dip2px(this, 15));
		}
		viewPager.setLayoutParams(viewPagerLp);
		// fragments must be non-null before setAdapter on the following lines, because the pager
		// calls getCount, which reads fragments.
		adapter = new MyFragmentPageAdapter(getSupportFragmentManager());
		fragments = new ArrayList<DocumentObjectFragment>();
		adapter.notifyDataSetChanged();
		viewPager.setAdapter(adapter);
		viewPager.setId(VIEWPAGER_ID);
		// Turns off the overscroll glow at the first and last pages.
		viewPager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
		tabHost = new FragmentTabHost(this);
		LinearLayout.LayoutParams tabHostLp ;
		if(Constant.gameID == 107){
			tabHostLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, XinydUtils.isTablet(this)?XinydUtils.dip2px(this, 60):XinydUtils.dip2px(this, 45));
		}else{
			tabHostLp = new LinearLayout.LayoutParams(XinydUtils.isTablet(this)?XinydUtils.dip2px(this, 550):XinydUtils.dip2px(this, 330), XinydUtils.isTablet(this)?XinydUtils.dip2px(this, 60):XinydUtils.dip2px(this, 45));
		}
		tabHost.setLayoutParams(tabHostLp);	
		
		// Ties the tab host to the support fragment manager, with mainMenuLayout as its content
		// container. Each tab below is registered with DocumentObjectFragment and null arguments.
		tabHost.setup(this,getSupportFragmentManager(),FRAGMENT_PARENT_LAYOUT_ID);
		if(Constant.gameID == 107){
			tabHost.setBackgroundColor(Color.BLACK);
		}else{
			tabHost.setBackgroundColor(Color.TRANSPARENT);
		}
		// Hidden until a submenu is loaded.
		tabHost.setVisibility(View.GONE);
		
		cachedIndicatorViews = new ArrayList<TextView>();
		ViewGroup.LayoutParams textViewLp;
		if(Constant.gameID == 107){
			// Each tab gets a third of the display width, so three tabs fill the row.
			textViewLp = new ViewGroup.LayoutParams(getWindowManager().getDefaultDisplay().getWidth()/3,XinydUtils.isTablet(this)?XinydUtils.dip2px(this, 60):XinydUtils.dip2px(this, 45));
		}else{
			textViewLp = new ViewGroup.LayoutParams(XinydUtils.isTablet(this)?XinydUtils.dip2px(this, 183):XinydUtils.dip2px(this, 110),XinydUtils.isTablet(this)?XinydUtils.dip2px(this, 60):XinydUtils.dip2px(this, 45));
		}
		// Three indicators are built because the strip shows a window of at most three siblings.
		// setTabHostTabs hides any that a level does not use.
		TextView tv1,tv2,tv3;
		if(Constant.gameID == 107){
			tv1 = new StrokeTextView(this,Color.BLACK,Color.rgb(254, 249, 219));
			tv1.setLayoutParams(textViewLp);
			tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX,XinydUtils.isTablet(this)?XinydUtils.sp2px(this, 18):XinydUtils.sp2px(this, 12));
			tv1.setBackground(XinydPictureUtils.getDrawableFromResource(this,"document_tab_content_normal_background"));
		}else{
			tv1 = new TextView(this);
			tv1.setLayoutParams(textViewLp);
			tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX,XinydUtils.isTablet(this)?XinydUtils.sp2px(this, 22):XinydUtils.sp2px(this, 16));
			tv1.setBackgroundColor(Color.TRANSPARENT);
		}
		tv1.setGravity(Gravity.CENTER);
		if(Constant.gameID == 107){
			tv2 = new StrokeTextView(this,Color.BLACK,Color.rgb(254, 249, 219));
			tv2.setLayoutParams(textViewLp);
			tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX,XinydUtils.isTablet(this)?XinydUtils.sp2px(this, 18):XinydUtils.sp2px(this, 12));
			tv2.setBackground(XinydPictureUtils.getDrawableFromResource(this,"document_tab_content_normal_background"));
		}else{
			tv2 = new TextView(this);
			tv2.setLayoutParams(textViewLp);
			tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX,XinydUtils.isTablet(this)?XinydUtils.sp2px(this, 22):XinydUtils.sp2px(this, 16));
			tv2.setBackgroundColor(Color.TRANSPARENT);
		}
		tv2.setGravity(Gravity.CENTER);
		if(Constant.gameID == 107){
			tv3 = new StrokeTextView(this,Color.BLACK,Color.rgb(254, 249, 219));
			tv3.setLayoutParams(textViewLp);
			tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX,XinydUtils.isTablet(this)?XinydUtils.sp2px(this, 18):XinydUtils.sp2px(this, 12));
			tv3.setBackground(XinydPictureUtils.getDrawableFromResource(this,"document_tab_content_normal_background"));
		}else{
			tv3 = new TextView(this);
			tv3.setLayoutParams(textViewLp);
			tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX,XinydUtils.isTablet(this)?XinydUtils.sp2px(this, 22):XinydUtils.sp2px(this, 16));
			tv3.setBackgroundColor(Color.TRANSPARENT);
		}
		tv3.setGravity(Gravity.CENTER);
		
		cachedIndicatorViews.add(tv1);
		cachedIndicatorViews.add(tv2);
		cachedIndicatorViews.add(tv3);
		
		RelativeLayout tabHostIndicator1 = new RelativeLayout(this);
		tabHostIndicator1.setLayoutParams(textViewLp);
		tabHostIndicator1.setBackgroundColor(Color.TRANSPARENT);		
		tabHostIndicator1.addView(tv1);
		
		RelativeLayout tabHostIndicator2 = new RelativeLayout(this);
		tabHostIndicator2.setLayoutParams(textViewLp);
		tabHostIndicator2.setBackgroundColor(Color.TRANSPARENT);		
		tabHostIndicator2.addView(tv2);
		
		RelativeLayout tabHostIndicator3 = new RelativeLayout(this);
		tabHostIndicator3.setLayoutParams(new ViewGroup.LayoutParams(textViewLp));
		tabHostIndicator3.setBackgroundColor(Color.TRANSPARENT);		
		tabHostIndicator3.addView(tv3);
		
		tabHostTabSpecs = new ArrayList<TabSpec>();
		// The tags only identify the tabs. onTabChanged works from the tab index, not from the
		// tag.
		tabHostTabSpecs.add(tabHost.newTabSpec("tag1").setIndicator(tabHostIndicator1));
		tabHostTabSpecs.add(tabHost.newTabSpec("tag2").setIndicator(tabHostIndicator2));			
		tabHostTabSpecs.add(tabHost.newTabSpec("tag3").setIndicator(tabHostIndicator3));
		
		tabHost.addTab(tabHostTabSpecs.get(0),DocumentObjectFragment.class, null);
		tabHost.addTab(tabHostTabSpecs.get(1),DocumentObjectFragment.class, null);
		tabHost.addTab(tabHostTabSpecs.get(2),DocumentObjectFragment.class, null);
		
		tabHost.setOnTabChangedListener(this);
		viewPager.addOnPageChangeListener(this);

		bodyLayout.addView(mainMenuLayout);
		bodyLayout.addView(tabHost);
		bodyLayout.addView(viewPager);
		
		baseLayout.addView(titleLayout);
		baseLayout.addView(bodyLayout);
		baseLayout.addView(backImage);
		baseLayout.addView(backButton);
		
		setContentView(baseLayout);
		
		// Fetches the help list off the main thread. On HONEYCOMB and above it runs on a new
		// cached thread pool instead of the default executor.
		GetDocumentInfoTask task = new GetDocumentInfoTask();
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			task.executeOnExecutor(Executors.newCachedThreadPool());
		}else{
			task.execute();
		}
		super.onCreate(savedInstanceState);
	}

	/**
	 * Produces true only when the response's error_code is 0 and the list parses. A missing
	 * error_code counts as -1. Any exception is printed and yields false.
	 */
	private class GetDocumentInfoTask extends AsyncTask<Void,Void,Boolean> {

		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean result = false;
			HashMap<String, String> params = new HashMap<String, String>();
			try {
				// The request carries an empty parameter map. Its third argument comes from
				// XinydMid.mid applied to the action name.
				String jsonString =  XinydUtils.makeRequest(Constant.platformURL, params, XinydMid.mid("get_list_of_help_system"));
				JSONObject json = new JSONObject(jsonString);
				int errorcode = json.optInt("error_code", -1);
				if(errorcode == 0){
					decodeListJson(json);
					result = true;
				}else{
					result = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Opens at Constant.targetDocumentObject when one was set, otherwise at the main menu.
			// A failed fetch closes the activity with RESULT_CANCELED.
			if(result && mainMenu != null){
				loadDocumentObject(Constant.targetDocumentObject == null? mainMenu : Constant.targetDocumentObject);
			}else{
				setResult(RESULT_CANCELED);
				finish();
			}
			super.onPostExecute(result);
		}
		
	}
	
	//解析游戏帮助列表
	private void decodeListJson(JSONObject json) throws NullPointerException, JSONException{

		if(json != null){
			// help_system_list holds JSON as a string, which is parsed a second time here. Text
			// that is not a JSON object makes the constructor throw JSONException; doInBackground
			// catches it, so the task reports failure.
			String helpSystemListString =  json.optString("help_system_list","");
			JSONObject helpSystemList = new JSONObject(helpSystemListString);
			// The whole tree is built from helpSystemList in this one call. null and 0 are passed
			// as they stand to the Menu constructor.
			mainMenu = new Menu(helpSystemList,null,0);
			
		}
	}
	/**
	 * Nothing is written to outState and the parent method is not called. After recreation,
	 * onCreate therefore rebuilds the views and fetches the list again.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		//不调用父类方法，不保存fragment状态
	}
	//加载给定节点内容
		public void loadDocumentObject(DocumentObject object){
			// Menus show their own title and documents show their type. Any other subtype keeps an
			// empty title.
			XinydUtils.logE("load object:"+object.getTitle());
			
			String title ="";
			if(object instanceof Menu){
				title = object.getTitle();
			}else if(object instanceof Document){
				Document doc  = (Document) object;
				title = doc.getType();
			}
			//去掉标题中的前缀
			if(title.contains("[?]") || title.contains("[!]")){
				// Cuts the first three characters, so "[?]Tips" becomes "Tips".
				title = title.substring(3);
			}
			titleText.setText(title);
			//加载主菜单
			if(object == mainMenu){
				// Main menu: only the fragment container is visible.
				tabHost.setVisibility(View.GONE);
				viewPager.setVisibility(View.GONE);
				mainMenuLayout.setVisibility(View.VISIBLE);
				XinydUtils.logE("main menu transaction1");
				try{
					// Any earlier tagged fragment is removed before replace.
					// commitAllowingStateLoss lets the commit go through even after state would
					// normally have been saved, which fits onSaveInstanceState keeping none.
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					Fragment fragmentToRemove = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
					if(fragmentToRemove !=null){
						ft.remove(fragmentToRemove);
					}
					ft.replace(FRAGMENT_PARENT_LAYOUT_ID,new DocumentObjectFragment(mainMenu),FRAGMENT_TAG).commitAllowingStateLoss();
				}catch(Exception e){
					e.printStackTrace();
				}
			}else if(object instanceof Menu ){//加载二级菜单
				// Submenu: the node is shown among its siblings, with a tab strip of up to three
				// and a pager holding all of them. The single-fragment container is hidden.
				tabHost.setVisibility(View.VISIBLE);
				viewPager.setVisibility(View.VISIBLE);
				mainMenuLayout.setVisibility(View.GONE);
				initChannelTitle(object);
				try{
					// Needs a parent menu. A null parent throws here; the exception is printed and
					// the tabs and pages are left as they were.
					ArrayList<DocumentObject> siblings = object.getParentMenu().getSubObjects();
					int size = siblings.size();
					XinydUtils.logE("sibling size:"+size);
					int objectSiblingsNo =object.getSiblingsNo();
					XinydUtils.logE("objectSiblingsNo: "+objectSiblingsNo);
					// Set before the tabs change, so onTabChanged, which setCurrentTab inside
					// setTabHostTabs can trigger, already reads the new index.
					currentPosition  = objectSiblingsNo;
					// Picks a window of up to three siblings and this node's slot in it. With 5
					// siblings, index 0 shows 0,1,2 in slot 0, index 4 shows 2,3,4 in slot 2, and
					// index 2 shows 1,2,3 in slot 1. With 2 siblings at index 1 it shows 0,1 in
					// slot 1; a lone sibling takes the first branch.
					if(objectSiblingsNo == 0){
						if (size>2){
							setTabHostTabs(new DocumentObject[]{siblings.get(0),siblings.get(1),siblings.get(2)},0);
						}else if(size>1){
							setTabHostTabs(new DocumentObject[]{siblings.get(0),siblings.get(1)},0);
						}else{
							setTabHostTabs(new DocumentObject[]{siblings.get(0)},0);
						}
					}else if(objectSiblingsNo == size-1){
						if(size >2){
							setTabHostTabs(new DocumentObject[]{siblings.get(objectSiblingsNo-2),siblings.get(objectSiblingsNo-1),siblings.get(objectSiblingsNo)},2);
						}else{
							setTabHostTabs(new DocumentObject[]{siblings.get(objectSiblingsNo-1),siblings.get(objectSiblingsNo)},1);
						}

					}else{
						setTabHostTabs(new DocumentObject[]{siblings.get(objectSiblingsNo-1),siblings.get(objectSiblingsNo),siblings.get(objectSiblingsNo+1)},1);
					}
					//为该对象所有的相邻节点构造fragment，加到viewpager中去
					initViewPager(object, objectSiblingsNo);
				}catch(Exception e){
					e.printStackTrace();
				}
				tabHost.refreshDrawableState();
			}else if(object instanceof Document){//加载文档

				// Document: shown alone in the fragment container, just as the main menu is.
				tabHost.setVisibility(View.GONE);
				viewPager.setVisibility(View.GONE);
				mainMenuLayout.setVisibility(View.VISIBLE);
				try{
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					Fragment fragmentToRemove = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
					if(fragmentToRemove !=null){
						ft.remove(fragmentToRemove);
					}
					ft.replace(FRAGMENT_PARENT_LAYOUT_ID,new DocumentObjectFragment(object),FRAGMENT_TAG).commitAllowingStateLoss();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			// Recorded last, so the back button and onResume see the node just loaded.
			currentDocumentObject = object;
		}
		
		private  void initChannelTitle(DocumentObject object){
			// Refilled on every call with the titles of the siblings of the menu being loaded.
			channelTitle= new ArrayList<String>();
			// Uses the same sibling list as initViewPager, so titles and pages share indexes.
			ArrayList<DocumentObject> siblings = object.getParentMenu().getSubObjects();
			for(int i=0;i<siblings.size();i++){
				channelTitle.add(siblings.get(i).getTitle());
			}
		}
		
		private void initViewPager(DocumentObject object,int position){
			ArrayList<DocumentObject> siblings = object.getParentMenu().getSubObjects();
			// A new list on each call, filled with new fragment objects. Their new hash codes,
			// returned by getItemId, tell the pager these are new pages.
			fragments = new ArrayList<DocumentObjectFragment>();
			for(int i=0;i<siblings.size();i++){
				DocumentObjectFragment fragment = new DocumentObjectFragment(siblings.get(i));
				fragments.add(fragment);
				adapter.notifyDataSetChanged();
			}
			// Setting the adapter again once the list is complete makes the pager rebuild its
			// pages. It then moves to the loaded node's page.
			viewPager.setAdapter(adapter);
			viewPager.setCurrentItem(position);
		}
		
		/**
		 * Tab background in the non-107 layout. The selected tab gets the thicker stroke.
		 */
		public class LineDrawable extends Drawable {
			private Paint mPaint = new Paint();
			public LineDrawable(int lineWidth) {
				mPaint.setStyle(Style.STROKE);
				mPaint.setAntiAlias(true);
				if(Constant.gameID == 107){
					mPaint.setColor(Color.WHITE);
				}else{
					mPaint.setColor(Color.rgb(19, 138, 22));
				}
				mPaint.setStrokeWidth(lineWidth);
			}

			@Override
			public void draw(Canvas canvas) {
				// Draws a horizontal line at the indicator's height (45 dp, or 60 dp on tablets)
				// across the indicator's width (110 dp, or 183 dp on tablets), which is its bottom
				// edge. It ignores the drawable's own bounds.
				canvas.drawLine(0, XinydUtils.isTablet(GameHelperDocumentActivity.this)?XinydUtils.dip2px(GameHelperDocumentActivity.this, 60):XinydUtils.dip2px(GameHelperDocumentActivity.this, 45), 
						XinydUtils.isTablet(GameHelperDocumentActivity.this)?XinydUtils.dip2px(GameHelperDocumentActivity.this, 183):XinydUtils.dip2px(GameHelperDocumentActivity.this, 110), 
						XinydUtils.isTablet(GameHelperDocumentActivity.this)?XinydUtils.dip2px(GameHelperDocumentActivity.this, 60):XinydUtils.dip2px(GameHelperDocumentActivity.this, 45),
						mPaint);
			}

			/**
			 * Alpha and color filter are ignored, and getOpacity reports UNKNOWN.
			 */
			@Override
			public void setAlpha(int alpha) {

			}

			@Override
			public void setColorFilter(ColorFilter cf) {

			}

			@Override
			public int getOpacity() {
				return PixelFormat.UNKNOWN;
			}

		}
		
		/**
		 * Applies the same window rule as the submenu branch of loadDocumentObject, but to titles
		 * only. It does not change which tabs are visible; that count comes from setTabHostTabs at
		 * this level. For example, 3 siblings at index 1 gives titles 0,1,2 with slot 1 selected.
		 */
		private void refreshTabHost(int position){
			int size = channelTitle.size();
			//根据位置设置三个tabhost的标题内容
			
			
			if(position ==0){
				if (size>2){
					refreshTabHostTextView(new String[]{channelTitle.get(0),channelTitle.get(1),channelTitle.get(2)},0);
				}else if(size>1){
					refreshTabHostTextView(new String[]{channelTitle.get(0),channelTitle.get(1)},0);
				}else{
					refreshTabHostTextView(new String[]{channelTitle.get(0)},0);
				}
				
			}else if(position == size-1){
				if (size>2){
					refreshTabHostTextView(new String[]{channelTitle.get(position-2),channelTitle.get(position-1),channelTitle.get(position)},2);
				}else{
					refreshTabHostTextView(new String[]{channelTitle.get(position-1),channelTitle.get(position)},1);
				}

			}else{
				refreshTabHostTextView(new String[]{channelTitle.get(position-1),channelTitle.get(position),channelTitle.get(position+1)},1);
			}
		}
		
		/**
		 * titles holds at most three entries, one per cached indicator. The entry at position gets
		 * the selected style and the rest the normal style.
		 */
		private void refreshTabHostTextView(String[] titles, int position){
			for(int i=0;i<titles.length;i++){
				TextView tv = cachedIndicatorViews.get(i);
				if(Constant.gameID == 107){
					tv.setTextColor(i==position? Color.WHITE:Color.GRAY);
					tv.setBackgroundDrawable(i==position? XinydPictureUtils.getDrawableFromResource(this, "document_tab_content_selected_background"):XinydPictureUtils.getDrawableFromResource(this, "document_tab_content_normal_background"));
				}else{
					tv.setTextColor(i==position? Color.BLACK:Color.GRAY);
					tv.setBackgroundDrawable(i==position? new LineDrawable(XinydUtils.dip2px(this, 8)):new LineDrawable(XinydUtils.dip2px(this,3)));					
				}
				String title = titles[i];
				if(title.contains("[?]") || title.contains("[!]")){
					title = title.substring(3);
				}
				tv.setText(title);
			}
			// When the slot differs from the current tab, the tab host reports it to onTabChanged.
			// Because the slot matches the window built for currentPosition, that call leaves
			// currentPosition unchanged.
			tabHost.setCurrentTab(position);
		}
		
		/**
		 * Unlike refreshTabHost, this also hides indicators beyond objects.length, so a level with
		 * one or two siblings shows one or two tabs.
		 */
		private void setTabHostTabs(DocumentObject[] objects,int selectedPosition){
			XinydUtils.logE("setTabHostTabs,selected position:"+selectedPosition);
			for(DocumentObject o:objects){
				XinydUtils.logE("object title:"+o.getTitle());
			}
			// Indexes cachedIndicatorViews by i, so at most three objects may be passed. With
			// fewer, the unused indicators are hidden.
			for(int i=0;i<cachedIndicatorViews.size();i++){
				tabHost.getTabWidget().getChildTabViewAt(i).setVisibility(i<objects.length? View.VISIBLE:View.GONE);
			}
			for(int i=0;i<objects.length;i++){
				TextView tv = cachedIndicatorViews.get(i);
				if(Constant.gameID == 107){
					tv.setTextColor(i==selectedPosition? Color.WHITE:Color.GRAY);
					tv.setBackgroundDrawable(i==selectedPosition? XinydPictureUtils.getDrawableFromResource(this, "document_tab_content_selected_background"):XinydPictureUtils.getDrawableFromResource(this, "document_tab_content_normal_background"));
				}else{
					tv.setTextColor(i==selectedPosition? Color.BLACK:Color.GRAY);
					tv.setBackgroundDrawable(i==selectedPosition? new LineDrawable(XinydUtils.dip2px(this, 8)):new LineDrawable(XinydUtils.dip2px(this, 3)));
				}
				String titleString = objects[i].getTitle();
				if(titleString.contains("[?]") || titleString.contains("[!]")){
					titleString = titleString.substring(3);
				}
				tv.setText(titleString);
			}
			tabHost.setCurrentTab(selectedPosition);
			
		}
		
		public class MyFragmentPageAdapter extends FragmentPagerAdapter{

			public MyFragmentPageAdapter(
					FragmentManager fm) {
				super(fm);
			} 

			/**
			 * Returns the ready-made fragment at that index rather than creating one, so page i is
			 * always the fragment for sibling i.
			 */
			@Override
			public Fragment getItem(int location) {
				XinydUtils.logE("adapter get fragment object title:"+fragments.get(location).object.getTitle());
				return fragments.get(location);
			}

			@Override
			public int getCount() {
				return fragments.size();
			}

			@Override
			public long getItemId(int position) {
				// Ids of the fragments themselves: ids by position would have the pager bring back
				// the last menu level's fragments in place of the new list's.
				return fragments.get(position).hashCode();
			}
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {
			// Swipe path. The page index is the sibling index, so it becomes currentPosition
			// directly, and the tabs and title follow it.
			currentPosition = position;
			refreshTabHost(position);
			String title = channelTitle.get(position);
			if(title.contains("[?]") || title.contains("[!]")){
				title = title.substring(3);
			}
			titleText.setText(title);
		}

		@Override
		public void onTabChanged(String tabId) {
			//根据选中的tab调整当前位置
			int position = tabHost.getCurrentTab();
			// Maps the tapped tab slot back to a sibling index, using the window that
			// refreshTabHost built from currentPosition. At the first sibling, slot k is index k.
			// At the last, slot 0 is two back (one back when there are only two) and slot 1 is one
			// back (the last itself when there are only two). In between, slot 0 is one back and
			// slot 2 is one forward. For example, with 5 siblings at index 4, tapping slot 0 gives
			// index 2.
			if(currentPosition ==0){
				if(position ==1){
					currentPosition +=1;
				}else if(position==2){
					currentPosition +=2;
				}
			}else if(currentPosition == channelTitle.size()-1){
				if(position ==0){
					currentPosition -=channelTitle.size()>2? 2:1;
				}else if(position ==1 && channelTitle.size()>2){
					currentPosition -=1;
				}
			}else if(currentPosition >0 && currentPosition < channelTitle.size()-1){
				if(position ==0){
					currentPosition -=1;
				}else if(position ==2){
					currentPosition +=1;
				}
			}
			// After remapping, the tabs are rebuilt around the new index, which can move the
			// tapped sibling to a different slot. The pager then moves to that sibling, and if the
			// page changes, onPageSelected runs with the same index.
			refreshTabHost(currentPosition);
			String title = channelTitle.get(currentPosition);
			if(title.contains("[?]") || title.contains("[!]")){
				title = title.substring(3);
			}
			titleText.setText(title);
			viewPager.setCurrentItem(currentPosition);
		}

		@Override
		protected void onResume() {
			// While the fetch is still running, both fields are null and nothing loads;
			// onPostExecute does the first load. Each later resume reloads the node last shown and
			// rebuilds its fragments.
			if(currentDocumentObject != null){
				loadDocumentObject(currentDocumentObject);
			}else if(mainMenu != null){
				loadDocumentObject(mainMenu);
			}
			super.onResume();
		}

		@Override
		protected void onDestroy() {
			viewPager.removeOnPageChangeListener(this);
			super.onDestroy();
		}

		/**
		 * Exposes the pager adapter and the title view to code holding this activity.
		 */
		public MyFragmentPageAdapter getAdapter() {
			return adapter;
		}

		public TextView getTitleText() {
			return titleText;
		}
		
}
