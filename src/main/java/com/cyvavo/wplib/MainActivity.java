/*
 * Hosts a full-screen web app that it unpacks from bundled assets into the app's external files
 * directory and shows in a custom WebView. At creation the installed version code is compared with
 * the one kept in private preferences to decide whether the unpacked copy must be rebuilt.
 * syncronizFile then either reuses the existing zip or deletes it with its folder, copies it again
 * from assets and extracts it; both paths end in initWebView. A connectivity receiver is
 * registered in onResume and unregistered in onPause, and it passes network state to the WebView.
 * Back presses first close a shown video through the shared chrome client.
 */
package com.cyvavo.wplib;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends Activity {

	// AJOUTER UNE VARIABLE EN DURE POUR LE MODE DE TRAVAIL
	public boolean MODEDEBUG = false;

	// AJOUTER L'ADRESSE ICI POUR CHARGER LE WEBVIEW
	// AJOUTER UNE VARIABLE EN DURE POUR LE WEBDIR
	public String wwwPath = "file:///android_asset/www";
	/**
	 * These asset-based starting values are replaced in initWebView before any page is loaded, so
	 * the loaded URL always points into the extracted directory.
	 */
	public String dirFile = wwwPath+"/v2/";
	public String fileName = "indexContenaire.html";
	public String url = dirFile + fileName;

	// VARIABLE SUPLEMENTAIRES EN DURE
	public int bgColorLayout = Color.WHITE;
	/**
	 * Set only by networkStateReceiver; a broadcast that is neither connected nor flagged as
	 * no-connectivity leaves the last value in place.
	 */
	public boolean statConnectionInternet = false;
	private boolean statusVideo = false;
	public int timeThreadSleep = 1;

	// VARIABLE POUR RESOURCE
	public int versionCode = 0;
	/**
	 * -1 marks "not yet read from preferences", so retrieveVersionCode reads the stored value at
	 * most once and then serves the cached field.
	 */
	public int lastVersionCode = -1;
	/**
	 * Recomputed by updateRessources in onCreate before syncronizFile reads it.
	 */
	public boolean needUpdate = true;	
	public File dirFileIs;
	public String strDirFileIs;
	public AssetManager assetManager;

	// PREFERENCES
	private SharedPreferences.Editor preferenceEditor;
	private SharedPreferences preferenceGetter;

	//BROADCAST RECEIVER (Link between WiFi On/Off and App)
	public BroadcastReceiver networkStateReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			// The active network is queried rather than read from the intent, so the flag reflects
			// the current state whenever the broadcast arrives.
			if(intent.getExtras()!=null) {
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
				if(ni!=null && ni.isConnectedOrConnecting()) {
					statConnectionInternet = true;
					webView.setNetworkAvailable(statConnectionInternet);
				}
				else if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
					statConnectionInternet = false;
					webView.setNetworkAvailable(statConnectionInternet);
				}
			}
		}
	};

	// LES HOOKS PREFERENCES
	public int getVersionCode() {
		return versionCode;
	}	

	/**
	 * If the package lookup fails, versionCode stays 0, and 0 never exceeds the stored value, so
	 * no update is triggered.
	 */
	public void setVersionCode() {
		try {
			PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Must run before saveVersionCode or retrieveVersionCode, which dereference both fields;
	 * onCreate calls it right after setVersionCode.
	 */
	private void displayPreferencesSetterGetter()  {
		preferenceEditor = this.getPreferences(MODE_PRIVATE).edit();
		preferenceGetter =  this.getPreferences(MODE_PRIVATE);
	}

	/**
	 * commit writes synchronously, and the cached field is updated as well, so later
	 * retrieveVersionCode calls return the new value without reading preferences.
	 */
	public void saveVersionCode() {
		this.preferenceEditor.putInt("lastVersionCode", getVersionCode());
		this.preferenceEditor.commit();
		lastVersionCode = getVersionCode();
	}

	/**
	 * Example: nothing stored yet gives 0; if 12 was saved earlier, the first call reads 12 and
	 * later calls return the cached 12.
	 */
	public int retrieveVersionCode() {
		if(lastVersionCode == -1) {
			lastVersionCode = this.preferenceGetter.getInt("lastVersionCode", 0);
		}
		return lastVersionCode;	
	}

	public void videoPlayer(String path, String fileName, boolean autoplay) {
		// ADJUST FORMAT POUR UN RENDU VIDEO OPTIMAL
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		// GENERATION ICI DU VIDEOPLAYER
		final VideoView videoHolder = new VideoView(this);
		videoHolder.setMediaController(new MediaController(this));
		videoHolder.setVideoURI(Uri.parse(path + "/" + fileName));
		othersContainer.addView(videoHolder);
		othersContainer.setVisibility(View.VISIBLE);
		videoHolder.requestFocus();
		if(autoplay){videoHolder.start();};
	}

	public void setJsInteface(JavascriptInterfaceAjax j) {
		javascriptInterfaceAjax = j;
	}
	public JavascriptInterfaceAjax getJsInteface() {
		return javascriptInterfaceAjax;
	}

	public LinearLayout getOthersContainer() {
		return othersContainer;
	}

	public void setStatusVideo(boolean stat) {
		statusVideo=stat;
	}
	public boolean getStatusVideo() {
		return statusVideo;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// Handles only ACTION_DOWN of back: when a video is shown in othersContainer it closes
		// that video instead of leaving the activity; every other key goes to the default
		// handling.
		boolean handled = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if(othersContainer.getChildCount() > 0 && statusVideo) {
					mainWebChromeClient.onHideCustomView();
				} else {
					handled = super.onKeyDown(keyCode, event);
				}
				break;
			default:
				handled = super.onKeyDown(keyCode, event); 
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;    
	}
	
	/**
	 * Deletes depth-first, so a directory is already empty when its own delete runs; a path that
	 * does not exist is neither a directory nor deletable, so nothing happens.
	 */
	private void direcotyOrFileDeleter(File dirChild) {
		 if (dirChild.isDirectory()) {
		        String[] children = dirChild.list();
		        for (int i = 0; i < children.length; i++) {
		           direcotyOrFileDeleter(new File(dirChild, children[i]));
		        }
		    }
		    dirChild.delete();
	}
	
	/**
	 * Empties dirFileIs but keeps the directory itself.
	 */
	private void cleanProjectAndSetNewVersion() {

		if (dirFileIs.isDirectory()) {
	        String[] children = dirFileIs.list();
	        for (int i = 0; i < children.length; i++) {
	           direcotyOrFileDeleter(new File(dirFileIs, children[i]));
	        }
	    }		    
	}

	/**
	 * webView is created in initWebView; mainWebChromeClient is assigned by MainWebViewCustom
	 * during its own setup, not by this class.
	 */
	public  MainWebViewCustom webView;
	public  MainWebChromeClient mainWebChromeClient;

	private JavascriptInterfaceAjax javascriptInterfaceAjax;

	private LinearLayout othersContainer;
	public LinearLayout customWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// SET LAST VERSION CODE
		setVersionCode();
		// Both the installed version and the preference accessors must be ready before
		// updateRessources compares and saves versions.
		displayPreferencesSetterGetter();
		
		// SET ASSETS
		assetManager = getAssets();
		
		// SET DIRECTORY PATH
		if (MODEDEBUG) {
			dirFileIs = getExternalFilesDir(null);
		} else {
			dirFileIs = getExternalFilesDir(null);
		}
		
		// Base path for the copied zip, the extraction target and the page URL built in
		// initWebView.
		strDirFileIs = dirFileIs.getPath();

		// The layout must be set before syncronizFile, because initWebView looks up its containers
		// by id.
		setContentView(R.layout.activity_main);
		// Runs before syncronizFile so needUpdate is set; it saves the current version at once, so
		// the next launch with the same version finds no update.
		updateRessources();
		// ON COPIE LE FICHIER VERSION.TXT VERS LE DOSSIER EXTERNAL
		copyAsset("version.txt",dirFileIs);
		// ON SYNCRO LES FICHIER
		syncronizFile("www.zip", dirFileIs);
	}
	
	// METTRE A JOUR LES RESSOURCES
	private void updateRessources() {
		// MISE A JOUR DES RESSOURCES SI BESOIN
		if(getVersionCode()>retrieveVersionCode()) {
			// Example: installed 12 and stored 11 gives true; on first launch the stored default
			// is 0, so any positive version code forces extraction.
			needUpdate = true;
		} else {
			needUpdate = false;
		}
		// ON SAUVEGARDE LE CODE GENERAL (VERSION INTERNE)
		saveVersionCode();
	}

	@SuppressLint("NewApi")
	public void setLayoutParamsN_Api() {
		// Makes the WebView fill its parent in both directions.
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(params);
	}

	public void initWebView() {

		// othersContainer holds full-screen and video views shown over the page; customWebView
		// hosts the WebView.
		othersContainer = (LinearLayout) findViewById(R.id.othersContainer);
		customWebView = (LinearLayout) findViewById(R.id.webViewCustom);
		// On instance tout
		webView = new  MainWebViewCustom(this,this);
		setLayoutParamsN_Api();
		// Kept in a public field only; nothing here starts it.
		intent = new Intent(this, OpenFrame.class);
		customWebView.addView(webView);
		dirFile = "file://"+strDirFileIs+"/www/v2/";
		fileName = "indexConteneur.html";
		url = dirFile + fileName;
		webView.loadUrl(url);
	}


	@Override
	protected void onPause() {
		
		    // Pairs with the registration in onResume, so the receiver is only active while the
		    // activity is in the foreground.
		    if (networkStateReceiver != null) {
		        unregisterReceiver(networkStateReceiver);
		    }
		  super.onPause();
	}

	@Override
	protected void onResume() {
		
		super.onResume();
			// register BroadcastReceiver to track network connection changes    
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver( networkStateReceiver, filter) ;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		
	}

	/**
	 * Logs the message with the line number of element 3 of the current thread's stack trace;
	 * which caller that is depends on how many runtime frames sit above it.
	 */
	public void logerMoi(String txtInfos) {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		int lineNumberCurrent = stackTrace[3].getLineNumber();  
		Log.d("MyApplication", txtInfos + " -> AT LINE " + lineNumberCurrent);
	}

	public boolean syncronizFile(String path,File dFile){
		boolean fileExist;
		boolean r=true;
		File zipFile =new File(strDirFileIs + "/" +path);
		fileExist = zipFile.exists();
		
		// && binds tighter than ||, so needUpdate alone forces a rebuild, while an existing zip
		// forces one only in debug mode.
		if(fileExist && MODEDEBUG || needUpdate){
			zipFile.delete();
			String fileNamer = zipFile.getAbsolutePath();
			// Strips the extension to get the folder the archive is assumed to produce.
			fileNamer = fileNamer.substring(0,fileNamer.lastIndexOf('.'));
			File fileDirToDel = new File(fileNamer);
			direcotyOrFileDeleter(fileDirToDel);
			fileExist = false;
		}
		if(!fileExist) {
			// unpackZip reads strDirFileIs + "/" + path, which is where copyAsset put the zip only
			// because onCreate passes dirFileIs as dFile.
			copyAsset(path,dFile);
			unpackZip(strDirFileIs + "/",path);
		} else {
			initWebView();
		}

		return r;               
	}     

	/**
	 * Returns the result of deleting the path itself; when listFiles gives null it returns true
	 * without deleting anything.
	 */
	public static boolean deleteDirectory(File path) {
		if( path.exists() ) {
			File[] files = path.listFiles();
			if (files == null) {
				return true;
			}
			for(int i=0; i<files.length; i++) {
				if(files[i].isDirectory()) {
					deleteDirectory(files[i]);
				}
				else {
					files[i].delete();
				}
			}
		}
		return( path.delete() );
	}
	
	/**
	 * AssetManager.list returns an empty array for a plain file, so the thrown IOException sends
	 * files to copyFileAsset, while folders are created under dFile and copied entry by entry.
	 * Example: "version.txt" is copied to dFile/version.txt.
	 */
	private void copyAsset(String assetName, File dFile) {
	    AssetManager assetManager = getAssets();
	    
	    String[] files = null;
	    try {
	        files = assetManager.list(assetName);
	        if (files == null || files.length == 0) {
	            throw new IOException();
	        }
	        // Directory case: Copy recursively
	        File dir = new File(dFile, assetName);
            dir.mkdirs();
	        for (String file : files) {
	            copyAsset(assetName + "/" + file,dFile);
	        }
	    } catch (IOException e) {
	        // File case: Copy it!
	        copyFileAsset(assetName,dFile);
	    }
	}


	/**
	 * Copies in 6 KB chunks until read returns -1; returns false if opening, reading or writing
	 * throws.
	 */
	private boolean copyFileAsset(String filename, File dFile) {
		AssetManager assetManager = getAssets();

		InputStream in = null;
		OutputStream out = null;
		File file = new File(dFile, filename);
		boolean noError = true;
		try {
			in = assetManager.open(filename);
			out = new FileOutputStream(file);

			byte[] buffer = new byte[6*1024];
			int read;
			read = in.read(buffer);
			while (read != -1) {
				out.write(buffer, 0, read);
				read = in.read(buffer);
			}
			out.close();
			in.close();
			in = null;
			out = null;

		} catch(IOException e) {
			noError = false;
		}
		return noError;
	}


	/**
	 * Each entry is written to path + entry name; file entries do not create their parent folders,
	 * so a folder must already exist from an earlier directory entry. An IOException stops
	 * extraction, but the WebView is still initialised and true is returned.
	 */
	private boolean unpackZip(String path, String zipname) {
		FileInputStream fin = null;

		try {
			fin = new FileInputStream(path + zipname );
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin));

		try
		{
			ZipEntry ze;
			while ((ze = zin.getNextEntry()) != null)
			{

				if (ze.isDirectory()) {
					dirChecker(path, ze.getName());
				}
				else {
					byte[] buffer = new byte[6*1024]; 
					FileOutputStream fout = new FileOutputStream(path + ze.getName());
					BufferedOutputStream bufferOut = new BufferedOutputStream(fout, buffer.length);
					int size;
					// Reading zin returns -1 at the end of the current entry, not the end of the
					// archive, so each loop copies exactly one entry.
					while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
						bufferOut.write(buffer, 0, size);
					}                         

					zin.closeEntry();

					bufferOut.flush();
					bufferOut.close();

					fout.close();
					bufferOut = null;
					fout = null;
				}                                  
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			zin.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if(fin != null) {
				fin.close();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Runs whether or not every entry was extracted, so the page loads from whatever is on
		// disk.
		initWebView();
		if(MODEDEBUG) {
			webView.loadUrl("javascript:alert('!! MODEDEBUG = TRUE !!')");
		}
		return true;
	}


	/**
	 * Creates the folder and any missing parents only when it is not already a directory.
	 */
	private void dirChecker(String path, String dir)
	{
		File f = new File(path + dir);

		if(!f.isDirectory()){
			f.mkdirs();
		}

	}

	public void creatDir(String path){
		File f = new File(path);
		if(!f.isDirectory()){
			f.mkdirs();
		}
	}
	
	public Intent intent;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// The menu is inflated from R.layout.menu, not from a menu resource folder.
		menuInflater.inflate(R.layout.menu, menu);
		return true;		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    if ( item.getItemId() == R.id.ic_action_refresh ) {
			Toast.makeText(this, "Reload", Toast.LENGTH_SHORT).show();
			// Reloads the current page, which keeps using the files already extracted.
			webView.reload();
			return true;
	    } else {
			return super.onOptionsItemSelected(item);
	    }
	}		


}
