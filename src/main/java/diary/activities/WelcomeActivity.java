/*
 * Runs a six-slide onboarding pager with a row of dot indicators and Skip and Next buttons, and
 * hands off to HomeActivity when the user skips or moves past the last slide. onCreate fills the
 * slide layout list, draws the dots for page 0, makes the status bar transparent, and attaches the
 * adapter and the page listener. Each page selection redraws the dots and, on the last slide,
 * relabels Next and hides Skip. The layouts array sets the number of dots, the adapter's page
 * count and the Next check, so it must be filled before addBottomDots and setAdapter run.
 */
package diary.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import diary.R;
import diary.plus.plus.MyApp;

public class WelcomeActivity extends MyBaseActivity {

	private ViewPager viewPager;
	private LinearLayout dotsLayout;
	private Button btnSkip, btnNext;
	private int[] layouts;
	Animation fadeInAnim;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView below, because Android rejects window features requested
		// after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		activityName = WelcomeActivity.class.getSimpleName();

		// laying the content out behind the status bar
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		setContentView(R.layout.activity_welcome);

		fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);

		viewPager = findViewById(R.id.view_pager);
		dotsLayout = findViewById(R.id.layoutDots);
		btnSkip = findViewById(R.id.btn_skip);
		btnNext = findViewById(R.id.btn_next);

		// layouts of all welcome sliders
		layouts = new int[]{
				R.layout.welcome_slide1,
				R.layout.welcome_slide2,
				R.layout.welcome_slide3,
				R.layout.welcome_slide4,
				R.layout.welcome_slide5,
				R.layout.welcome_slide6};

		// adding bottom dots
		addBottomDots(0);

		// making notification bar transparent
		changeStatusBarColor();

		MyViewPagerAdapter myViewPagerAdapter = new MyViewPagerAdapter();
		viewPager.setAdapter(myViewPagerAdapter);
		viewPager.addOnPageChangeListener(viewPagerPageChangeListener);

		btnSkip.setOnClickListener(view -> launchHomeScreen());

		// getItem(+1) is the index one past the current page. From page 4 it gives 5, which is
		// below the six slides, so the pager moves on. From page 5 it gives 6, so the home screen
		// opens instead.
		btnNext.setOnClickListener(view -> {
			// checking for last page
			// if last page home screen will be launched
			int current = getItem(+1);
			if (current < layouts.length) {
				// move to next screen
				viewPager.setCurrentItem(current);
			} else {
				launchHomeScreen();
			}
		});
	}

	/**
	 * Rebuilds every dot on each call, and removeAllViews stops dots from piling up across page
	 * changes. Both colour arrays are indexed by the page, so each needs at least as many entries
	 * as there are slides. All dots first take the page's inactive colour, then the current dot
	 * gets the active colour.
	 */
	private void addBottomDots(int currentPage) {
		TextView[] dots = new TextView[layouts.length];

		int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
		int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);

		dotsLayout.removeAllViews();
		for (int i = 0; i < dots.length; i++) {
			dots[i] = new TextView(this);
			dots[i].setText(Html.fromHtml("&#8226;"));
			dots[i].setTextSize(35);
			dots[i].setTextColor(colorsInactive[currentPage]);
			dotsLayout.addView(dots[i]);
		}

		// Guards the indexing when there are no slides; otherwise currentPage must be below the
		// slide count.
		if (dots.length > 0)
			dots[currentPage].setTextColor(colorsActive[currentPage]);
	}

	private int getItem(int i) {
		return viewPager.getCurrentItem() + i;
	}

	/**
	 * finish removes the welcome screen, so going back from home does not return to it.
	 */
	private void launchHomeScreen() {
		startActivity(new Intent(WelcomeActivity.this, HomeActivity.class));
		finish();
	}

	//	viewpager change listener
	ViewPager.OnPageChangeListener viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			addBottomDots(position);

			// changing the next button text
			if (position == layouts.length - 1) {
				// last page, the button starts the app
				btnNext.setText(getString(R.string.start));
				btnSkip.setVisibility(View.GONE);
			} else {
				// still pages are left
				btnNext.setText(getString(R.string.next));
				btnSkip.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	};

	/**
	 * Making notification bar transparent
	 */
	private void changeStatusBarColor() {
		Window window = getWindow();
		// Without this flag the window does not draw the status bar background, and the colour set
		// next has no effect.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.TRANSPARENT);
	}

	/**
	 * View pager adapter
	 */
	public class MyViewPagerAdapter extends PagerAdapter {

		MyViewPagerAdapter() {
		}

		@NonNull
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(layouts[position], container, false);

			// Index 5 is welcome_slide6, the last slide. Its own start button opens home just as
			// Next does on that page.
			if (position == 5) {
				// showing the fingerprint variant when the hardware is available
				if (MyApp.isFingerprintHardwareEnabled()) {
					((ImageView) view.findViewById(R.id.intro_lock_img)).setImageResource(R.drawable.intro_fingerprint);
					((TextView) view.findViewById(R.id.intro_lock_desc)).setText(getString(R.string.slide_6_desc_fingerprint));
				}

				((Button) view.findViewById(R.id.startFromIntroButton)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						launchHomeScreen();
					}
				});
			}

			// The view was inflated without being attached, so it is added here. Returning it
			// makes the view itself the page key, which isViewFromObject compares by identity.
			container.addView(view);

			return view;
		}

		@Override
		public int getCount() {
			return layouts.length;
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object obj) {
			return view == obj;
		}


		@Override
		public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
			View view = (View) object;
			container.removeView(view);
		}
	}

}
