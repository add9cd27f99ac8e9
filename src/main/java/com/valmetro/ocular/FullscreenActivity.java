/*
 * Runs the main fullscreen camera screen. onCreate starts analytics and tracking, hides system
 * chrome, keeps the screen on, holds a partial wake lock and binds the camera service to post a
 * persistent notification. It then opens the camera; on failure it shows a toast and finishes
 * after two seconds. Otherwise it builds the CameraController with overlays and listeners, wires
 * the controls and starts ads. Spinner picks reach the controller's settings through
 * onItemSelected. The link panel is refreshed by setting listeners, a connectivity receiver and a
 * polling thread.
 */
package com.valmetro.ocular;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.rvjwdzjaaz.AdController;

import java.util.List;
import java.util.Vector;

import unnamed.AppSettings;
import unnamed.BitmapOverlay;
import unnamed.CameraController;
import unnamed.CameraService;
import unnamed.Analytics.ConnectionListener;
import unnamed.Analytics;
import unnamed.TimestampOverlay;
import unnamed.Tracker;

public class FullscreenActivity extends Activity implements AdapterView.OnItemSelectedListener, ConnectionListener {
	private AdController adController;
	private Camera camera;
	/**
	 * Set in onCreate; the bitmap overlay gets this reference.
	 */
	public static FullscreenActivity instance;
	/**
	 * Built in the same order as the camera's preview sizes, so a spinner position is used
	 * directly as the resolution index.
	 */
	private Vector<String> resolutions;
	private CameraController controller;
	private OrientationEventListener orientationListener = null;
	/**
	 * Assigned only after the controller starts; when the camera cannot be opened it stays null.
	 */
	private AppSettings config;

