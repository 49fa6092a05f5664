/*
 * Drives the company screens through Robolectric: the company list EnterpriseNumberActivity, a
 * company page, its full product list and a product page. The list is opened straight by intent
 * through companies(). The tests read rows and texts through Subscribe and App and wait on the
 * backend with Backend.settle and Backend.await. The first test follows a company while signed in
 * and checks the change on the list that is still open underneath. The second makes page loads
 * fail, offline or through a replaced error response, and checks that the next pull asks for the
 * same page. The third runs as a guest on a company with no news, products or phone.
 */
package com.priderel.app.subscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.AllproductActivity;
import com.priderel.app.infox.activity.CompanyPagesActivity;
import com.priderel.app.infox.activity.EnterpriseNumberActivity;
import com.priderel.app.infox.activity.LoginActivity;
import com.priderel.app.infox.activity.ProductInforActivity;
import com.priderel.app.infox.myview.HorizontialListView;
import com.priderel.app.testing.App;
import com.priderel.app.testing.Backend;
import com.priderel.app.testing.ShadowSdkSandboxActivityAuthority;

import backend.Fail;

/**
 * Companies: the company list (企业号; its opener in the circle page is still "建设中", so it is started as the
 * app would start it), a company's page, following it, its products and a product's page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public class CompanyPagesTest {
	private static final int COMPANIES = R.id.enterprisenumberlistView;

	/**
	 * App.open creates and resumes the list and settles the backend, so its first page is loaded
	 * when this returns.
	 */
	private static Activity companies() throws Exception {
		return App.open(new Intent(RuntimeEnvironment.getApplication(), EnterpriseNumberActivity.class));
	}

	@Test
	public void aCompanyShowsItsNewsAndProductsAndCanBeFollowed() throws Exception {
		// Called for its effect: a fresh member is signed in before the list opens; the returned
		// main screen is not needed.
		Subscribe.signedInMainScreen();
		Activity list = companies();
		assertEquals(10, Subscribe.rows(list, COMPANIES).size());
		// Text index 2 of row 0 reads like "订阅人数：532"; Subscribe.number keeps only the digits,
		// giving the bare count the company page must show.
		int followers = Subscribe.number(Subscribe.rows(list, COMPANIES).get(0).get(2));
		Subscribe.tapRow(list, COMPANIES, 0);
		Activity company = App.next(list);
		assertTrue(company instanceof CompanyPagesActivity);
		assertEquals("绿丰农业", App.text(company, R.id.nameOfEnterprise));
		assertEquals("绿色丰收，品质之选", App.text(company, R.id.enterpriseSlogan));
		assertEquals(String.valueOf(followers), App.text(company, R.id.companyPagesSubscribeNumber));
		assertEquals(10, Subscribe.rows(company, R.id.companyPagesActivityNewslist).size());
		// The main-products strip is kept for the end of the test, where its first tile is tapped.
		HorizontialListView strip = company.findViewById(R.id.MainProductsListView);
		// relativeLayout2 is shown for this company, which has products; the third test sees it
		// GONE for a company without any.
		assertEquals(View.VISIBLE, company.findViewById(R.id.relativeLayout2).getVisibility());
		assertEquals(10, strip.getAdapter().getCount());

		// textView1 is the follow button; after a successful tap it reads 取消订阅.
		company.findViewById(R.id.textView1).performClick();
		Backend.settle();
		assertEquals("取消订阅", App.text(company, R.id.textView1));
		// The list activity is still alive under the company page and reloads itself. The test
		// waits until row 0 carries 已订阅, then expects the count in that row one higher, e.g.
		// 订阅人数：533 from 532.
		Backend.await("the company list reloaded", () -> Subscribe.rows(list, COMPANIES).get(0).contains("已订阅"));
		assertEquals(Arrays.asList("绿丰农业", "专注高效复合肥与水溶肥研发生产。", "订阅人数：" + (followers + 1), "已订阅"),
				Subscribe.rows(list, COMPANIES).get(0));

		// servicrPhone starts ACTION_DIAL with a tel: URI, which opens the dialer with the number
		// rather than placing the call.
		company.findViewById(R.id.servicrPhone).performClick();
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:027-88886666", dial.getData().toString());

		// textView3 opens AllproductActivity with the company's products, 10 to a page.
		company.findViewById(R.id.textView3).performClick();
		Activity all = App.next(company);
		assertTrue(all instanceof AllproductActivity);
		assertEquals(10, Subscribe.rows(all, R.id.id_product_listview).size());
		// One pull-up appends the second page; row 11 is the last of the 12, and tapping it opens
		// that product's page.
		Subscribe.pullUp(all, R.id.id_product_listview);
		assertEquals(Arrays.asList("磷酸二氢钾", "叶面喷施，促进开花结果"), Subscribe.rows(all, R.id.id_product_listview).get(11));
		Subscribe.tapRow(all, R.id.id_product_listview, 11);
		Activity product = App.next(all);
		assertTrue(product instanceof ProductInforActivity);
		assertEquals("磷酸二氢钾", App.text(product, R.id.id_product_title));
		assertEquals("叶面喷施，促进开花结果", App.text(product, R.id.id_product_introduce));
		// The product page shows two images in its strip and loads its description into the
		// WebView as data, checked through Robolectric's record of the last loadDataWithBaseURL
		// call.
		assertEquals(2, ((HorizontialListView) product.findViewById(R.id.productinfoImglist)).getAdapter().getCount());
		assertTrue(shadowOf((WebView) product.findViewById(R.id.id_product_webview)).getLastLoadDataWithBaseURL().data
				.contains("叶面喷施"));

		// A tile is built straight from the strip's adapter and clicked; the test only reads the
		// started intent, which must name ProductInforActivity with product id 801.
		strip.getAdapter().getView(0, null, strip).performClick();
		Intent tile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ProductInforActivity.class.getName(), tile.getComponent().getClassName());
		assertEquals("801", tile.getStringExtra("id"));
	}

	@Test
	public void aPageThatFailedToLoadIsAskedForAgain() throws Exception {
		App.mainScreen();
		Activity list = companies();
		// loadNext calls the list's pull-up listener directly through reflection. Offline it
		// fails, so the second call must bring the same second page, and the list ends with 11
		// rows: page one's 10 plus page two's 1.
		Backend.offline(() -> App.loadNext(list.findViewById(COMPANIES)));
		App.loadNext(list.findViewById(COMPANIES));
		assertEquals(11, Subscribe.rows(list, COMPANIES).size());

		Subscribe.tapRow(list, COMPANIES, 0);
		Activity company = App.next(list);
		company.findViewById(R.id.textView3).performClick();
		Activity all = App.next(company);
		Backend.offline(() -> Subscribe.pullUp(all, R.id.id_product_listview));
		// Here the server answers but reports Fail.INVALID with 服务器忙 for the products endpoint;
		// removing the replacement in finally keeps it from reaching later requests or tests.
		Backend.server().replaced.put("enterprise/products", c -> {
			throw new Fail(Fail.INVALID, "服务器忙");
		});
		try {
			Subscribe.pullUp(all, R.id.id_product_listview);
		} finally {
			Backend.server().replaced.remove("enterprise/products");
		}
		// After two failed pulls, one offline and one rejected, 12 rows means the second page was
		// loaded exactly once, neither skipped nor doubled.
		Subscribe.pullUp(all, R.id.id_product_listview);
		assertEquals(12, Subscribe.rows(all, R.id.id_product_listview).size());
	}

	@Test
	public void aCompanyWithoutNewsProductsOrPhoneAndAGuestsFollow() throws Exception {
		App.mainScreen();
		Activity list = companies();
		// Row 4 of the list is 康牧饲料, a company with no news, no products and no service phone; no
		// member is signed in.
		Subscribe.tapRow(list, COMPANIES, 4);
		Activity company = App.next(list);
		assertEquals("康牧饲料", App.text(company, R.id.nameOfEnterprise));
		assertEquals(View.GONE, company.findViewById(R.id.relativeLayout2).getVisibility());
		assertEquals(0, Subscribe.rows(company, R.id.companyPagesActivityNewslist).size());
		assertTrue(App.texts(company.findViewById(R.id.companyPagesActivityNewslist)).contains("暂无数据"));
		company.findViewById(R.id.servicrPhone).performClick();
		// With no phone number the tap shows this toast instead of starting the dialer.
		assertEquals("该企业暂无客服电话", ShadowToast.getTextOfLatestToast());

		// As a guest the follow tap starts LoginActivity, and the button keeps 订阅.
		company.findViewById(R.id.textView1).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertEquals("订阅", App.text(company, R.id.textView1));
	}
}
