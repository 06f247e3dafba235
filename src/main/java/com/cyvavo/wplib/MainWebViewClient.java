/*
 * Routes links clicked in the page and a request-based JavaScript bridge. shouldOverrideUrlLoading
 * hands web, YouTube, mail and phone links to other apps. shouldInterceptRequest answers http
 * requests to host jsinterface.native: it reads the "method" parameter and every encoded "args[]"
 * parameter from the query, finds a declared method of the activity's JavascriptInterfaceAjax by
 * name, and invokes it with those arguments. The method's String result, or "false" when nothing
 * is invoked, becomes the response body.
 */
package com.cyvavo.wplib;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainWebViewClient  extends WebViewClient {

	private final Context mainContext;
	MainActivity mainActivity;
	/**
	 * Holds "args[]" in URL-encoded form ("args%5B%5D"), because query keys are compared before
	 * decoding.
	 */
	public String argsKey = "";
	
	@Override
	public void onPageFinished(WebView view, String url) {

	}
	
	public MainWebViewClient(Context context){

		
		try {
			argsKey  = URLEncoder.encode("args[]", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		mainContext = context;
	}
	
	public String getTheMethodFromUrl(String get_string_js) {  
		String method = null;
		
	    final String[] splitedVarDomain  = get_string_js.split("\\?");
	    
	    if(splitedVarDomain.length >= 2) {

	    	final  String strVar = splitedVarDomain[1];
	  
	    	final String[] varList = strVar.split("\\&");
	    
		    for(int i = 0;i < varList.length; i++) {
			    final  String[] splitedVar = varList[i].split("\\=");
			    	if(splitedVar[0].contentEquals("method")) {
			    		try {
							method = URLDecoder.decode(splitedVar[1], "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
			    		break;
			    	}
		    }
	    } else {
	    	method = "";
	    }
	    return method;
	}
	
	/**
	 * Returns null when there is no query, otherwise the decoded values of every args[] key in
	 * order, all as Strings. Example: "args%5B%5D=a%20b&args%5B%5D=2" gives {"a b", "2"}.
	 */
	public Object[] getTheArgsFromUrl(String get_string_js) { 
		ArrayList<Object> lst = new ArrayList<Object>();
		Object[] args = null;
	    final String[] splitedVarDomain  = get_string_js.split("\\?");
	    
	    if(splitedVarDomain.length >= 2) {

	    	final  String strVar = splitedVarDomain[1];
	  
	    	final String[] varList = strVar.split("\\&");
	    
		    for(int i = 0;i < varList.length; i++) {
			    final  String[] splitedVar = varList[i].split("\\=");
			    	if(splitedVar[0].contentEquals(argsKey)) {
			    		try {
			    			lst.add(URLDecoder.decode(splitedVar[1], "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
			    	}
		    }
		    args = lst.toArray();
	    }
	    return args;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {  
	    boolean handled = false;  
	    if (url != null) {  
	      try {
	        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("vnd.youtube")) {  
	                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));  
	                handled = true;  
	        } else if (url.startsWith("mailto:")) {  
	            MailTo mt = MailTo.parse(url);  
	            Intent i = new Intent(Intent.ACTION_SEND);  
	            i.setType("message/rfc822");  
	            i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});  
	            i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());  
	            i.putExtra(Intent.EXTRA_TEXT, mt.getBody());  
	            view.getContext().startActivity(i);  
	            handled = true;  
	        } else if (url.startsWith("tel:")) {  
	            view.getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));  
	            handled = true;  
	        }  
	      } catch (ActivityNotFoundException e) {
	        e.printStackTrace();
	        handled = true;
	      }
	    }  
	    return handled;  
	}
	
	
	
	
	/**
	 * Maps each method name to its index in the getDeclaredMethods array; an overloaded name keeps
	 * the index of the last match.
	 */
	Map<String, Integer> methodsListJs = new HashMap<String, Integer>();
	
	@SuppressLint("NewApi")
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

		Uri requestUri = Uri.parse(url);
		if ("http".equalsIgnoreCase(requestUri.getScheme()) && "jsinterface.native".equalsIgnoreCase(requestUri.getHost())) {
			 String strResponse = "false";
			 String methName = getTheMethodFromUrl(url);	
			 Object[] args = getTheArgsFromUrl(url);
			 Method[] methods = ((MainActivity)mainContext).getJsInteface().getClass().getDeclaredMethods();
			 Method wantedMethod = null;
			 
			 synchronized (methodsListJs) {
				 // Filled once, under the lock, from the first request's method array; later
				 // requests only read it.
				 if (methodsListJs.isEmpty()) {
					for (int i = 0; i < methods.length; i++) {
						String curMethodName = methods[i].getName();
						methodsListJs.put(curMethodName, i);
					}
				 }
			 }
			 
			 if(methodsListJs.containsKey(methName)) {
				 // The index is applied to the array fetched for this request.
				 wantedMethod =	methods[methodsListJs.get(methName)];
			 }
			 
			// An unknown name or an argument count that does not match leaves the response at
			// "false".
			if(wantedMethod != null) {
				try {
					strResponse = (String) wantedMethod.invoke(((MainActivity)mainContext).getJsInteface(), args);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			} 

			WebResourceResponse webResourceResponse = null;
			try {
				// The body is the UTF-8 bytes of the result, served with MIME type "text".
				webResourceResponse = new WebResourceResponse("text", "UTF-8", new ByteArrayInputStream(strResponse.getBytes("UTF-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return webResourceResponse;
		} else {
			// Every other request takes the normal loading path.
			return super.shouldInterceptRequest(view, url);
		}
	}
}
