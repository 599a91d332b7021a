/*
 * Sets up the image loader and the EllaDexRunner, then waits for the runner to report it is
 * initialised before showing anything. At that point it may reset Facebook, finds the root
 * section, puts that section's SubMenuFragment into layout1 and may open the Facebook login. A
 * separate listener shows a dialog when a login fails with a message.
 */
package com.elladex.android.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.elladex.android.Constants;
import com.elladex.android.EllaDexRunner;
import com.elladex.android.Globals;
import com.elladex.android.R;
import com.elladex.android.entities.Section;
import com.elladex.android.helpers.AppSettings;
import com.elladex.android.helpers.Predicate;
import com.elladex.android.interfaces.IPredicate;

/**
 * The app's start: runs the preflight, then shows the root section's sub-menu.
 */
public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_fragment);

		// Initialised before the runner and its listeners, so it is ready by the time the first
		// fragment is shown.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		final EllaDexRunner runner = EllaDexRunner.getInstance();
		runner.init(getApplicationContext());
		// A failed login reports its message here (e.g. the duplicate email one).
		runner.addAuthenticationListener(new EllaDexRunner.AuthenticationListener() {
			@Override
			public void onAuthenticationStateChanged(boolean isLoggedIn, int resourceId) {
				// Only a logged-out state that carries a string resource shows a dialog; a
				// resourceId of 0 means there is no message.
				if (!isLoggedIn && resourceId != 0) {
					new AlertDialog.Builder(MainActivity.this).setMessage(resourceId)
							.setPositiveButton(R.string.alert_button_ok, null).show();
				}
			}
		});
		runner.addRunnerListener(new EllaDexRunner.RunnerListener() {
			@Override
			public void onInitialised() {
				// Without sections there is no root to show, and a finishing activity must not
				// start fragment work.
				if (runner.getSections() == null || isFinishing()) return;

				// The reset flag is read once and reused below, so a reset also forces the login
				// screen.
				boolean reset = AppSettings.getSettingBoolean(Constants.SETTINGS_RESET_FACEBOOK, runner.getSettings());
				if (reset) {
					runner.getFB().resetFacebook();
				}

				Section root = Predicate.select(runner.getSections(), new IPredicate<Section>() {
					@Override
					public boolean apply(Section section) {
						// The root section is the one whose parent id is -1, and its SectionId
						// keys the first sub-menu.
						return section.ParentSectionId == -1;
					}
				});
				Bundle args = new Bundle();
				args.putInt(SubMenuFragment.EXTRA_SUBMENU_SECTIONID, root.SectionId);
				args.putBoolean("com.elladex.SHOW_ADVERT", root.ShowAdvert);
				Fragment fragment = Fragment.instantiate(MainActivity.this, SubMenuFragment.class.getName(), args);
				// commitAllowingStateLoss is used because the callback can arrive after the
				// activity's state is saved, where a plain commit would throw
				// IllegalStateException.
				getSupportFragmentManager().beginTransaction().replace(R.id.layout1, fragment).commitAllowingStateLoss();

				// The login screen opens only when the setting allows it and either Facebook was
				// just reset or Globals holds no user.
				if (AppSettings.getShowLoginAtLaunch() && (reset || Globals.User == null)) {
					startActivity(new Intent(MainActivity.this, FacebookLoginActivity.class));
				}
			}
		});
	}
}
