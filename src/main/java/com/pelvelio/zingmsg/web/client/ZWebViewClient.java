/*
 * Routes the web view's resource requests and page navigations by a host whitelist.
 * shouldInterceptRequest answers non-whitelisted resources with a bundled asset, leaves
 * whitelisted ones to normal loading, or serves them through QuickWeb when local-page mode is on.
 * shouldOverrideUrlLoading drops non-whitelisted pages and hands APK links and non-HTTP schemes to
 * other apps through an ACTION_VIEW intent. These paths and the error and page-finished callbacks
 * all reach the hosting activity through one weak reference.
 */
package com.pelvelio.zingmsg.web.client;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import com.pelvelio.zingmsg.log.LogUtil;
import com.pelvelio.zingmsg.tools.Constants;
import com.pelvelio.zingmsg.tools.ZUtil;
import com.pelvelio.zingmsg.ui.WebViewActivity;
import com.pelvelio.zingmsg.web.QuickWeb;
import com.pelvelio.zingmsg.web.ZWebView;
import com.pelvelio.zingmsg.web.inter.IWebPageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;

public class  ZWebViewClient implements ZWebView.Client {


	private static final String TAG = "ZWebViewClient";
	/**
	 * Counts intercepted requests other than null responses in local-page mode; once it reaches
	 * 50, each further such request also logs the local-page flag.
	 */
	int cnt=0;

	/**
	 * Held weakly so the client does not keep the activity alive; getActivity returns null once
	 * the activity has been collected.
	 */
	private WeakReference<WebViewActivity> activity;
	public WebViewActivity getActivity(){
		return this.activity.get();
	}

	/**
	 * The page view must be a WebViewActivity; any other implementation makes the cast throw
	 * ClassCastException.
	 */
	public ZWebViewClient(IWebPageView mIWebPageView) {
		activity = new WeakReference<>((WebViewActivity)mIWebPageView);
	}

