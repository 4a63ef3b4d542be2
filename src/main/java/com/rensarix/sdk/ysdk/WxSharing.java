/*
 * Wraps the WeChat OpenSDK. init creates and registers one IWXAPI for an app id and sets
 * isRegister. The share methods build an image or web-page media message and send it through that
 * single API object. type is passed through as the request scene, and the return value is whatever
 * sendReq reports.
 */
package com.rensarix.sdk.ysdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxSharing {
	public static boolean isRegister = false;
	/**
	 * Null until init, so sharing before init throws NullPointerException.
	 */
	protected static IWXAPI s_api = null;

	public static void init(Context context, String appId) {
		s_api = WXAPIFactory.createWXAPI(context, appId, true);
		s_api.registerApp(appId);
		isRegister = true;
	}

	//分享图片，type 为微信场景（会话或朋友圈）
	public static boolean wxSharingImg(Activity activity, int type, String img) {
		WXImageObject imgObj = new WXImageObject();
		imgObj.setImagePath(img);
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		return send(type, "img", msg);
	}

	//分享网页，titleImg 为缩略图
	public static boolean wxSharingUrl(Activity activity, int type, String titleImg, String title, String webUrl) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = webUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.setThumbImage(BitmapFactory.decodeFile(titleImg));
		return send(type, "webpage", msg);
	}

	protected static boolean send(int type, String kind, WXMediaMessage msg) {
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction is the kind followed by the current millisecond count, such as "img"
		// plus digits, so each request gets its own tag.
		req.transaction = kind + System.currentTimeMillis();
		req.message = msg;
		req.scene = type;
		return s_api.sendReq(req);
	}
}
