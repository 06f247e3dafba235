package com.cyvavo.wplib;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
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
import java.util.List;
import java.util.Map;

/**
 * Routes navigation to other apps and answers requests to the JavaScript bridge. A bridge request
 * runs the JavascriptInterfaceAjax method named in its query and returns that method's String
 * result as the response body.
 */
public class OpenFrameWebViewClient extends WebViewClient {
	/**
	 * Holds "args%5B%5D", the encoded form of "args[]". Query names are compared without decoding,
	 * so arguments must be sent percent-encoded.
	 */
	public String argsKey = "";
	/**
	 * Cache of the interface method names and their index in the declared methods
	 */
	Map<String, Integer> methodsListJs = new HashMap<String, Integer>();
	
	
	OpenFrame mainActivity;
	/**
	 * Get instance here
	 * 
	 * @param cMainActivity
	 */
	public OpenFrameWebViewClient(final OpenFrame cMainActivity) {
		try {
			this.argsKey = URLEncoder.encode("args[]", "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		this.mainActivity = cMainActivity;
	}
	/**
	 * Get the Method from url
	 * @param url
	 * @return
	 */

	public String getTheMethodFromUrl(final String url) {
		// Returns "" when the URL has no '?' and null when no "method" parameter exists. Only the
		// text between the first and second '?' is read, e.g. "x?method=load&args%5B%5D=a" gives
		// "load".
		String methodName = null;
		final String[] splitedVarDomain = url.split("\\?");
		if ( splitedVarDomain.length >= 2 ) {
			final String[] varList = splitedVarDomain[1].split("\\&");
			
			for (int i = 0; i< varList.length; i++) {
				final String[] splitedVar = varList[i].split("\\=");
				if ( splitedVar[0].contentEquals("method") ) {
					methodName = URLDecoder.decode(splitedVar[1]);
					break;
				}
			}
		} else {
			return "";
		}
		
		
		return methodName;
	}
	/**
	 * Get args from Url
	 * @param url
	 * @return
	 */
	
	public Object[] getTheArgsFromUrl(final String url) {
		// Returns null when the URL has no '?'. Otherwise it returns the decoded args values in
		// query order, possibly an empty array, e.g. "?args%5B%5D=a&args%5B%5D=b" gives {"a",
		// "b"}.
		Object[] args = null;
		final List<Object> lst = new ArrayList<Object>() ;
		final String[] splitedVarDomain = url.split("\\?");
		if ( splitedVarDomain.length >= 2 ) {
			final String[] varList = splitedVarDomain[1].split("\\&");
			for (int i = 0; i< varList.length; i++) {
				final String[] splitedVar = varList[i].split("\\=");
				if ( splitedVar[0].contentEquals(this.argsKey) ) {
					try {
						lst.add(URLDecoder.decode(splitedVar[1], "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
			args = lst.toArray();
		} else {
			return args;
		}
		
		return args;
	}

	/**
	 * Allow to custom the behavior of end finished page
	 */
	@Override
	public void onPageFinished(final WebView view, final String url) {


	}

	/**
	 * Allow to custom the behavior of links
	 */
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		boolean neededReturn = true;
		if (url.contains("api:backHome")) {
			//DEFINE THE backHome
			this.mainActivity.finish();

		} else {
			if (url != null && !url.startsWith("file://")) {
				// open web links as normal
				try {
					// When no app can handle the link, the exception is only printed and the link
					// is still consumed.
					view.getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return neededReturn;
			} else if (url.startsWith("mailto:?")) {
				// open mail actions
				String nUrl = url.replace("mailto:?", "");
				final String subjectMail = nUrl.split("&body=")[0].replace("subject=", "");
				String[] splitedMail = nUrl.split(":");
				Intent emailIntent = new Intent(Intent.ACTION_SEND);

				// set the stype to plain text so that it is directly interpreted
				emailIntent.setType("text/plain");

				if (splitedMail[0] == "mailto:") {
					final String[] objectMail = splitedMail[1].split("&");
					for (int ii = 0; ii < objectMail.length; ii++) {
					}
				}
				for (int ii = 0; ii < splitedMail.length; ii++) {
				}

				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectMail);

				this.mainActivity.startActivity(emailIntent);
				return neededReturn;
			} else if ( url.startsWith("vnd.youtube") ) {
				this.mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return neededReturn;
			}

		}
		return false;
	}
/**
 * Allow to custom the behavior of request without a classic caused
 */
	@SuppressLint({ "NewApi", "UseValueOf"})
	@Override
	public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
		//THIS IS ONLY FOR CALL JAVA IN AJAX, NOT FOR CLASSIC REQUEST


		if (url.contains("http://jsinterface.native") || url.contains("jsinterface_native") ) {
			// Only URLs carrying the bridge markers are answered here. All other requests take the
			// default path.
			final String methodName = getTheMethodFromUrl(url);
			final Object[] args = getTheArgsFromUrl(url);
			final Method[] methods = this.mainActivity.javascriptInterfaceAjax.getClass().getDeclaredMethods();
			Method method = null ;
			String strResponse = "false";
			
			//LOAD THE METHOD FROM THE OBJECT  (WILL SAVE A LOT OF ITERATIONS IN ONE TIME)
			synchronized (this.methodsListJs) {
				// The name-to-index map is filled once, from the first call's declared methods,
				// and an overloaded name keeps its last index. The indices stay valid only while
				// getDeclaredMethods returns the same order on every call.
				if ( this.methodsListJs.isEmpty() ) {
					for (int i = 0; i < methods.length; i++) {
					String curMethodName = methods[i].getName();
					this.methodsListJs.put(curMethodName, i);
					}
				}
			}
			
		// An unknown method name leaves method null, so the response body stays "false".
		if ( this.methodsListJs.containsKey(methodName) ) {
		final int i = this.methodsListJs.get(methodName);
		method = methods[i];
		}
			
			if( method != null ) {
				try {
					// The args array is spread into the method's parameters, so their count must
					// match and each must accept a String. A mismatch is logged and the body stays
					// "false".
					strResponse = (String) method.invoke(this.mainActivity.javascriptInterfaceAjax, args);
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
				// Every bridge response goes out with MIME type "text" and UTF-8 encoding.
				webResourceResponse = new WebResourceResponse("text", "UTF-8", new ByteArrayInputStream(strResponse.getBytes("UTF-8")));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return webResourceResponse;
		}
		return super.shouldInterceptRequest(view, url);

	}

}
