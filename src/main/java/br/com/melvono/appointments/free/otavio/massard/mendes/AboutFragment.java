package br.com.melvono.appointments.free.otavio.massard.mendes;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.Calendar;

public class AboutFragment extends SherlockFragment {

	private String buildCopyrightText() {
		String text = getString(R.string.about_screen_copyright);

		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		if (year > 2011) {
			text += "-" + year;
		}

		return text;
	}

	/**
	 * Reads versionName from the package manager for this app's own package; if the lookup fails,
	 * the trace is printed and an empty string is returned, so the version line shows only the
	 * resource's own text.
	 */
	private String getVersionName() {
		String versionName = "";
		try {
			Activity currentActivity = getActivity();
			String packName = currentActivity.getPackageName();
			PackageInfo packInfo = currentActivity.getPackageManager().getPackageInfo(packName, 0);
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// getView returns the view built in onCreateView, which has already run at this point;
		// every lookup below depends on it.
		View rootView = getView();

		AssetManager assets = getActivity().getAssets();
		Typeface typeLight = Typeface.createFromAsset(assets, "ClearfaceGothicLTStd-Light.otf");

		TextView textVersion = (TextView) rootView.findViewById(R.aboutActivity.version);
		textVersion.setText(getString(R.string.about_screen_version, getVersionName()));
		textVersion.setTypeface(typeLight);

		TextView textPlataform = (TextView) rootView.findViewById(R.aboutActivity.plataform);
		textPlataform.setTypeface(typeLight);

		TextView textCopyright = (TextView) rootView.findViewById(R.aboutActivity.copyright);
		textCopyright.setText(buildCopyrightText());
		textCopyright.setTypeface(typeLight);

		TextView textRights = (TextView) rootView.findViewById(R.aboutActivity.rights);
		textRights.setTypeface(typeLight);

		TextView textFirstCredit = (TextView) rootView.findViewById(R.aboutActivity.otavio);
		textFirstCredit.setTypeface(typeLight);

		TextView textSecondCredit = (TextView) rootView.findViewById(R.aboutActivity.vitor);
		textSecondCredit.setTypeface(typeLight);

		TextView textCountry = (TextView) rootView.findViewById(R.aboutActivity.country);
		textCountry.setTypeface(typeLight);

		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflates with no parent and attachToRoot false, because the fragment manager attaches
		// the returned view itself.
		return inflater.inflate(R.layout.about_fragment, null, false);
	}
	
}
