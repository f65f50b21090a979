/*
 * Tests the phone counsel screen, the solution and event detail screen that the "type" extra
 * switches, and the web shop WebView. The shop tests fetch the served page over HTTP with
 * URL.openStream and pull the first product link out with a regex. They push entries into
 * ShadowWebView history by hand to check how the back key is handled. For the file input they call
 * the WebChromeClient with a FileChooserParams stub and deliver the picker's result through the
 * activity shadow. Helpers build the SolutionActivity bundle, read the HTML last handed to
 * loadDataWithBaseURL and read a URL into a UTF-8 string.
 */
package com.telbetro.yinongbao_hd.expert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.telbetro.yinongbao_hd.AppTestBase;
import com.telbetro.yinongbao_hd.R;
import com.telbetro.yinongbao_hd.activity.SolutionActivity;
import com.telbetro.yinongbao_hd.activity.WebShopActivity;
import com.telbetro.yinongbao_hd.activity.counsel.PhoneCallActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Phone counsel, solutions and events, the web shop. */
public class CounselShopTest extends AppTestBase {
	@Test
	public void phoneCounselDialsEachHotline() {
		PhoneCallActivity phone = start(PhoneCallActivity.class, null);
		assertEquals("省内拨打：96318", text(phone, R.id.txt_96318_inpro));
		phone.findViewById(R.id.txt_96318_inpro).performClick();
		Intent call = next(phone);
		// The hotline opens as ACTION_VIEW on a tel: URI, so the dialer is shown and no call is
		// placed directly.
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		assertEquals("tel:96318", call.getDataString());
		phone.findViewById(R.id.txt_96318_outpro).performClick();
		assertEquals("tel:400-00-12345", next(phone).getDataString());
	}

	@Test
	public void solutionsAndEventsEachShowTheirOwnContent() {
		// Type 1 shows a solution and type 2 an event; the header title follows the type.
		SolutionActivity solution = solution(1);
		assertEquals("解决方案", text(solution, R.id.tv_header_title));
		assertEquals("设施蔬菜病虫害绿色防控解决方案", text(solution, R.id.tv_detail_title));
		// The body is loaded as HTML through loadDataWithBaseURL, so it is checked in the data the
		// shadow recorded.
		assertTrue(page(solution).data.contains("物理防治、生物防治为主"));
		SolutionActivity event = solution(2);
		assertEquals("活动", text(event, R.id.tv_header_title));
		assertEquals("益农宝专家下乡服务月活动", text(event, R.id.tv_detail_title));
		assertEquals("2016-07-05 09:00", text(event, R.id.tv_detail_date));
		assertTrue(page(event).data.contains("专家团队走进田间地头"));
		assertEquals(View.VISIBLE, event.findViewById(R.id.ll_bodyer).getVisibility());
	}

	@Test
	public void webShopLoadsTheServedPageFollowsLinksAndGoesBack() throws Exception {
		WebShopActivity shop = start(WebShopActivity.class, null);
		WebView web = shop.findViewById(R.id.webview_web_shop);
		ShadowWebView shadow = shadowOf(web);
		// The shop's start URL is the app_web_url string with "web_shop" appended.
		String home = shop.getString(R.string.app_web_url) + "web_shop";
		assertEquals(home, shadow.getLastLoadedUrl());
		// ShadowWebView renders nothing, so the page is fetched over HTTP to check its content.
		String html = fetch(home);
		assertTrue(html.contains("<title>农资商城</title>"));
		// Group 1 captures the relative href of product 1 and group 2 its link text.
		Matcher link = Pattern.compile("href=\"(web_shop\\?id=1)\"[^>]*>([^<]+)<").matcher(html);
		assertTrue(link.find());
		assertEquals("黄瓜种子 津优35", link.group(2));

		String product = new URL(new URL(home), link.group(1)).toString();
		// false means the WebView follows the product link itself rather than handing it to
		// another screen.
		assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, product));
		// Pushes home and then the product page, so there is one step to go back.
		shadow.pushEntryToHistory(home);
		shadow.pushEntryToHistory(product);
		String productPage = fetch(product);
		assertTrue(productPage.contains("<title>黄瓜种子 津优35</title>"));
		assertTrue(productPage.contains("<input type=\"file\""));

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press is consumed and returns the WebView to home.
		assertTrue(shop.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(home, web.getOriginalUrl());
		shop.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// Only the first press reached goBack; at the first history entry, back is not turned into
		// another goBack.
		assertEquals(1, shadow.getGoBackInvocations());
	}

	@Test
	public void webShopFileInputOpensTheChooserAndHandsThePickedFileToThePage() {
		WebShopActivity shop = start(WebShopActivity.class, null);
		WebView web = shop.findViewById(R.id.webview_web_shop);
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		// A one-element array holds what the callback receives, because a lambda can only capture
		// effectively final locals.
		Uri[][] got = new Uri[1][];
		ValueCallback<Uri[]> page = value -> got[0] = value;
		// true means the client kept the callback and will answer it later.
		assertTrue(chrome.onShowFileChooser(web, page, new Chooser()));
		Intent chooser = shadowOf(shop).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
		Uri picked = Uri.parse("content://media/external/images/1");
		// receiveResult routes the picked file to onActivityResult, which must pass it to the page
		// as the first element.
		shadowOf(shop).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(picked, got[0][0]);

		assertTrue(chrome.onShowFileChooser(web, page, new Chooser()));
		shadowOf(shop).receiveResult(shadowOf(shop).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// got[0] was filled before, so null here shows the cancelled pick also answered the
		// callback, with null.
		assertNull(got[0]);
	}

	// ---- helpers ----

	/** What a page's <input type="file"> asks the WebView for. */
	private static class Chooser extends WebChromeClient.FileChooserParams {
		@Override
		public int getMode() {
			return MODE_OPEN;
		}

		@Override
		public String[] getAcceptTypes() {
			return new String[] { "*/*" };
		}

		@Override
		public boolean isCaptureEnabled() {
			return false;
		}

		@Override
		public CharSequence getTitle() {
			return null;
		}

		@Override
		public String getFilenameHint() {
			return null;
		}

		@Override
		public Intent createIntent() {
			// Asks for any openable file type; the test checks only that the picker intent uses
			// ACTION_GET_CONTENT.
			return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
		}
	}

	/**
	 * Type 1 opens a solution and type 2 an event.
	 */
	private static SolutionActivity solution(int type) {
		Bundle b = new Bundle();
		b.putInt("type", type);
		return start(SolutionActivity.class, b);
	}

	private static ShadowWebView.LoadDataWithBaseURL page(SolutionActivity a) {
		// Returns the last loadDataWithBaseURL call the shadow recorded on the detail WebView.
		return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadDataWithBaseURL();
	}

	private static String fetch(String url) throws Exception {
		// try-with-resources closes the stream after the whole body is read as UTF-8.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
