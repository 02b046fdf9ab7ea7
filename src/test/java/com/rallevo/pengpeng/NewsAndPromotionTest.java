/*
 * Drives the home screen's news ticker, discount tile and banner pager through to the news list,
 * the promotion list, a promotion's detail and a branch screen, and checks the rows, texts and
 * pictures that come back. Each test starts from home() and follows every started screen with
 * follow. Lists and images load asynchronously, so results are polled with waitFor. The row
 * helpers come from RestaurantListTest.
 */
package com.rallevo.pengpeng;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static com.rallevo.pengpeng.RestaurantListTest.home;
import static com.rallevo.pengpeng.RestaurantListTest.pull;
import static com.rallevo.pengpeng.RestaurantListTest.refreshing;
import static com.rallevo.pengpeng.RestaurantListTest.row;
import static com.rallevo.pengpeng.RestaurantListTest.rows;
import static com.rallevo.pengpeng.RestaurantListTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The news ticker and list; the discount tile, the banners, promotions and their details. */
public class NewsAndPromotionTest extends ScreenTest {

	/**
	 * Returns the inner ListView only once exactly eight rows below the header have loaded, so
	 * callers can index rows straight away.
	 */
	private static ListView promotions(PromotionActivity screen) throws Exception {
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.promotion_list)).getRefreshableView();
		waitFor(() -> rows(list) == 8);
		return list;
	}

	@Test
	public void tickerOpensTheCitysNewsAndANewsItemItsBranch() throws Exception {
		HomeActivity2 home = home();
		click(home, R.id.flow_item);
		FlowerActivity news = follow(home, FlowerActivity.class);
		ListView list = (ListView) news.findViewById(R.id.flower_list);
		waitFor(() -> rows(list) == 6);
		assertEquals("沪香里(徐家汇店)上新油爆虾", row(list, 0, R.id.flower_title));
		assertEquals("江南小筑(人民广场店)开业啦", row(list, 4, R.id.flower_title));

		tap(list, 1);
		// The toast appears before the branch screen has started, so the started activity is
		// polled for instead of followed at once.
		assertEquals("正在加载餐厅", toast());
		waitFor(() -> shadowOf(news).peekNextStartedActivity() != null);
		BranchItemActivity branch = follow(news, BranchItemActivity.class);
		waitFor(() -> "蜀味轩(人民广场店)".equals(text(branch, R.id.branch_item_name)));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void discountTileListsPromotionsAndADetailItsBranches() throws Exception {
		HomeActivity2 home = home();
		click(home, R.id.group_item_discount);
		PromotionActivity screen = follow(home, PromotionActivity.class);
		ListView list = promotions(screen);
		// the rows ask for pictures in pixels: the screen less 46dp, by 80dp (2 pixels a dp here)
		String size = "_" + (screen.getResources().getDisplayMetrics().widthPixels - 92) + "_160_";
		// The size has to appear in a memory-cache key for an image fetched from the server's
		// image path, so the rows must have asked the loader for exactly that size; on a
		// 720-pixel-wide screen the key would hold _628_160_.
		waitFor(() -> ImageLoader.getInstance().getMemoryCache().keys().stream()
				.anyMatch(key -> key.startsWith(server.url() + "image/") && key.contains(size)));
		assertEquals("会员日满200减30", row(list, 4, R.id.promotion_title));
		// A pull reloads the first page. The wait advances the clock 100 ms on each poll until the
		// header loses its refreshing text, and the count must still be 8 rows afterwards.
		pull(list);
		waitFor(() -> {
			idleFor(100);
			return !refreshing(list);
		});
		assertEquals(8, rows(list));

		tap(list, 5);
		PromotionDetail detail = follow(screen, PromotionDetail.class);
		assertEquals("川菜季 新菜尝鲜", text(detail, R.id.promotion_title));
		assertEquals("2024.04.01-2030.12.31", text(detail, R.id.promotion_time));
		ImageView picture = (ImageView) detail.findViewById(R.id.promotion_img);
		// the server's placeholder for promotions is 320 x 120, the app's own 320 x 180
		waitFor(() -> {
			Drawable drawable = picture.getDrawable();
			Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
			// Comparing cross-products avoids division: a 320 x 120 bitmap gives 38400 on both
			// sides, while a 320 x 180 one gives 38400 against 57600, so the wait continues.
			return bitmap != null && bitmap.getWidth() * 120 == bitmap.getHeight() * 320;
		});
		ViewGroup branches = (ViewGroup) detail.findViewById(R.id.resurant_list);
		// The detail holds its branches as plain child views, not list rows, so the second branch
		// is clicked directly.
		assertEquals(3, branches.getChildCount());
		assertEquals("蜀味轩(田林店)", ((TextView) branches.getChildAt(1).findViewById(R.id.branch_name)).getText());

		branches.getChildAt(1).performClick();
		BranchItemActivity branch = follow(detail, BranchItemActivity.class);
		waitFor(() -> "蜀味轩(田林店)".equals(text(branch, R.id.branch_item_name)));
	}

	@Test
	public void bannerOpensThePromotions() throws Exception {
		HomeActivity2 home = home();
		ViewPager banners = (ViewPager) home.findViewById(R.id.ads_pager);
		// The wait needs a page view inside the pager as well as the count of three, because
		// findViewById returns null until a page has been added.
		waitFor(() -> banners.getAdapter().getCount() == 3 && banners.findViewById(R.id.ad_img) != null);
		View picture = banners.findViewById(R.id.ad_img);
		assertNotNull(picture);
		picture.performClick();
		// the list holds the banner's own promotion too
		ListView list = promotions(follow(home, PromotionActivity.class));
		assertEquals("新店开业 全场八折", row(list, 1, R.id.promotion_title));
	}
}