	@Override
	public ZWebView.Response shouldInterceptRequest(ZWebView webView,
			ZWebView.Request request) {

		Uri uri = request.getUri();
		String url = uri.toString();

		LogUtil.debug("shouldInterceptRequest ："+url + " IS_LOCAL_PAGE:"+Constants.IS_LOCAL_PAGE,TAG);
		ZWebView.Response response = null;

		try {
			if(!isUrlWhiteLists(url)){
				// Requests outside the whitelist are answered with the bundled script
				InputStream in = getActivity().getAssets().open("page/app.js",
						AssetManager.ACCESS_BUFFER);
				// The MIME type comes from the requested URL's extension, not the asset's, so a
				// request for style.css gets the script labelled text/css.
				WebResourceResponse mResponse = new WebResourceResponse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)),
						"UTF-8", in);
				response = new ZWebView.Response(mResponse);
			}else if(!Constants.IS_LOCAL_PAGE || isOtherInterface(url)){
				response = null;
			}else{
				// Only whitelisted URLs without .qq.com, in local-page mode, are served by
				// QuickWeb, with the request's HTTP method and null as the third argument.
				response = QuickWeb.getInstance().requestResource(uri, request.getMethod(), null);
			}
		}catch (Exception e) {
			LogUtil.error(e,TAG);
		}finally {
			if(Constants.IS_LOCAL_PAGE && null==response){
			    LogUtil.debug("shouldInterceptRequest ：%s IS_LOCAL_PAGE: %s",TAG,url,Constants.IS_LOCAL_PAGE);
			}else{
				if(++cnt>=50){
				    LogUtil.debug("shouldInterceptRequest not IS_LOCAL_PAGE:%s",TAG,Constants.IS_LOCAL_PAGE);
				}
			}
		}

		return response;
	}

	@Override
	public void onPageFinished(ZWebView webView, String url) {	    
		WebViewActivity mActivity = getActivity();
		// The progress bar is hidden here only when the network is down; otherwise it is left as
		// it is.
		if(!ZUtil.isNetworkConnected(mActivity)){
			mActivity.hideProgressBar();
		}
	}

	@Override
	public void onReceivedError(ZWebView webView, int err,
								String description, String failingUrl) {
		// Every load error replaces the page with the activity's error page before the code,
		// description and URL are logged.
		getActivity().showErrPage(webView, "onReceivedError");
		LogUtil.debug(" onReceivedError err:" + err + " desc:" + description + " url:" + failingUrl,TAG);
	}

	@Override
	public void onReceivedHttpError(ZWebView webView, int statuscode) {
		LogUtil.debug(" onReceivedHttpError statusCode:" + statuscode,TAG);
	}

	@Override
	public boolean shouldOverrideUrlLoading(ZWebView webView, String url) {

		if (TextUtils.isEmpty(url))
			return false;
		boolean loading = false;
		WebViewActivity mActivity = getActivity();

		LogUtil.debug("shouldOverrideUrlLoading " +url,TAG);
		if(url.startsWith("http:") || url.startsWith("https:")){
			if (!isUrlWhiteLists(url)) {
				LogUtil.error("Exception shouldOverrideUrlLoading skip "+url,TAG);
				loading = true;
			}else if(url.contains(".apk")){
				handleOtherwise(mActivity,url);
				loading = true;
			}
		}else{
			loading = true;
			handleOtherwise(mActivity,url);
		}

		return loading;
	}
	/**
	 * A URL containing one of three app schemes is opened only if the matching package is
	 * installed. Any other URL is opened at once, and packageName stays empty for the installed
	 * check that follows.
	 */
	private void handleOtherwise(Activity activity, String url) {
		String packageName = "";
		if(url.contains("alipays")){
			packageName = ("com.eg.android.AlipayGphone");
		}else if(url.contains("weixin://wap/pay")){
			packageName = ("com.tencent.mm");
		}else if(url.contains("openapp.jdmobile")){
			packageName = ("com.jingdong.app.mall");
		}else{
			startActivity(url);
		}

		if (ZUtil.isApplicationAvilible(activity, packageName)) {
			startActivity(url);
		}
	}
	private void startActivity(String url){
		try{
			if(url.startsWith("zinbiz://")){
				Uri uri = Uri.parse(url);
				LogUtil.debug("---------scheme "+uri.getScheme()+"；host: "+uri.getHost()+"；Id: "+uri.getPathSegments(), TAG);
			}

			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);  
			Uri content_url = Uri.parse(url);   
			i.setData(content_url);  
			// NEW_TASK lets the intent start outside the current task; failures such as no app
			// handling the scheme are caught and logged.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getActivity().startActivity(i);  
		}catch (Exception e) {
			LogUtil.error(e,TAG);		
		}
	
	}

	/**
	 * Matches .qq.com anywhere in the URL, including its path or query, unlike the host check in
	 * isUrlWhiteLists.
	 */
	private boolean isOtherInterface(String url){
		return url.contains(".qq.com");
	}
	
	private boolean isUrlWhiteLists(String url){	
		// the listed domains are matched against the URL's host (the domain itself or a subdomain), not its path or query
		String host = StringUtils.isNotEmpty(url) ? "." + Uri.parse(url).getHost() : "";
		return StringUtils.isNotEmpty(url) && 
				(url.startsWith(Constants.DOMAIN_URL)
				|| url.startsWith(Constants.COOKIE_DOMAIN_URL) 
				|| host.endsWith(".saas-portal.example") 
				|| host.endsWith(".biz-portal.example")
				|| host.endsWith(".gate-portal.example")
				|| host.endsWith(".taobao.org")
				|| host.endsWith(".cdn.staticfile.org")
				|| host.endsWith(".img.yzcdn.cn")
				|| host.endsWith(".qq.com")
				|| host.endsWith(".map.gtimg.com")
				|| host.endsWith(".amap.com")
				|| host.endsWith(".baidu.com")
				|| host.endsWith(".apple.com")
				|| host.endsWith(".mfe.partner-one.example")
				|| host.endsWith(".partner-two.example")				
				|| url.contains("_zpac_=aczop")
                );
	}

}