	/**
	 * Needs an opened camera, so it is called only on the success path; it returns the link toggle
	 * so the caller can click it.
	 */
	private ToggleButton setupControls(View controls) {
		SeekBar q = (SeekBar) findViewById(R.id.quality);
		Spinner resol = (Spinner) findViewById(R.id.resolution);
		List<Camera.Size> sizes = getCamera().getParameters().getSupportedPreviewSizes();
		resolutions = new Vector<String>();
		for (Camera.Size r : sizes) {
			resolutions.add(String.valueOf(r.width) + "x" + String.valueOf(r.height));
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, resolutions);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		resol.setAdapter(dataAdapter);
		resol.setSelection(AppSettings.getInstance().getResolutionIndex());
		resol.setOnItemSelectedListener(this);
		Spinner qual = (Spinner) findViewById(R.id.jpgQuality);
		ArrayAdapter<CharSequence> dataJpgQuality = ArrayAdapter.createFromResource(this, R.array.jpg_quality, android.R.layout.simple_spinner_item);
		dataJpgQuality.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		qual.setAdapter(dataJpgQuality);
		qual.setOnItemSelectedListener(this);
		// Position 1 maps to JPEG quality 50 in setQuality; the fps spinner is left at its first
		// entry, which setFps maps to 30.
		qual.setSelection(1);
		Spinner fps = (Spinner) findViewById(R.id.fps);
		ArrayAdapter<CharSequence> dataFps = ArrayAdapter.createFromResource(this, R.array.fps, android.R.layout.simple_spinner_item);
		dataFps.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fps.setAdapter(dataFps);
		fps.setOnItemSelectedListener(this);
		Button butt = (Button) findViewById(R.id.settings);
		butt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FullscreenActivity.this, SettingsActivity.class));
			}
		});
		butt = (Button) findViewById(R.id.password);
		butt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppSettings.getInstance().resetPassword();
				updateLinkInfo();
			}
		});
		ToggleButton linkButt = (ToggleButton) findViewById(R.id.links);
		linkButt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				LinearLayout link = (LinearLayout) findViewById(R.id.link);
				if (!isChecked) {
					link.setVisibility(View.GONE);
				} else {
					// A connection state of 0 counts as not connected yet, so a poller refreshes
					// the panel once it changes.
					if (AppSettings.getInstance().getConnectionState() == 0) {
						waitForConnection();
					}
					updateLinkInfo();
					link.setVisibility(View.VISIBLE);
				}
			}
		});
		controls.setOnClickListener(new View.OnClickListener() {
			boolean expanded = false;

			@Override
			public void onClick(View v) {
				View content = findViewById(R.id.controls);
				if (!expanded) {
					// animate() returns the view's own animator, so the 500 ms duration also
					// applies to the slide back to x 0.
					content.animate().setDuration(500);
					content.animate().x(1500);
				} else {
					content.animate().x(0);
				}
				expanded = !expanded;
			}
		});
		return linkButt;
	}

	private void initPreview(int quality) {
	}

	/**
	 * Spinner positions 0 to 4 give 30, 25, 12, 5 and 2 fps; any other position leaves fps
	 * unchanged.
	 */
	private void setFps(int item) {
		switch (item) {
		case 0:
			config.setFps(30);
			break;
		case 1:
			config.setFps(25);
			break;
		case 2:
			config.setFps(12);
			break;
		case 3:
			config.setFps(5);
			break;
		case 4:
			config.setFps(2);
			break;
		}
	}

	/**
	 * Returns null when Camera.open throws, such as when another app holds the camera, or when it
	 * finds no back-facing camera.
	 */
	public static Camera openCamera() {
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e) {
		}
		return c;
	}

	/**
	 * Position -1, the spinner's invalid position, and position 0 both give 100; position 3 gives
	 * 0.
	 */
	private void setQuality(int item) {
		switch (item) {
		case -1:
			config.setJpegQuality(100);
			break;
		case 0:
			config.setJpegQuality(100);
			break;
		case 1:
			config.setJpegQuality(50);
			break;
		case 2:
			config.setJpegQuality(25);
			break;
		case 3:
			config.setJpegQuality(0);
			break;

		}
	}

	private void bindNotificationService() {
		ServiceConnection mServerConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName nameService, IBinder binder) {
				((CameraService.LocalBinder) binder).service.startService(new Intent(FullscreenActivity.this, CameraService.class));
				// Posts a notification the user cannot clear; tapping it brings this activity back
				// as a launcher entry under CameraService's notification ID.
				Notification notification = new Notification(R.drawable.ic_launcher, "Ocular", System.currentTimeMillis());
				notification.flags |= Notification.FLAG_NO_CLEAR;
				Intent notificationIntent = new Intent(FullscreenActivity.this, FullscreenActivity.class);
				notificationIntent.setAction(Intent.ACTION_MAIN);
				notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				PendingIntent activity = PendingIntent.getActivity(FullscreenActivity.this, 0, notificationIntent, 0);
				notification.setLatestEventInfo(getApplicationContext(), "Ocular", "Running", activity);
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.notify(CameraService.NOTIFICATION_ID, notification);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		bindService(new Intent(this, CameraService.class), mServerConn, Context.BIND_AUTO_CREATE);
	}

	protected void waitForConnection() {
		Thread conn = new Thread(new Runnable() {
			@Override
			public void run() {
				// Polls once a second until the state is no longer 0, then updates the views on
				// the UI thread, the only thread allowed to touch them.
				while (AppSettings.getInstance().getConnectionState() == 0) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateLinkInfo();
					}
				});
			}
		});
		conn.start();
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
	}

	protected void loadAds() {
		// Load the ads...
		Thread ads = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// After a five-second delay, enables the orientation listener and creates the
					// ad on the UI thread; any failure is swallowed.
					Thread.sleep(5000);
					runOnUiThread(new Runnable() {
						@Override
						synchronized public void run() {
							try {
								orientationListener.enable();
								adController = new AdController(FullscreenActivity.this, "YOUR_SECTION_ID");
								adController.loadAd();
							} catch (Exception e) {
							}
						}
					});
				} catch (Exception e) {
				}
			}
		}, "ads");
		ads.start();
	}

	protected void updateLinkInfo() {
		TextView id = (TextView) findViewById(R.id.link_id);
		TextView pw = (TextView) findViewById(R.id.link_pwd);
		TextView ip = (TextView) findViewById(R.id.link_ip);
		String port = String.valueOf(AppSettings.getInstance().getServerPort());
		String addr = AppSettings.getInstance().getLocalAddress().getHostAddress() + ":" + port;
		String ID = AppSettings.getInstance().getLinkId();
		// A six-character ID is shown in two groups, so "abcdef" reads "abc def"; an empty ID
		// shows " offline ".
		if(ID.length() == 6){
			ID = ID.substring(0,3) + " " + ID.substring(3,6);
		}
		id.setText( ID.isEmpty() ? " offline " : ID);
		pw.setText(AppSettings.getInstance().getLinkPassword());
		ip.setText(addr);
	}

	protected void exitApp() {
		// Stops the controller before the activity finishes; onDestroy then ends the process.
		controller.stop();
		finish();
	}

	public Camera getCamera() {
		return camera;
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		new Analytics.Builder().setListener(this).setLogEnabled(true).setLogLevel(4).setSessionTimeout(5000L).setCaptureExceptions(true).setPulseEnabled(true).build(this, "YOUR_API_KEY");
		Tracker.getInstance(this).start(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Hides the status bar through the decor view only above API level 13.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			getWindow().getDecorView().setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		PowerManager.WakeLock wl = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
		wl.acquire();
		bindNotificationService();
		setContentView(R.layout.activity_fullscreen);
		// Must follow setContentView because it looks up the link views.
		updateLinkInfo();
		View controlsView = findViewById(R.id.fullscreen_content_controls);
		setCamera(openCamera());
		if (getCamera() == null) {
			Toast.makeText(this, "Cannot acquire the camera", Toast.LENGTH_LONG).show();
			Thread bye = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(2000);
						finish();
					} catch (Exception e) {
					}
				}
			}, "bye");
			bye.start();
		} else {
			controller = new CameraController(this, getCamera());
			// Registers two overlays under fixed keys; the keys are used as given.
			controller.getFilters().addOverlay("0bd5adc9d41aa6584110ff3f43f5cb74", new BitmapOverlay("", instance));
			controller.getFilters().addOverlay("d2a6bfaaf3eef7439ec3ad4da33887a8", new TimestampOverlay());
			// Name changes may arrive on any thread, so the refresh is posted to the UI thread.
			controller.getSettings().addListener(AppSettings.SettingKey.name, new AppSettings.SettingListener() {
				@Override
				public void onSettingChanged(AppSettings.SettingKey k, AppSettings s) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateLinkInfo();
						}
					});
				}
			});
			controller.start();
			config = controller.getSettings();
			((FrameLayout) findViewById(R.id.camera_preview)).addView(controller.getPreview());
			// Created here but enabled only in the delayed task in loadAds.
			orientationListener = new OrientationEventListener(this) {
				@Override
				public void onOrientationChanged(int orientation) {
					controller.setOrientation(orientation);
				}
			};
			AppSettings.getInstance().addListener(AppSettings.SettingKey.ip, new AppSettings.SettingListener() {
				@Override
				public void onSettingChanged(AppSettings.SettingKey k, AppSettings s) {
					// Unlike the name listener, this one calls updateLinkInfo on whatever thread
					// reports the change.
					updateLinkInfo();
				}
			});

			IntentFilter filter = new IntentFilter();
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			// Each connectivity broadcast asks the settings to re-read the network, which can fire
			// the ip listener above.
			registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					AppSettings.getInstance().refreshNetwork();
				}
			}, filter);
			// Clicking toggles the link button, so its listener runs once and shows or hides the
			// link panel.
			setupControls(controlsView).performClick();
			loadAds();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (adController != null) {
			adController.destroyAd();
		}
		Tracker.getInstance(this).stop(this);
		// Ends the whole process, including the bound service's work and any threads still
		// running.
		System.exit(0);
	}

	@Override
	public void onItemSelected(AdapterView<?> anView, View view, int pos, long arg3) {
		// Routes by spinner ID; any exception, such as with no settings yet, is swallowed.
		try {
			switch (anView.getId()) {
			case R.id.resolution:
				config.setResolutionIndex(pos);
				break;
			case R.id.jpgQuality:
				setQuality(pos);
				break;
			case R.id.fps:
				setFps(pos);
				break;
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, not auto-repeats, opens the dialog: Ok exits, Minimize keeps
		// running in the background and Cancel does nothing. Returning true consumes the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure?").setTitle("Exit");
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					exitApp();
				}
			});
			builder.setNeutralButton("Minimize", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					moveTaskToBack(true);
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// User cancelled the dialog
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void onPause() {
		super.onPause();
		// The ad is dropped on pause and nulled, so onResume's check sees null and reloads it.
		if (adController != null) {
			adController.destroyAd();
			adController = null;
		}
		if (!isFinishing()) {
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		initPreview(100);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adController == null) {
			loadAds();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session opened here is closed in onStop before the superclass call.
		Analytics.startSession(this);
	}

	@Override
	protected void onStop() {
		Analytics.endSession(this);
		super.onStop();
	}
}
