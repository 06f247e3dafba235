/*
 * Bridges a WebView's JavaScript to native work through public methods that take and return
 * strings. These methods manage files under strDirFileIs plus "/www/v2/", download over HTTP,
 * unpack zip archives, report storage and share links. The two background jobs each run on a new
 * thread, put their uid in uIdList and report results through setCallBackToJs, which posts a
 * javascript: URL to the WebView's UI thread. Removing a uid from uIdList (stopProcessById) makes
 * the zip download stop at its next chunk. Each constructor fills a different host, so methods
 * that read mainActivity need the first one and openVideo needs the second.
 */
package com.cyvavo.wplib;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.StatFs;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JavascriptInterfaceAjax  extends MainActivity{
	/**
	 * Uids of background jobs in progress, shared between the calling thread and worker threads;
	 * get_x_or_y_tree_zip treats a missing uid as a cancel request.
	 */
	public List<String> uIdList = Collections.synchronizedList(new ArrayList<String>());
	
	public MainActivity mainActivity;
	WebView webView;
	AssetManager assetManager;
	public OpenFrame mainActivityFrame;
	public OpenFrameWebView webViewFrame;
	/**
	 * Root directory that every relative path from JavaScript is appended to, most often followed
	 * by "/www/v2/".
	 */
	String strDirFileIs;




	/**
	 * Host is the main activity; mainActivityFrame and webViewFrame stay null.
	 */
	JavascriptInterfaceAjax(MainActivity mainAct,MainWebViewCustom mainWebView,AssetManager assets,String dirPath) {
		mainActivity=mainAct;
		webView=mainWebView;
		assetManager=assets;
		strDirFileIs=dirPath;
	}
	/**
	 * Host is a frame; mainActivity stays null, so openFrame and get_x_or_y_tree_zip need the
	 * other constructor.
	 */
	JavascriptInterfaceAjax(OpenFrame mainAct,OpenFrameWebView frameWebView,AssetManager assets,String dirPath) {
		mainActivityFrame=mainAct;
		webViewFrame=frameWebView;
		webView=frameWebView;
		assetManager=assets;
		strDirFileIs=dirPath;
	}

	//Test Ajax
	public String byAjax(String txtInfos){

		// Returns the argument unchanged.
		return txtInfos;
	}
	/**
	 * Compares canonical paths, with an empty base standing for the current directory. With path
	 * "/d/" and name "../x" the entry resolves to "/x" and is rejected, while "a/b" gives "/d/a/b"
	 * and passes. Adding the separator keeps a sibling such as "/d2" from matching the base "/d".
	 */
	private boolean isInsideFolder(String path,String name) throws IOException {
		String basePath=new File(path.length()==0 ? "." : path).getCanonicalPath();
		String entryPath=new File(path+name).getCanonicalPath();
		return entryPath.equals(basePath) || entryPath.startsWith(basePath+File.separator);
	}
	/**
	 * Creates path+dir along with any missing parents; the mkdirs result is not checked.
	 */
	private void dirChecker(String path,String dir) { 
		File f = new File(path+dir);

		if(!f.isDirectory()) {
			f.mkdirs(); 
		}
	}
	/**
	 * Passes urlSlider to the main activity's stored intent as the "urlToLoad" extra and starts
	 * it, then returns "true" whatever happens.
	 */
	public String openFrame(String relatif,String urlSlider,String x,String y,String w,String h){
		mainActivity.intent.putExtra("urlToLoad",urlSlider);
		mainActivity.startActivity(mainActivity.intent);

		return "true";


	}
	//Create Folder Method

	public String createDirJs(String path){
		// Returns the full path whether or not mkdirs succeeded.
		String pathCom=strDirFileIs+"/www/v2/"+path;
		File dir = new File(pathCom);


		if(!dir.isDirectory()) {
			dir.mkdirs(); 
		}
		return pathCom;
	}
	/**
	 * FileWriter without the append flag truncates an existing file, and the parent folder must
	 * already exist; an IOException gives "false".
	 */
	public String writeFileTxtJs(String contentFile,String pathFileName) {
		String pathCom=strDirFileIs+"/www/v2/"+pathFileName;
		String returnResult="false";
		try {
			FileWriter f = new FileWriter(pathCom);
			f.append(contentFile);
			f.flush();
			f.close();
			returnResult="true";
		} catch (IOException e) {
			e.printStackTrace();
		}
		return returnResult;
	}
	/**
	 * Throttle state for setCallBackToJs: the time and timeout of the last posted callback, kept
	 * in plain fields shared by worker threads.
	 */
	private long previousTimestamp=0l;
	private long previousTimeout=0l;



	/**
	 * Skips the post when a call with the same timeout was posted less than timeout ms ago. With
	 * timeout 500, calls at t=1000, 1200 and 1500 post, drop and post. A timeout of 0, or a change
	 * of timeout, posts at once. getUid and valueCallBack go into the script unquoted, so they
	 * must already be JavaScript literals such as a number or "{totalSize:…}".
	 */
	private void setCallBackToJs(final String getUid,final String valueCallBack, final boolean manuelDelete,long timeout) {
		long currentTimestamp = System.currentTimeMillis();
		if((currentTimestamp-this.previousTimestamp)>=timeout || this.previousTimeout!=timeout) {
			// loadUrl must run on the WebView's UI thread, so the script is posted rather than run
			// on the caller's thread.
			webView.post(new Runnable() {

				public void run() {
					String sendManuelDelete="false";
					if(manuelDelete!=false) {
						sendManuelDelete="true";
					}
					String js="javascript:(_GLOBALS.main.javaScriptInterface.callCallBackList("+getUid+","+valueCallBack+","+sendManuelDelete+"))";

					webView.loadUrl(js);
				}

			});
			previousTimestamp = System.currentTimeMillis();
			this.previousTimeout=timeout;
		}

	}
	//Download File Method
	public String downloadFileFromUrlAsync(final String httpUrl,final String pathFileName,final String replaceIfFileExist,final String getUid) {
		
		// Returns "true" at once; the outcome arrives by callback as "200", "304" when an existing
		// file is kept, or "0" on a non-200 reply or an I/O error.
		new Thread(new Runnable() {
			public void run() {
				uIdList.add(getUid);


				File outputFile; 
				try {
					String pathCom=strDirFileIs+"/www/v2/"+pathFileName;

					outputFile = new File(pathCom);

					boolean fileExitseInLoc=outputFile.exists();
					// && binds tighter than ||, so the download happens when the flag is neither
					// "0" nor "false", or when the file is missing.
					if(!replaceIfFileExist.contentEquals("0") && !replaceIfFileExist.contentEquals("false") || fileExitseInLoc==false){
						// Only spaces are escaped; other characters must already be URL-safe.
						URL url = new URL(httpUrl.replace(" ","%20"));
						HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setRequestMethod("GET");
						urlConnection.setDoOutput(false);
						urlConnection.connect();
						int serverResponseCode=urlConnection.getResponseCode();
						if(serverResponseCode==HttpURLConnection.HTTP_OK) {
							FileOutputStream fileOutput = new FileOutputStream(outputFile);
							InputStream inputStream = urlConnection.getInputStream();
							byte[] buffer = new byte[2048];
							int bufferLength = 0;

							// The copy stops when read returns 0 or -1.
							while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
								fileOutput.write(buffer, 0, bufferLength);
							}
							fileOutput.close();
							setCallBackToJs(getUid,String.valueOf(serverResponseCode),false,0);
							uIdList.remove(getUid);
						}else {
							setCallBackToJs(getUid,"0",false,0);
							uIdList.remove(getUid);
						}
					}else {
						setCallBackToJs(getUid,"304",false,0);
						uIdList.remove(getUid);
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
					setCallBackToJs(getUid,"0",false,0);
					uIdList.remove(getUid);
				}catch (IOException e) {
					e.printStackTrace();
					setCallBackToJs(getUid,"0",false,0);
					uIdList.remove(getUid);	

				} 
			}
		}).start();
	return "true";
	}

	//Download File Method
	public String downloadFileFromUrl(String httpUrl,String pathFileName,String replaceIfFileExist) {
		try {
			String pathCom=strDirFileIs+"/www/v2/"+pathFileName;
			File outputFile = new File(pathCom);
			boolean fileExitseInLoc=outputFile.exists();
			if(!replaceIfFileExist.contentEquals("0") && !replaceIfFileExist.contentEquals("false") || fileExitseInLoc==false){

				URL url = new URL(httpUrl.replace(" ","%20"));
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);
				urlConnection.connect();
				int serverResponseCode=urlConnection.getResponseCode();
				if(serverResponseCode==HttpURLConnection.HTTP_OK) {
					// On a 200 reply an existing file is deleted before being rewritten.
					if(fileExitseInLoc==true) {outputFile.delete();}
					FileOutputStream fileOutput = new FileOutputStream(outputFile);
					InputStream inputStream = urlConnection.getInputStream();
					byte[] buffer = new byte[2048];
					int bufferLength = 0;

					while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
						fileOutput.write(buffer, 0, bufferLength);
					}
					fileOutput.close();
					return String.valueOf(serverResponseCode);
				}else {
					return "0";
				}
			}else {
				return "304";
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return "0";
		}catch (IOException e) {
			e.printStackTrace();
			return "0";
		} 

	}
	/**
	 * For a source directory the target folder is created with its parents first, so the existence
	 * check passes. For a file source the target must already exist, or "false" is returned
	 * without renaming. Otherwise the renameTo result comes back as "true" or "false".
	 */
	public String moveFileJs(String path,String newPath) {
		String pathCom=strDirFileIs+"/www/v2/"+path;
		String newPathCom=strDirFileIs+"/www/v2/"+newPath;
		File dir = new File(pathCom);
		File newDir = new File(newPathCom);

		if(dir.exists()){
			if(dir.isDirectory()) {
				if(!newDir.isDirectory()) { //c'est un dir... mais pas de dossier parent
					newDir.mkdirs(); 

				}
			}
			if(newDir.exists()){
				return String.valueOf(dir.renameTo(newDir));
			}else{
				return "false";
			}

		}else {
			return "false";
		}
	}
	/**
	 * Returns "true" once MainActivity.deleteDirectory returns, and lets any IOException
	 * propagate.
	 */
	public String deleteDirJs(String path) throws IOException {
		String pathCom=strDirFileIs+"/www/v2/"+path;
		File pathComFile=new File(pathCom);
		MainActivity.deleteDirectory(pathComFile);
		return "true";
	}
	public String deleteFileJs(String path) {
		String pathCom=strDirFileIs+"/www/v2/"+path;
		File f = new File(pathCom);
		String returnValue="false";
		// "true" means the file existed; the result of delete is not checked.
		if(f.exists()){ 
			f.delete();
			returnValue="true";
		}
		return returnValue;
	}
	public String clearHistoryJs() {
		// clearHistory must run on the UI thread; the method returns before the posted task runs.
		webView.post(new Runnable() {
			public void run() {
				webView.clearHistory();
			}
		});

		return "true";
	}
	public String unpackWwwZipJs() {
		String path=strDirFileIs+"/";
		String zipName="www.zip";

		FileInputStream fin = null;
		try {
			fin = new FileInputStream(path+zipName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "false";
		}
		ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin));

		ZipEntry ze = null;
		try {
			while ((ze = zin.getNextEntry()) != null) {
				// Entries that resolve outside the target, such as "../x", are skipped without
				// being written.
				if (!isInsideFolder(path, ze.getName())) {
					zin.closeEntry();
					continue;
				}
				if (ze.isDirectory()) {
					dirChecker(path, ze.getName());
				} else {

					byte[] buffer = new byte[4096];
					FileOutputStream fout = new FileOutputStream(path+ze.getName());
					BufferedOutputStream bufferOut = new BufferedOutputStream(fout, buffer.length);
					int size;
					while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
						bufferOut.write(buffer, 0, size);
					}
					zin.closeEntry();
					bufferOut.flush();
					bufferOut.close();
					fout.close();

				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Each stream is closed in its own try, so a failure closing one still closes the other.
		try {
			zin.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fin.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return "true";

	}
	/**
	 * path is joined to names directly, so it must end with a separator, as in strDirFileIs + "/".
	 */
	public String unZip(String zipName,String path) {
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(path+zipName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "false";
		}
		ZipInputStream zin = new ZipInputStream(new BufferedInputStream(fin));

		ZipEntry ze = null;
		try {
			while ((ze = zin.getNextEntry()) != null) {
				String nameOut=ze.getName();
				if (!isInsideFolder(path, nameOut)) {
					zin.closeEntry();
					continue;
				}
				String cumulatorSegmentPath=path;
				int rmLastSegment=0;

				if (ze.isDirectory()) {
					dirChecker(path, nameOut);
				} else {
					// Create the parent folders of the entry before writing it
					String[] splitedName=nameOut.split("/");
					int lengthPath=splitedName.length;
					if(splitedName[lengthPath-1]!="") {
						rmLastSegment=1;
					}
					// Creates each folder prefix of a file entry before writing it. For
					// "a/b/c.txt" this makes path+"a/" and then path+"a/b/".
					for(int i=0;i<lengthPath-rmLastSegment;i++) {
						cumulatorSegmentPath=cumulatorSegmentPath+splitedName[i]+"/";
						File f=new File(cumulatorSegmentPath);
						if(!f.isDirectory() && !f.exists()) {
							f.mkdirs();
						}
					}

					byte[] buffer = new byte[6144];
					FileOutputStream fout = new FileOutputStream(path+ze.getName());
					BufferedOutputStream bufferOut = new BufferedOutputStream(fout, buffer.length);
					int size;
					while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
						bufferOut.write(buffer, 0, size);
					}
					zin.closeEntry();
					bufferOut.flush();
					bufferOut.close();
					fout.close();

				}
			}

		} catch (FileNotFoundException e) {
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
			fin.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return "true";

	}
	//Open Video Player
	public String openVideo(String host_path,String urlVideo) {
		// Needs the OpenFrame constructor.
		mainActivityFrame.openIntentVideo(host_path,urlVideo);
		return "true";
	}
	//Download file from a POST get and unzip;
	public String get_x_or_y_tree_zip(final String urlAndCmd,final String dataJson,final String getUid) {
		// POSTs to urlAndCmd and streams the reply into strDirFileIs/zipTmp.zip. It reports
		// progress, unzips into strDirFileIs/ and deletes the temporary zip. Callbacks are "499"
		// on lost connection or cancel, an HTTP code on a non-200 reply, "204" on I/O errors and
		// "false" when finished.
		new Thread(new Runnable() {
			public void run() {
				uIdList.add(getUid);


				try {
					String zipName="zipTmp.zip";
					String pathCom=strDirFileIs+"/"+zipName;
					File outputFile = new File(pathCom);


					URL url = new URL(urlAndCmd.replace(" ","%20"));

					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

					urlConnection.setRequestProperty("Content-Type","application/json");

					urlConnection.setRequestMethod("POST");

					urlConnection.setDoOutput(true);
					// The string "null" means no body. URLEncoder encodes the whole "data=…" text,
					// so data={} is sent as data%3D%7B%7D.
					if(dataJson.contentEquals("null")==false){
						// Encode the request parameters
						String parameters = URLEncoder.encode("data="+dataJson, "UTF-8");
						OutputStreamWriter request = new OutputStreamWriter(urlConnection.getOutputStream());
						request.write(parameters);
						request.flush();
						request.close();
					}


					urlConnection.connect();
					int cumulBuffLength=0;
					int serverResponseCode=urlConnection.getResponseCode();
					// Expected total size in bytes; it is null when the server omits the header.
					String XContentLength=urlConnection.getHeaderField("X-Content-Length");
					if(serverResponseCode==HttpURLConnection.HTTP_OK) {
						FileOutputStream fileOutput = new FileOutputStream(outputFile);
						InputStream inputStream = urlConnection.getInputStream();
						byte[] buffer = new byte[4096];
						int bufferLength = 0;

						while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
							cumulBuffLength+=bufferLength;
							// After a lost connection the loop breaks and falls through to the
							// unzip check and final callback.
							if(mainActivity.statConnectionInternet==false) {
								setCallBackToJs(getUid,"499",true,0);
								uIdList.remove(getUid);
								break;
							}else {
								fileOutput.write(buffer, 0, bufferLength);
								// A uid removed by stopProcessById cancels the job: "499" is sent,
								// the file is closed and the thread returns.
								if(uIdList.indexOf(getUid)==-1) {
									setCallBackToJs(getUid,"499",true,0);
									fileOutput.close();
									return;
								}else {
									// The 500 ms timeout allows at most one progress post per half
									// second, while the 0-timeout callbacks always post.
									setCallBackToJs(getUid,"{totalSize:"+XContentLength+",loaded:"+String.valueOf(cumulBuffLength)+"}",true,500);

									Thread.sleep(10);
								}
							}
						}
						// Unzips only when the header is absent or enough bytes arrived. With a
						// header of "1000" and 800 bytes received, unzip is skipped but the
						// temporary file is still deleted.
						if(XContentLength==null || cumulBuffLength>=Integer.parseInt(XContentLength)) {
							unZip(zipName,strDirFileIs+"/");
						}
						fileOutput.close();
						outputFile.delete();
						setCallBackToJs(getUid,"false",false,0);
					}else {
						setCallBackToJs(getUid,String.valueOf(serverResponseCode),false,0);
						uIdList.remove(getUid);
						return;
					}
					
				} catch (MalformedURLException e) {
					e.printStackTrace();
					setCallBackToJs(getUid,"204",false,0);
					uIdList.remove(getUid);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					setCallBackToJs(getUid,"204",false,0);
					uIdList.remove(getUid);
					return;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Reached after a normal finish or an interrupted sleep.
				uIdList.remove(getUid);
			}
		}).start();
		return "true";

	}
	//Function that remove any process ++++++++++++
	public String stopProcessById(String uId) {
		uIdList.remove(uId);
		
		return "true";
	}
	/**
	 * Sums file lengths recursively; dir must be a readable directory, because listFiles returns
	 * null otherwise.
	 */
	protected long _getFolderSize(File dir) {
	    long size = 0;
	    for (File file : dir.listFiles()) {
	        if (file.isFile()) {
	            size += file.length();
	        }
	        else
	            size += _getFolderSize(file);
	    }
	    return size;
	}
	/**
	 * Deletes files recursively. A folder named "integration" is not entered and is passed to
	 * delete instead, which removes a folder only when it is empty. Other folders are kept, and
	 * the running count id rises on every delete attempt.
	 */
	protected int _cleanFolder(File folder,String getUid,int id) {
		File[] files = folder.listFiles(); 
		if(files!=null){
		    for(File f: files) {
		        if(f.isDirectory()&&!f.getName().equals("integration")) {
		           id= _cleanFolder(f,getUid,id);
		        } else {
		        	f.delete();
		            id=id+1;
		        }
		    }
		}
		return id;
	   
	}
	
	/**
	 * Counts files recursively under a readable directory.
	 */
	protected long _getFileQuantity(File dir) {
		long size = 0;
		for (File file : dir.listFiles()) {
			if (file.isFile()) {
				size += 1;
			}
			else
				size += _getFileQuantity(file);
		}
		return size;
	}
	@SuppressLint("NewApi")
	public String getFreeSpace(String getUid) {
		long bytesAvailable;
		StatFs stat = new StatFs(strDirFileIs);
		 // The long-returning StatFs methods exist from API 18. The older branch casts to long
		 // before multiplying, since 1,000,000 blocks × 4096 bytes would overflow an int.
		 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
	            bytesAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	        else
	            bytesAvailable = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
		 setCallBackToJs(getUid,String.valueOf(bytesAvailable),false,0);
		return String.valueOf(bytesAvailable);
	}
	public String getUsedSpace(String getUid) {
		// Walks the whole of strDirFileIs, not just www/v2.
		File used = new File(strDirFileIs);
		long bytesUsed=_getFolderSize(used);
		setCallBackToJs(getUid,String.valueOf(bytesUsed),false,0);
		return String.valueOf(bytesUsed);
	}
	public String resetFolder(String getUid) {
		String clientId=null;
		int id=0;
		String pathCom=strDirFileIs+"/www/v2/";
		File f = new File(pathCom);
		if(f.exists()){ 
			// Uses the first subfolder whose name parses as an int; the order of listFiles is
			// unspecified.
			File[] matchingFiles = f.listFiles(); 
			for(File dir:matchingFiles){
				if(dir.isDirectory()&&isInteger(dir.getName())==true){
					clientId =dir.getName();
					break;
				}
			}
			if(clientId!=null) {
			pathCom=strDirFileIs+"/www/v2/"+clientId;
			   _cleanFolder(new File(pathCom),getUid,id);
			}
		}
		// Uses the 500 ms throttle, so this callback is dropped if another 500-timeout callback
		// posted within the last half second.
		setCallBackToJs(getUid,"true",false,500);
		return "true";
	}
	
	
	/**
	 * Integer.parseInt accepts a sign, so "-12" counts, but "2147483648" overflows and does not.
	 */
	private boolean isInteger(String s) {
		boolean result=false;
	    try { 
	        Integer.parseInt(s); 
	        result=true;
	    } catch(NumberFormatException e) { 
	        result=false;
	    }
	    return result;
	}
	public String getFileQuantity() {
		File used = new File(strDirFileIs);
		long filesUsed=_getFileQuantity(used);
		return String.valueOf(filesUsed);
	}
	public String shareApp(String title,String url,String chooserLegend,String getUid) {
        // Opens a chooser for a plain-text share, with title as the subject and url as the text,
        // started from the WebView's context.
        Intent share = new Intent(android.content.Intent.ACTION_SEND);  
        share.setType("text/plain");  
        share.putExtra(Intent.EXTRA_SUBJECT, title);  
        share.putExtra(Intent.EXTRA_TEXT, url);      
        webView.getContext().startActivity(Intent.createChooser(share, chooserLegend));

       return "true";
	}
	
}
