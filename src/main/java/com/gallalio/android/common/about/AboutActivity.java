package com.gallalio.android.common.about;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

public class AboutActivity extends Activity implements View.OnClickListener {

	private Button marketButton;
	private Button websiteButton;
	private Button donateButton;
	private Button closeButton;

	private TextView titleView;
	private TextView descriptionView;
	private TextView versionView;

	/**
	 * appNameRes and appIconRes are resource ids, resolved only when the screen is created.
	 */
	public static void start(Context ct, int appNameRes, int appIconRes) {
		Intent intent = new Intent(ct, AboutActivity.class);
		intent.putExtra("app_icon", appIconRes);
		intent.putExtra("app_name", appNameRes);
		String ver = "";
		try {
			// A failed package lookup leaves ver empty instead of aborting the launch.
			ver = ct.getPackageManager().getPackageInfo(ct.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		// app_ver is always put, even as "", because onCreate finishes at once when that extra is
		// missing.
		if (ver == null || ver.length() <= 0) {
			ver = "";
		}
		intent.putExtra("app_ver", ver);
		ct.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Any failure, such as no app able to open a link, is swallowed before finish(), so the
		// screen stays open.
		try {
			if (v == marketButton) {
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// Opens the store page through a market: URI in a separate task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return;
			} else if (v == websiteButton) {
				Uri uri = Uri.parse("http://www.website.example/");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				return;
			} else if (v == donateButton) {
				Uri uri = Uri.parse(
						"https://www.paypal.com/cgi-bin/webscr?cmd=_xclick&business=developer@mail.example&item_name=Donate");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} else if (v != closeButton) {
				return;
			}
			// Reached only by the donate and close buttons: market and website return first, and
			// any other view returns early, so donating also closes this screen.
			finish();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);

		Intent intent = getIntent();
		// Covers launches that bypass start(); without these extras there is nothing to show.
		if (intent == null || !intent.hasExtra("app_name") || !intent.hasExtra("app_icon")
				|| !intent.hasExtra("app_ver")) {
			finish();
			return;
		}

		marketButton = findViewById(R.id.marketButton);
		websiteButton = findViewById(R.id.websiteButton);
		donateButton = findViewById(R.id.donateButton);
		closeButton = findViewById(R.id.closeButton);

		titleView = findViewById(R.id.titleView);
		descriptionView = findViewById(R.id.descriptionView);
		versionView = findViewById(R.id.versionView);

		marketButton.setOnClickListener(this);
		websiteButton.setOnClickListener(this);
		donateButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);

		String appName = getString(
				intent.getIntExtra("app_name", R.string.app_name));

		// setCompoundDrawables uses the drawable's bounds as they are, so the icon is sized to its
		// minimum width and height first.
		Drawable appIcon = getResources().getDrawable(intent.getIntExtra("app_icon", R.drawable.ic_launcher));
		appIcon.setBounds(0, 0, appIcon.getMinimumWidth(), appIcon.getMinimumHeight());

		titleView.setText(appName);
		titleView.setCompoundDrawables(appIcon, null, null, null);

		// The layout's own text is a format string; its placeholder receives the app name, and the
		// next line does the same with the version.
		descriptionView.setText(String.format(descriptionView.getText().toString(), appName));
		versionView.setText(String.format(versionView.getText().toString(), intent.getStringExtra("app_ver")));

		TextView textView = findViewById(R.id.copyrightView);

		textView.setText(String.format(getString(R.string.app_copyright),
				Calendar.getInstance().get(Calendar.YEAR)));

		// Optional window brightness override, which start() never adds, so only callers building
		// their own intent use it.
		if (intent.hasExtra("app_Brightness")) {
			WindowManager.LayoutParams layout = getWindow().getAttributes();
			layout.screenBrightness = intent.getFloatExtra("app_Brightness", layout.screenBrightness);
			getWindow().setAttributes(layout);
		}
	}

}
