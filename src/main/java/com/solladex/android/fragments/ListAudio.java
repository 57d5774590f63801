/*
 * Lists the stored audio recordings from AccessModel and, from the options menu, deletes, uploads
 * over FTPES or emails the checked ones. Delete and upload run on worker threads behind a
 * non-cancelable spinner. When they finish they post a "close" message to the refresh Handler,
 * which dismisses the spinner, shows a toast if any upload failed, reloads the list and broadcasts
 * a STATUS_DELETE intent. A STATUS_CONVERT broadcast also reloads the list while the fragment is
 * started. The upload thread and the Handler share the fail, incr and client fields, and the
 * checked flags live in adapter.listaudio.
 */
package com.solladex.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.solladex.android.R;
import com.solladex.android.data.AccessModel;
import com.solladex.android.data.AppPreferences;
import com.solladex.android.data.ListAdapter;
import com.solladex.android.objects.Audio;
import com.solladex.android.services.myConvertService;
import com.nhaarman.listviewanimations.appearance.simple.SwingRightInAnimationAdapter;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.File;
import java.util.ArrayList;

public class ListAudio extends Fragment implements AdapterView.OnItemClickListener {
	static final String tagFragment = "listFM";
	private ArrayList<Audio> values;
	private Activity activity;
	private Context context;
	private ListView listaudiofiles;
	/**
	 * The folder on external storage where recordings live. It ends in "/", so a file name is
	 * appended directly.
	 */
	private static final String filepath = Environment
			.getExternalStorageDirectory().getPath() + "/AudioRecorder/";
	private ListAdapter adapter = null;
	private AlertDialog.Builder alert;
	private View view = null;
	private AccessModel data;
	private ProgressDialog progressDialog;
	private LinearLayout empty_data;
	private AppPreferences preferences;
	/**
	 * The action of the broadcast the refresh Handler sends after each delete or upload batch.
	 */
	public static final String STATUS_DELETE = "deleted";
	/**
	 * Rebuilt in each onResume, and the Handler adds the statusDeleted extra before sending it.
	 */
	Intent managerconverted;

