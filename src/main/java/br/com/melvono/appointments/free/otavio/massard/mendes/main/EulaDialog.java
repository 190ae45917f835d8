/*
 * Shows a licence agreement once per install and records acceptance in its own "eula" preferences
 * file. The Accept, Refuse and Cancel listeners call back into saveEulaAccepted and
 * finishActivity.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

class EulaDialog {

	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Returns true only when the flag is already stored. Otherwise it shows the dialog and returns
	 * false at once, and acceptance arrives later through EulaAcceptListener.
	 */
	static boolean ensureEulaAccepted(Activity activity) {
		boolean isEulaAccepted = true;

		SharedPreferences preferences = activity.getSharedPreferences("eula",
				Context.MODE_PRIVATE);
		boolean isEulaAlreadyAccepted = preferences.getBoolean(
				"eula.accepted", false);
		if (!isEulaAlreadyAccepted) {
			isEulaAccepted = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.eula_title);
			// A cancel, for example the back key, goes to EulaCancelListener, which finishes the
			// activity instead of leaving it without acceptance.
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.eula_accept,
					new EulaAcceptListener(preferences, activity));
			builder.setNegativeButton(R.string.eula_refuse,
					new EulaRefuseListener(activity));
			builder.setOnCancelListener(new EulaCancelListener(activity));
			// Swallows the search key so that it cannot interfere with the dialog.
			builder.setOnKeyListener(new SearchKeyBlocker());
			// If the asset cannot be read, the message is empty but the dialog is still shown.
			builder.setMessage(readEulaText(activity));
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		return isEulaAccepted;
	}

	static void saveEulaAccepted(SharedPreferences preferences) {
		// Commits synchronously, so the flag is on disk before the accept callback runs.
		preferences.edit().putBoolean("eula.accepted", true).commit();
	}

	static void finishActivity(Activity activity) {
		activity.finish();
	}

	/**
	 * Reads the "EULA" asset line by line and ends every line with '\n'. Any IOException leaves
	 * the result as the empty string, because it is replaced only after the whole loop finishes.
	 */
	private static CharSequence readEulaText(Activity activity) {
		CharSequence result = "";
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(activity.getAssets()
					.open("EULA")));
			String line;
			StringBuilder builder = new StringBuilder();
			while ((line = in.readLine()) != null) {
				builder.append(line).append('\n');
			}
			result = builder;
		} catch (IOException e) {
			// ignore
		} finally {
			// Runs whether reading succeeded or not; a null reader from a failed open is skipped.
			closeQuietly(in);
		}
		return result;
	}
}
