/*
 * Drives a step-by-step text-to-speech setup dialog. show builds a non-cancelable dialog from a
 * layout, binds its views into fields and hands off to one step method, which sets the title, the
 * message and the Next button's action. Steps let the user pick a language from a spinner and
 * store it in the "file" preferences under "Language", check free storage and start a voice
 * download, or open system settings or an installer. Many paths end in close(true), which
 * dismisses the dialog and asks the callback to run its page check. The step methods use the bound
 * views, so show must run first.
 */
package com.telbemex.w4b.businessforwhatsapp.reader;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbemex.w4b.businessforwhatsapp.R;
import com.telbemex.w4b.businessforwhatsapp.reader.Activitys.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class TtsSetupDialog {
	private ArrayList<Locale> locales;
	public ProgressDialog dialog;
	private Spinner languageSpinner;
	private TextView messageView;
	private TextView titleView;
	private ImageView imageView;
	private Button backButton;
	private Button nextButton;
	public TroubleshootingChecker callback;
	public VoiceDataManager languageDownloader;
	private Context context;
	private AlertDialog confirmDialog;
	String hebrewUpgradedName = "1.1";

	public TtsSetupDialog(Context context) {
		this.context = context;
	}

	/**
	 * Steps 1 to 6 and 8 each have a screen; any other number runs no step method and leaves the
	 * layout as inflated.
	 */
	private void showStep(int step) {
		switch (step) {
			case 1:
				showWelcomeStep();
				break;
			case 2:
				showLanguageStep();
				break;
			case 3:
				showDownloadLanguageStep();
				break;
			case 4:
				showInstallLanguageStep();
				break;
			case 5:
				showSetNewTtsStep();
				break;
			case 6:
				showNotificationStep();
				break;
			case 8:
				showGoogleTtsStep();
				break;

		}
	}

	private void showGoogleTtsStep() {
		titleView.setText(R.string.restore_google_tts_engine);
		messageView.setText(R.string.you_chose_a_new_language);
		nextButton.setText(R.string.set);
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(R.drawable.tts_google);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReaderUtils.openNotificationSettings(context);

			}
		});

	}

	private void showSetNewTtsStep() {
		titleView.setText(R.string.set_new_tts_engine);
		messageView.setText(R.string.set_tts_engine_message);
		nextButton.setText(R.string.set);
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(R.drawable.notification);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReaderUtils.openNotificationSettings(context);

			}
		});
	}

	private void showInstallLanguageStep() {
		titleView.setText(R.string.install_language_app);
		messageView.setText(R.string.install_language_app_message);
		nextButton.setText(R.string.install);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReaderUtils.openVocalizerInstall(context);
			}
		});

	}

	/**
	 * Next first makes sure external storage may be written, then compares free space with what
	 * the stored language still needs.
	 */
	private void showDownloadLanguageStep() {
		titleView.setText(R.string.download_language);
		messageView.setText(R.string.download_language_massage);
		nextButton.setText(R.string.download);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						&& android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					// This branch only asks for the permission and does not start the download, so
					// the user presses again after granting it. The cast requires context to be a
					// MainActivity.
					ActivityCompat.requestPermissions((MainActivity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.PERMISSION_REQUEST_CODE);
				} else {

					// Get the current selected language
					final SharedPreferences sharedPreferences = context.getSharedPreferences("file", Context.MODE_PRIVATE);
					String language = sharedPreferences.getString("Language", "1.1");
					StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
					long bytesAvailable = stat.getAvailableBytes();

					Log.d("1.1", "1.1");
					// A fixed 5023000 bytes is added to the bytes still missing for the stored
					// language.
					long freeSpaceNeeded = 5023000 + VoiceDataManager.getMissingBytes(language);
					Log.d("Memory need", "freeSpaceNeeded" + freeSpaceNeeded + ", freeSpaceInSDcard" + bytesAvailable);

					if (bytesAvailable < freeSpaceNeeded) {


						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.insufficient_memory);

						// Sizes are shown in whole MB by integer division, so 3000000 bytes shows
						// as 2 MB.
						builder.setMessage(context.getString(R.string.insufficient_memory_in_the_sdcard_) + "\n" + context.getString(R.string.free_memory_in_sd_card_) + bytesAvailable / 1048576 + " MB" + "\n" + context.getString(R.string.the_language_requires_) + freeSpaceNeeded / 1048576 + " MB" + "\n\n" + context.getString(R.string.please_try_to_remove))
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override

									public void onClick(DialogInterface dialog, int which) {
										confirmDialog.dismiss();

									}
								});

						confirmDialog = builder.create();
						confirmDialog.show();
					} else {
						// With enough space the download starts and callback is passed along; this
						// dialog stays open.
						languageDownloader = new VoiceDataManager(language);
						languageDownloader.startDownload(context, callback);
					}

				}
			}
		});
	}

	private void showNotificationStep() {
		titleView.setText(R.string.notification_reader);
		messageView.setText(R.string.notification_message);
		imageView.setVisibility(View.VISIBLE);
		imageView.setImageResource(R.drawable.notification);
		nextButton.setText(R.string.set);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReaderUtils.openNotificationListenerSettings(context);
			}
		});

	}

	/**
	 * The Back button is labeled Cancel here and is shown only while
	 * TroubleshootingChecker.isChecking is set.
	 */
	private void showLanguageStep() {
		titleView.setText(R.string.language);
		messageView.setText(R.string.language_message);
		languageSpinner.setVisibility(View.VISIBLE);
		if (TroubleshootingChecker.isChecking) {
			backButton.setVisibility(View.VISIBLE);
			backButton.setText(R.string.cancel);
		} else
			backButton.setVisibility(View.GONE);

		loadLanguages();

		languageSpinner.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
				return false;
			}
		});

		languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

				// Position 0 of the sorted list keeps Next disabled.
				if (position == 0) {
					nextButton.setEnabled(false);
				} else {
					nextButton.setEnabled(true);
				}

			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TroubleshootingChecker.isChecking = false;
				SharedPreferences sp = context.getSharedPreferences("file", Context.MODE_PRIVATE);
				SharedPreferences.Editor spe = sp.edit();
				String storedLanguage = "1.1";
				// The spinner shows display names, and Hebrew has two names for one locale, so the
				// choice is mapped back by comparing names rather than by position.
				String selectedName = (String) languageSpinner.getSelectedItem();

				for (Locale locale : locales) {
					 String localName = locale.getDisplayName();
					String newName = locale.getDisplayName();
					// For Hebrew, localName becomes the lite label and newName the upgraded label;
					// for other locales both stay the plain display name.
					if (locale.toString().contains("iw_IL")) {
						localName = locale.getDisplayName().replaceAll("\\(.*\\)", context.getString(R.string._lite_50mb_));
						newName = locale.getDisplayName().replaceAll("\\(.*\\)", context.getString(R.string._upgraded_280mb_));
					}
					if (!localName.equals(selectedName)) {
						if(!newName.equals(selectedName))
							continue;
						else{
							// The upgraded Hebrew choice is only recorded here, and the loop goes
							// on.
							storedLanguage = locale.toString()+"~P";
						}
					}

					else {

						String languageCode = locale.toString();
						if(locale.toString().equals("iw_IL")){
							languageCode = locale.toString();
						}
						// Plain and lite choices store the bare locale code, such as "iw_IL" for
						// lite Hebrew, and apply the settings at once.
						spe.putString("Language", languageCode);
						spe.apply();
						WhatsappAnnouncer.applySettings(sp);

						boolean filesFound = new File(
								Environment.getExternalStorageDirectory() + File.separator + "VocalizerEX").isDirectory();
						// Without a VocalizerEX folder the page check runs here at once. Otherwise the
						// remove-old-files prompt is shown, and the check runs after either answer.
						if (!filesFound) {
							TtsSetupDialog.this.close(true);
							return;
						}

						final AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
						alertbox.setTitle(R.string.remove_old_language_files);

						alertbox.setMessage(R.string.the_old_speaking_language_remove)
								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Deletes the folder through a shell rm -r; any
										// IOException is ignored.
										boolean filesFound = new File(
												Environment.getExternalStorageDirectory() + File.separator + "VocalizerEX").exists();
										if (filesFound) {

											try {
												Runtime.getRuntime().exec("rm -r " + Environment.getExternalStorageDirectory() + File.separator + "VocalizerEX");
											} catch (IOException e1) {

											}
										}
										// Also removes the installed speech package when it is
										// present.
										if (ReaderUtils.isPackageInstalled("vocalizer_e.tts", context)) {
											ReaderUtils.uninstallPackage(context, "vocalizer_e.tts");
										}

										confirmDialog.dismiss();
										TtsSetupDialog.this.close(true);

									}
								})
								.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										//  Action for 'NO' Button
										TtsSetupDialog.this.close(true);

									}
								});

						confirmDialog = alertbox.create();
						confirmDialog.show();

						return;
					}


				}
				// Reached only when no plain name matched. storedLanguage holds the "~P" code if
				// the upgraded Hebrew name matched, otherwise the "1.1" default.
				spe.putString("Language", storedLanguage);
				spe.apply();
				WhatsappAnnouncer.applySettings(sp);

				TtsSetupDialog.this.close(true);



			}
		});


	}

	/**
	 * Next only closes the dialog and runs the page check.
	 */
	private void showWelcomeStep() {
		titleView.setText(R.string.welcome);
		messageView.setText(R.string.messgae_welcome);
		backButton.setVisibility(View.GONE);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TtsSetupDialog.this.close(true);

			}
		});

	}

	/**
	 * Builds the spinner list from installed locales that appear in the comma-delimited list.
	 * Wrapping each code in commas makes the match exact, so "en" alone would not match ",en_US,".
	 * Then adds a prompt item, sorts the list and preselects the entry for the stored language.
	 */
	public void loadLanguages() {

		Locale[] availableLocales = Locale.getAvailableLocales();
		ArrayList<String> list = new ArrayList<String>();
		locales = new ArrayList<Locale>();
		final SharedPreferences sharedPreferences = context.getSharedPreferences("file", Context.MODE_PRIVATE);
		String language = sharedPreferences.getString("Language", "1.1") ;
		String selectedName = null;
		for (int i = 0; i < availableLocales.length; i++) {
			String languages = ",it_IT,iw_IL,in_ID,en_US,en_IN,en_GB,de_DE,nl_NL,hi_IN,ja_JP,es_ES,es_US,pl_PL,pt_BR,fr_FR,ko_KR,ru_RU,";
			if (!languages.contains("," + availableLocales[i].toString() + ","))
				continue;
			String name = availableLocales[i].getDisplayName();
			// Hebrew gets two entries, with the parenthesized part of its display name replaced by
			// size labels. One is added here and the other at the common add below. The stored
			// variant is the one left in name, so it becomes selectedName.
			if ("iw_IL".equals(availableLocales[i].toString())) {
				String newName = name.replaceAll("\\(.*\\)", context.getString(R.string._lite_50mb_));
				name = name.replaceAll("\\(.*\\)", context.getString(R.string._upgraded_280mb_));
				hebrewUpgradedName = name;
				if(language.equals("iw_IL~P")) {
					list.add(newName);
				}
				else {
					list.add(name);
					name = newName;
				}
			}
			// Uses contains rather than equals, so a stored "iw_IL~P" still selects a Hebrew
			// entry.
			if (language .contains(availableLocales[i].toString()))
				selectedName = name;
			list.add(name);
			// locales gets one element per locale, while list may get two for Hebrew plus the
			// prompt, so their indexes do not line up.
			locales.add(availableLocales[i]);
		}
		list.add(context.getString(R.string.select_language));
		// Sorts by String.compareTo, which orders by character code, so the prompt item lands
		// wherever its text sorts.
		Collections.sort(list, new Comparator<String>() {
			public int compare(String obj1, String obj2) {
				return obj1.compareTo(obj2);
			}
		});
		languageSpinner.setAdapter(new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_dropdown_item, list));
		if (selectedName != null)
			languageSpinner.setSelection(list.indexOf(selectedName));
	}

	/**
	 * Nothing is shown when MainActivity.isStarted is false, and any exception while building the
	 * dialog makes the method return quietly.
	 */
	public void show(int step, TroubleshootingChecker callback) {
		this.callback = callback;

		dialog = new ProgressDialog(context, R.style.PauseDialog);
		if (MainActivity.isStarted) {

			try {
				dialog.show();
				dialog.setContentView(R.layout.troubleshooting_layout);
				dialog.setCancelable(false);
				titleView = (TextView) dialog.findViewById(R.id.TVtitle);
				messageView = (TextView) dialog
						.findViewById(R.id.TVmessage);
				languageSpinner = (Spinner) dialog
						.findViewById(R.id.Slanguage);
				imageView = (ImageView) dialog.findViewById(R.id.IVimage);
				backButton = (Button) dialog.findViewById(R.id.Bback);
				nextButton = (Button) dialog.findViewById(R.id.Bnext);
				backButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With a check in progress, Back just ends the check; otherwise it resets
						// the stored language to "1.1". Both branches close with the page check.
						TtsSetupDialog.this.callback.showDialog = true;
						if (TroubleshootingChecker.isChecking) {
							TroubleshootingChecker.isChecking = false;
							TtsSetupDialog.this.close(true);
						} else {
							final SharedPreferences sharedPreferences = context.getSharedPreferences("file", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.putString("Language", "1.1");
							editor.apply();
							TtsSetupDialog.this.close(true);
						}

					}
				});
				showStep(step);

			} catch (Exception e) {
				return;
			}

		}

	}

	/**
	 * Exceptions from dismiss or from the page check are swallowed, so close never throws.
	 */
	public void close(boolean runCheck) {
		try{
			if(dialog != null)
				dialog.dismiss();
			if(runCheck)
				callback.runPageCheck();
		}
		catch(IllegalArgumentException e){}
		catch(Exception e){}

	}

	/**
	 * False until show has created the dialog.
	 */
	public boolean isShowing() {
		return (dialog == null) ? false : dialog.isShowing();
	}

}