	/**
	 * Registered in onStart and removed in onStop, and reloads the list only when statusConv
	 * equals the statusconvert string.
	 */
	private BroadcastReceiver broadcastReceiverConvert = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String state_convert = intent.getStringExtra("statusConv");
			if (state_convert.equals(context.getString(R.string.statusconvert)))
				refreshFileList();
		}

	};

	/**
	 * Receives the "close" message from the delete and upload threads and does the UI work on the
	 * thread that owns this Handler.
	 */
	private Handler refresh = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj == "close")
				progressDialog.dismiss();
			// Set only by the upload thread, and reset after the toast so the next batch counts
			// from zero.
			if (fail != 0)
				Toast.makeText(context,
						activity.getString(R.string.listFileUploadFailed),
						Toast.LENGTH_LONG).show();
			fail = 0;
			refreshFileList();
			// Sent after every batch, whether it deleted or uploaded.
			managerconverted.putExtra("statusDeleted", context.getResources()
					.getString(R.string.statusdeleted));
			context.sendBroadcast(managerconverted);
		}

	};

	public ListAudio() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = getActivity();
		this.context = getActivity().getApplicationContext();
		this.activity.getActionBar();
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		managerconverted = new Intent(STATUS_DELETE);
		// Clears the current_audio setting each time the list comes to the front. This relies on
		// onStart having created preferences.
		preferences.saveValue(context.getString(R.string.current_audio), "");
		Log.i("onResume", "ListAudioFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.lista, container, false);
		listaudiofiles = (ListView) view.findViewById(R.id.list);
		empty_data = (LinearLayout) view.findViewById(R.id.empty_data);
		// Uses the context stored in onCreate, which runs before this.
		refreshFileList();
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		this.preferences = new AppPreferences(context);
		this.data = new AccessModel(context);
		this.context.registerReceiver(broadcastReceiverConvert, new IntentFilter(
				myConvertService.STATUS_CONVERT));
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {

	}

	@Override
	public void onStop() {
		super.onStop();
		this.context.unregisterReceiver(broadcastReceiverConvert);
		if (adapter != null) {
			// Lets the adapter stop its own work along with the fragment.
			adapter.onStop();
		}
		Log.i("onStop", "ListAudioFragment");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds a new AccessModel and adapter on every call. With no audio it shows the empty view
	 * over an empty list.
	 */
	protected void refreshFileList() {
		data = new AccessModel(context);
		values = data.listAudio();
		if (values.size() > 0) {
			empty_data.setVisibility(View.GONE);
			adapter = new ListAdapter(context, values, activity);
			SwingRightInAnimationAdapter animationAdapter = new SwingRightInAnimationAdapter(adapter);
			animationAdapter.setAbsListView(listaudiofiles);
			listaudiofiles.setAdapter(animationAdapter);
			adapter.notifyDataSetChanged();
		} else {
			empty_data.setVisibility(View.VISIBLE);
			adapter = new ListAdapter(context, values, activity);
			listaudiofiles.setAdapter(adapter);
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		this.activity.getMenuInflater().inflate(R.menu.list_select_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete_item:
			delete();
			return true;

		case R.id.upload_item:
			upload();
			return true;

		case R.id.email_item:
			sendFileByEmail();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Operation 1 shows "Deleting...", 2 shows "Uploading...", and any other value shows a blank
	 * message. The dialog cannot be cancelled, so only the Handler's "close" removes it.
	 */
	private void generated_progress(int operation) {
		String msgDialog = "";
		progressDialog = new ProgressDialog(activity);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(activity.getString(R.string.app_name));

		switch (operation) {
		case 1:
			msgDialog = "Deleting...";
			break;
		case 2:
			msgDialog = "Uploading...";
			break;
		}

		progressDialog.setMessage(msgDialog);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * "Selected" deletes only the checked audio, "All" deletes every audio through AccessModel,
	 * and "Cancel" just closes.
	 */
	private void delete() {
		alert = new AlertDialog.Builder(activity);
		alert.setTitle(activity.getApplication().getString(R.string.app_name));
		alert.setMessage(activity.getApplication().getString(R.string.listMsgDelete));
		alert.setPositiveButton("Selected",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						deleteItem();
					}
				});

		alert.setNegativeButton("All",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteAllItem();
					}
				});

		alert.setNeutralButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		alert.show();
	}

	private void deleteItem() {
		// The adapter's list carries each item's checked flag, and the worker thread reads it
		// directly.
		final ArrayList<Audio> listAudioselected = adapter.listaudio;
		this.generated_progress(1);
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < listAudioselected.size(); i++) {
					Audio audio = listAudioselected.get(i);
					if (audio.getChecked()) {

						// Removes the audio's record and its attached files through AccessModel,
						// then deletes the recording itself from filepath.
						data.deleteAudioFiles(audio.getName());
						data.deleteFileAttachedbyMP3(audio.getName());
						File fileraw = new File(filepath + audio.getName());
						fileraw.delete();
					}
				}

				// Sent even when nothing was checked, so the spinner always closes and the list
				// reloads.
				Message msg = new Message();
				msg.obj = "close";
				refresh.sendMessage(msg);

			}
		});

		th.start();

	}

	private void deleteAllItem() {
		this.generated_progress(1);
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				// File removal for this case is left entirely to AccessModel.
				data.deleteAllAudioFiles();
				Message msg = new Message();
				msg.obj = "close";
				refresh.sendMessage(msg);

			}

		});

		th.start();
	}

	private void sendFileByEmail() {
		// Builds one multi-attachment send for every checked audio, adding each recording and then
		// its attached files.
		final ArrayList<Audio> listAudioselected = adapter.listaudio;

		ArrayList<Uri> files = new ArrayList<Uri>();
		Intent sendEmail = new Intent(Intent.ACTION_SEND_MULTIPLE);
		sendEmail.setType("*/*");

		sendEmail.putExtra(Intent.EXTRA_EMAIL, "");
		sendEmail.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));

		int c = 0;

		for (int i = 0; i < listAudioselected.size(); i++) {

			Audio audio = listAudioselected.get(i);
			if (audio.getChecked()) {
				Uri u = Uri.parse("file:///" + filepath + audio.getName());
				files.add(u);

				ArrayList<String> fileattached = data.listAttachFilesByMP3(audio
						.getName());
				// Walks every attachment of this audio. Resetting c at the end of each outer pass
				// makes the next audio start from index 0.
				for (; c <= fileattached.size() - 1; c++) {
					Uri uri = Uri.parse("file://" + fileattached.get(c));
					files.add(uri);
				}

			}

			c = 0;
		}

		sendEmail.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		// A chooser lets the user pick which app sends the files.
		startActivityForResult(Intent.createChooser(sendEmail, "Send..."), 2);

	}

	private void upload() {
		alert = new AlertDialog.Builder(activity);
		alert.setTitle(activity.getApplication().getString(R.string.app_name));
		alert.setMessage(activity.getApplication().getString(R.string.listMsgUpload));
		alert.setPositiveButton("YES",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getFilesToUpload();
					}

				});

		alert.setNegativeButton("NO",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		alert.show();
	}

	private void getFilesToUpload() {
		// Offline, it shows the Wi-Fi dialog and uploads nothing.
		if (!this.internetState())
			return;
		final ArrayList<Audio> listAudioselected = adapter.listaudio;
		final ArrayList<String> files = new ArrayList<String>();

		int c = 0;
		for (int i = 0; i < listAudioselected.size(); i++) {
			Audio audio = listAudioselected.get(i);

			// Picks checked audio whose state is not "1", together with their attachments. For
			// example, a checked "a.mp3" with two attachments adds three paths.
			if (audio.getChecked() && !audio.getState().equals("1")) {

				files.add(filepath + audio.getName());

				ArrayList<String> fileattached = data.listAttachFilesByMP3(audio
						.getName());

				for (; c <= fileattached.size() - 1; c++) {
					files.add(fileattached.get(c));
				}

			}

			c = 0;

		}

		String statusAccount = preferences
				.getValue(context.getResources().getString(R.string.setting_account));
		// Uploads only when setting_account holds exactly "1", the value Account shows as ok.
		// Otherwise it shows the ErrorConfig toast and starts no thread.
		if (statusAccount.equals("") || !statusAccount.equals("1")) {
			Toast.makeText(context, context.getString(R.string.ErrorConfig), Toast.LENGTH_SHORT).show(); 	
		} else {
			uploadFiles(files, 1);
		}
	}

	/**
	 * Shared with the upload thread: fail counts failed files or a failed batch, and incr is the
	 * index of the file being sent.
	 */
	int fail = 0;
	FTPClient client = null;
	int incr = 0;

	private void uploadFiles(final ArrayList<String> files, final int id) {

		try {
			generated_progress(2);
			Thread ftp = new Thread(new Runnable() {
				@Override
				public void run() {
					// The server name comes from resources, and the credentials come from the
					// "username" and "password" preferences.
					String Server = getResources().getString(
							R.string.serverName);
					String Username = preferences.getValue("username");
					String Password = preferences.getValue("password");

					try {
						client = new FTPClient();
						// Uses explicit TLS (FTPES), binary mode and passive transfers.
						client.setSecurity(FTPClient.SECURITY_FTPES);
						client.connect(Server);
						client.login(Username, Password);
						client.setType(FTPClient.TYPE_BINARY);
						client.setPassive(true);

						// the transfer listener advances incr after each file
						while (incr <= files.size() - 1) {

							client.upload(new File(files.get(incr)),
									new FTPDataTransferListener() {
										@Override
										public void transferred(int length) {
											Log.i("ftpupload", "transferred");
										}

										@Override
										public void started() {
											Log.i("ftpupload", "started");
										}

										@Override
										public void failed() {
											incr++;
											fail++;
											Log.i("ftpupload", "failed");
										}

										@Override
										public void completed() {
											// incr still points at the file just sent. For
											// "/x/AudioRecorder/a.mp3" the type is "mp3", so the
											// audio "a.mp3" gets the current time as its state,
											// while non-mp3 attachments change no state.
											String filename = files.get(incr);
											String type = filename
													.substring(filename
															.lastIndexOf(".") + 1);
											if (type.equals("mp3")) {
												data.updateStateAudio(
														filename.substring(filename.lastIndexOf("/") + 1),
														String.valueOf(System.currentTimeMillis()));
											}
											incr++;
											Log.i("ftpupload", "complete");
										}

										@Override
										public void aborted() {
											Log.i("ftpupload", "aborted");
										}

									});

						}

						client.disconnect(true);

					} catch (Exception e) {
						e.printStackTrace();
						// A connection, login or transfer error fails the batch: the connection is
						// closed, and the dialog still closes, with the failure toast.
						try {
							if (client.isConnected())
								client.disconnect(false);
						} catch (Exception d) {
						}
						fail++;
					}

					// Resets the index so the next batch starts from the first file.
					incr = 0;
					Message msg = new Message();
					msg.obj = "close";
					Log.i("ftpupload", "send msg");
					refresh.sendMessage(msg);

				}
			});

			ftp.start();

		} catch (Exception e) {

		}

	}

	/**
	 * Treats no active network, or one that is not connected, as offline, offers the Wi-Fi
	 * settings screen and returns false.
	 */
	private boolean internetState() {
		ConnectivityManager con = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = con.getActiveNetworkInfo();
		if (net == null || !net.isConnected()) {
			alert = new AlertDialog.Builder(activity);
			alert.setTitle(activity.getApplication().getString(R.string.app_name));
			alert.setMessage(context.getResources().getString(
					R.string.uploadValidateInternet));
			alert.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(
									Settings.ACTION_WIFI_SETTINGS);
							startActivity(i);
						}
					});
			alert.show();
			return false;
		}
		return true;
	}

	/**
	 * For example (3, 1) gives "3 <noti_sucessful> 1 <noti_fail>".
	 */
	private String notiContext(int successful, int fail) {
		String text = String.valueOf(successful) + " "
				+ getResources().getString(R.string.noti_sucessful) + " "
				+ String.valueOf(fail) + " "
				+ getResources().getString(R.string.noti_fail);

		return text;

	}

}
