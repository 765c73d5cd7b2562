/*
 * Runs a two-device tilt maze duel. Each phone shows the same tile grid, moves its own sprite from
 * orientation or accelerometer readings, eats candies for points, and streams its position, score
 * and board to the peer over a BluetoothChatService link. Two main-thread loops drive play: MyRun
 * reposts itself at once and, through the TimerStart state, calls updateBall; updateTimerThread1
 * runs every 10 ms and sends the current sendst with a prefix chosen by the poslao1/poslao2 pair.
 * mHandler receives the peer's bytes, answers '+' requests, matches '-' echoes against sendst, and
 * parses position frames, board frames, the finish mark and the Start request. iServer decides
 * which coordinate pair this device moves and which pair takes the peer's received position, and
 * pocetakNivoa rebuilds the whole screen for CurrentLvl.
 */
package com.zentator.chickenvsduckbtduel;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the legacy SensorListener interface, so onSensorChanged receives readings keyed by
 * integer sensor ids. onResume registers the listener and onStop removes it, so tilt input only
 * changes while the activity is visible.
 */
public class BltDuel extends Activity implements SensorListener {

	// Message types sent from the BluetoothChatService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	// Key names received from the BluetoothChatService Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	// Debugging
	private static final String TAG = "BluetoothChat";
	private static final boolean D = false;

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 2;
	private static final int REQUEST_ENABLE_BT = 3;

	/**
	 * BtConn, BtVisb and BtStart are created anew by every pocetakNivoa call. Disabling them
	 * therefore has to be repeated after each rebuild, which the Start listener and MyRun do when
	 * setbtfalse is set.
	 */
	private Button BtConn;
	View.OnClickListener BtConnList;
	private Button BtVisb;
	View.OnClickListener BtVisbList;
	private Button BtStart;
	View.OnClickListener BtStartList;
	private Button BtPlay1;
	View.OnClickListener BtList;
	View.OnClickListener BtPlay1List;
	private Button BtPlay2;
	View.OnClickListener BtPlay2List;
	Button bt;

	private StringBuffer mOutStringBuffer;
	// Name of the connected device
	private String mConnectedDeviceName = null;
	// Array adapter for the conversation thread
	private ArrayAdapter<String> mConversationArrayAdapter;
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the chat services
	private BluetoothChatService mChatService = null;
	Intent serverIntent = null;

	private final int SEVENTH_ACTIVITY_REQUEST_CODE = 105;
	RelativeLayout rl;
	/**
	 * Sprites are indexed to match the direction codes: mBitmap is drawn for direction 0 and
	 * mBitPacN for direction N, from 1 to 8. The 2x set works the same way for the peer's
	 * direction smer2.
	 */
	private Bitmap mBitmap, mBitPac1, mBitPac2, mBitPac3, mBitPac4, mBitPac5, mBitPac6,
			mBitPac7, mBitPac8;
	private Bitmap mBitPac21, mBitPac22, mBitPac23, mBitPac24, mBitPac25, mBitPac26,
			mBitPac27, mBitPac28;
	private Bitmap mBitmap2;
	private boolean mInitialized;
	RelativeLayout.LayoutParams par, CVparams, twLevelParams, twCandyParams,
			twScoreParams, twScoreParams2, twTimeParams, twAutorParams;
	/**
	 * Becomes 1 once setupChat has run and both loops have been posted. onCreate, onStart and
	 * onActivityResult all check it, so the self-reposting loops are never started twice. Leaving
	 * the duel through the second back press sets it back to 0.
	 */
	int uradiojednom = 0;
	/**
	 * Cleared by CountCandies when no CANDY is left and by the first back press. MyRun's
	 * level-over case treats a cleared value as one of its three reasons to advance.
	 */
	boolean startpritisnut = true;
	/**
	 * Set when the peer's finish mark arrives and cleared by pocetakNivoa. It is another reason
	 * MyRun may advance the level.
	 */
	boolean protivnikzavrsio = false;
	/**
	 * Set once this device joins through the peer's Start. It keeps Start, Connect and Visible
	 * disabled after every later rebuild and also lets MyRun advance the level. Only onCreate
	 * clears it.
	 */
	boolean setbtfalse = false;

	int TotalScore = 0;

	/**
	 * While true, updateTimerThread1 skips its true/true send, so a queued frame waits. It is set
	 * by the first back press, the finish mark and the level-over case, and cleared by Start and
	 * by oncreatereset.
	 */
	boolean cekamo = false;

	String zadnjicount = "";
	/**
	 * Base count for salji bursts: the Start request and its '-qqq' answer go out burst*50 = 1000
	 * times, and the finish mark goes out burst*10 = 200 times.
	 */
	int burst = 20;
	int smcounter = 0;
	String ScoreDrugogSt = "";
	int ScoreDrugog = 0;
	String tempst = "";
	String tempMess = "";
	boolean stigla = false;
	int counter = 0;
	String RecvMessage1 = "";
	int MessCount1 = 0;
	int MessCount2 = 0;

	/**
	 * Role of this device. 1, the default after Connect and after every reset, moves
	 * xPosition/yPosition. 0 is set when the peer's Start arrives and moves CxPosition/CyPosition
	 * instead. Positions received from the peer are stored in whichever pair this device does not
	 * move.
	 */
	int iServer = 1;
	public int blconnected = 0;

	int StigaoScore = 0;
	private final int FIRST_ACTIVITY_REQUEST_CODE = 1;
	private String mIntentString;

	int MaxLvl = 20;
	int MAXX = 25;
	int MAXY = 28;
	int BLCSIZE = 10;
	int PACBLCSIZE = 10;

	/**
	 * Level grid indexed [column][row]. Only the first MAXX-1 = 24 columns and MAXY-1 = 27 rows
	 * are loaded, drawn, counted and exchanged.
	 */
	int[][] MainMatrix = new int[MAXX][MAXY];
	/**
	 * Cell of each teleport letter, with row k holding the k-th letter from a to j. Even rows hold
	 * ENTER cells, and the odd row after each one holds the EXIT cell it leads to.
	 */
	int[][] Teleport = new int[10][2];
	/**
	 * One-based index into Teleport. LoadLevel leaves it at the last letter it read, and
	 * updateBall sets it before each jump.
	 */
	int Teleportkomada = 0;

	/**
	 * Screen pixels per level unit, taken from GetScrScale. A tile is BLCSIZE*ScrScale pixels
	 * wide. Positions are divided by this value before sending, and the receiver multiplies them
	 * by its own value.
	 */
	float ScrScale = 1;
	int ScrWidth = 0;
	int ScrHeight = 0;
	/**
	 * Top offset of the grid in pixels. pocetakNivoa sets it to 25*ScrScale after computing the
	 * scale; the initial 50 only matters for the first scale computation.
	 */
	int HEDER = 50;
	/**
	 * Left offset in pixels that centres the grid horizontally. It is added to every tile margin
	 * and start position.
	 */
	int LeftHEDER = 0;
	int InterSectOut;
	int InterSectOutOld = 10;

	// Definisani materijali
	int MATRUBBER = 4;
	/**
	 * A cell coded MATWALL or MATRUBBER blocks movement in updateBall. Every other code can be
	 * entered, and candy and teleport codes trigger effects there.
	 */
	int MATWALL = 1;
	// Definisana kvadratici-krofne
	int CANDY = 5;
	/**
	 * Count of CANDY cells left. When CountCandies finds zero, the round is over for this device.
	 * The two extra candy types are counted too, but they do not end the round.
	 */
	int CANDYKomada = 0;
	int CANDYEX1 = 6;
	int CANDYEX1Komada = 0;
	int CANDYEX2 = 7;
	int CANDYEX2Komada = 0;
	int ENTER = 8;
	int EXIT = 9;
	int ROAD = 0;

	int score = 0;
	boolean passth = false;

	/**
	 * Sprite direction of this device's player: 0 at rest, 1 to 4 for the axis directions and 5 to
	 * 8 for the diagonals, chosen from the velocity. smer2 is the same code for the peer, derived
	 * from the received positions.
	 */
	int smer = 1;
	int smer2 = 1;
	int StartX = 0;
	int StartY = 0;
	int StartX2 = 0;
	int StartY2 = 0;
	int EndX = 0;
	int EndY = 0;
	/**
	 * 0 while playing, 1 when Timer reads 0, and 2 when this board has no CANDY left or the peer's
	 * finish mark arrived.
	 */
	int LvlEnd = 0;
	int LastLvl = 2;
	int CurrentLvl = 1;
	/**
	 * Round time read from the level file after the grid. SetNewLvl presets 60 before loading.
	 */
	int Timer = 0;
	/**
	 * Points given for each CANDY. Each CANDYEX2 eaten doubles it, and SetNewLvl resets it to 1.
	 */
	int ScoreCoef = 1;
	String Autor = "";

	/**
	 * State of the MyRun loop: 0 means just reset, 100 idle, 1 playing and 2 round over.
	 */
	int TimerStart = 0;

	final Handler myHandler = new Handler();
	CustomDrawableView mCustomDrawableView = null;

	ShapeDrawable mDrawable = new ShapeDrawable();
	public float xPosition, xPositionOld, xVelocity;
	public float yPosition, yPositionOld, yVelocity;
	public float CxPosition, CxPositionOld, CxVelocity;
	public float CyPosition, CyPositionOld, CyVelocity;
	public float xAcceleration, CxAcceleration;
	public float yAcceleration, CyAcceleration;
	int DrawXPos = 10;
	int DrawYPos = 10;
	boolean mytouch = false;
	/**
	 * Gain that turns a sensor reading into a per-pass velocity in updateBall.
	 */
	public float frameTime = 0.100f;
	public float xFrame, yFrame;
	/**
	 * Sprite edge in level units, equal to one tile of 10. CustomDrawableView multiplies it by
	 * ScrScale.
	 */
	int ballsize = DrawXPos;
	SensorManager sm = null;

	private TextView textViewLevel;
	private TextView textViewScore;
	private TextView textViewScore2;
	private TextView textViewCandy;
	private TextView textViewTime;
	private TextView textViewAutor;

	private final float NOISE = (float) 2.0;

	/**
	 * Tile views and their layout params, kept per cell so DrawBlock can repaint one cell in place
	 * and BrisiNivo can remove all of them.
	 */
	ImageView[][] iv = new ImageView[MAXY][MAXY];
	RelativeLayout.LayoutParams[][] params = new RelativeLayout.LayoutParams[MAXY][MAXY];
	MediaPlayer mp;
	boolean SoundOnOff = true;
	/**
	 * Which sensor reported last: 0 none yet, 1 orientation, 2 accelerometer. updateBall applies a
	 * different gain for each and does not move the sprite while it is 0.
	 */
	int GlSen = 0;

	boolean poslao;
	boolean primio;
	/**
	 * poslao1 and poslao2 together form the send state read by updateTimerThread1. false/false
	 * sends sendst bare; true/false repeats '+'+sendst; false/true echoes the last received body;
	 * true/true sends '-'+sendst once.
	 */
	boolean poslao1 = false;
	boolean poslao2 = false;
	/**
	 * Alternates the frame updateBall queues: false queues a position frame next, true queues the
	 * board frame next.
	 */
	boolean parnepar = false;
	/**
	 * Set while mHandler parses a read and cleared at the end of the parse. Every reset path
	 * clears it as well.
	 */
	boolean reading = false;
	boolean prviposlao = false;
	/**
	 * Set when a '+qqq' body arrives. Start queues its request only while this is false.
	 */
	boolean potvrdjenoStartJeStigao = false;

	/**
	 * Holds the board frame built by updateBall and, briefly, the finish mark that CountCandies
	 * sends at once.
	 */
	String sendst3 = "";
	/**
	 * Body of the frame this device is sending; updateTimerThread1 adds the prefix. A '-' frame
	 * from the peer whose body equals it counts as the echo that completes the exchange.
	 */
	String sendst = "";
	String sendst2 = "";
	/**
	 * Last received body. mHandler parses a frame further only if the frame still equals recvst
	 * after the prefix handling.
	 */
	String recvst = "";
	String backst = "";

	/**
	 * Runs updateTimerThread1 on the main thread every 10 ms. onDestroy removes it.
	 */
	private Handler customHandler1 = new Handler();

	/**
	 * Sends poruka komada times and returns smcounter. Copies dropped while the link is not
	 * connected are not counted, so the result minus the starting value is how many frames went
	 * out.
	 */
	private int salji(int komada, String poruka) {
		int counterold = smcounter;
		// The bound is taken from smcounter before the loop, so exactly komada calls are made even
		// though sendMessage raises smcounter on each write.
		for (int br = counterold; br < counterold + komada; br++) {
			sendMessage(poruka);
		}
		return smcounter;
	}

	/**
	 * Clears the handshake and round state: both flags, the frames, the peer score, the role (back
	 * to 1), TimerStart and LvlEnd (both to 0) and cekamo. Score, TotalScore, CurrentLvl,
	 * setbtfalse and protivnikzavrsio are kept. pocetakNivoa calls it too, so any of these fields
	 * set just before a pocetakNivoa call is undone.
	 */
	public void oncreatereset() {

		cekamo = false;
		TimerStart = 0;

		zadnjicount = "";
		iServer = 1;
		smcounter = 0;
		potvrdjenoStartJeStigao = false;
		poslao1 = false;
		poslao2 = false;
		parnepar = false;
		reading = false;
		sendst = "";
		recvst = "";
		ScoreDrugogSt = "";
		ScoreDrugog = 0;
		prviposlao = false;
		LvlEnd = 0;

	}

	/**
	 * Builds the first level before Bluetooth is set up, so the layout and labels exist before any
	 * message arrives. Without an adapter, it returns the same result bundle as leaving the duel
	 * and finishes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		uradiojednom = 0;
		oncreatereset();
		super.onCreate(savedInstanceState);

		// setbtfalse and TotalScore start fresh only here; later rebuilds keep them across levels.
		setbtfalse = false;
		TotalScore = 0;

		sm = (SensorManager) getSystemService(SENSOR_SERVICE);
		setContentView(R.layout.activity_bltduel);

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available",
					Toast.LENGTH_LONG).show();
			// The result always carries LvlEnd "4" and LvlEndType 2, together with this device's
			// score and the last score received from the peer.
			mIntentString = "4";

			// Create a new Intent for the result
			Intent intent = new Intent();

			// Save game score to bundle and put it in the Intent
			Bundle extras = new Bundle();
			extras.putInt("Score", score);
			extras.putInt("Score2", ScoreDrugog);
			extras.putString("LvlEnd", mIntentString);
			extras.putInt("LvlEndType", 2);
			intent.putExtras(extras);

			setResult(RESULT_OK, intent);
			finish();

		}

		else {
			getWindow().getAttributes().format = PixelFormat.RGBA_8888;
			// A single MediaPlayer plays both the eat and the teleport sound. onDestroy releases
			// it.
			mp = MediaPlayer.create(getApplicationContext(), R.raw.sound001);

			// initialize the string

			mIntentString = (savedInstanceState == null) ? null
					: savedInstanceState.getString("LvlEnd");

			if (mIntentString == null) {
				Bundle extras = getIntent().getExtras();
				mIntentString = (extras == null) ? "nothing passed in" : extras
						.getString("LvlEnd");
			}

			// The saved level is read, then replaced by the intent extra, so the extra decides the
			// level. getInt yields 0 when the key is absent.
			CurrentLvl = (savedInstanceState == null) ? 0 : savedInstanceState
					.getInt("currlvlkey");

			Bundle extras = getIntent().getExtras();
			CurrentLvl = (extras == null) ? 0 : extras.getInt("currlvlkey");

			// Levels past MaxLvl = 20 wrap back to 1.
			if (CurrentLvl > MaxLvl)
				CurrentLvl = 1;
			pocetakNivoa();

			ballsize = DrawXPos;
			// Initialize the BluetoothChatService to perform bluetooth connections

			if ((mChatService == null) && (mBluetoothAdapter != null)) {
				// The service and both loops start here at most once. onStart and onActivityResult
				// repeat the same check for the case where this path did not run.
				if (uradiojednom == 0) {
					setupChat();

					// updateTimerThread1 first runs 10 ms later, and MyRun as soon as the main
					// loop is free. Each then reposts itself.
					customHandler1.postDelayed(updateTimerThread1, 10);
					myHandler.post(MyRun);

					uradiojednom = 1;

					System.out.println(" tacka 8");
				}
			}
			Toast.makeText(this, "1.Connect  2.Start or wait for Opponent to do that",Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Resets the handshake on every start. If Bluetooth is off, it asks the user to enable it, and
	 * the answer arrives in onActivityResult under REQUEST_ENABLE_BT.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if ((mChatService == null) && (mBluetoothAdapter != null)) {
			if (uradiojednom == 0) {
				setupChat();

				customHandler1.postDelayed(updateTimerThread1, 10);
				myHandler.post(MyRun);

				uradiojednom = 1;
			}
		}

		zadnjicount = "";
		iServer = 1;
		smcounter = 0;
		potvrdjenoStartJeStigao = false;
		poslao1 = false;
		poslao2 = false;
		parnepar = false;
		reading = false;
		sendst = "";
		recvst = "";
		ScoreDrugogSt = "";
		ScoreDrugog = 0;
		prviposlao = false;
		TimerStart = 0;

		// If BT is not on, request that it be enabled.
		// setupChat() will then be called during onActivityResult
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			System.out.println(" tacka 12");
		} else if (mBluetoothAdapter == null) {
			mIntentString = "4";

			// Create a new Intent for the result
			Intent intent = new Intent();

			// Save game score to bundle and put it in the Intent
			Bundle extras = new Bundle();
			extras.putInt("Score", score);
			extras.putInt("Score2", ScoreDrugog);
			extras.putString("LvlEnd", mIntentString);
			extras.putInt("LvlEndType", 2);
			intent.putExtras(extras);

			setResult(RESULT_OK, intent);
			finish();

		}

	}

	/**
	 * Resets the handshake again, starts the existing service only when Bluetooth is on and the
	 * service is in STATE_NONE, and registers for both sensors at game rate.
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();

		TimerStart = 0;

		zadnjicount = "";
		iServer = 1;
		smcounter = 0;
		potvrdjenoStartJeStigao = false;
		poslao1 = false;
		poslao2 = false;
		parnepar = false;
		reading = false;
		sendst = "";
		recvst = "";
		ScoreDrugogSt = "";
		ScoreDrugog = 0;
		prviposlao = false;

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available",
					Toast.LENGTH_LONG).show();
			finish();
		} else {
			if (mChatService != null) {
				if (mBluetoothAdapter.isEnabled()) {
					if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
						mChatService.start();
					}
				}
			}
			// Both sensor types are requested together, and onSensorChanged records in GlSen which
			// one reported last.
			sm.registerListener(this, SensorManager.SENSOR_ORIENTATION
					| SensorManager.SENSOR_ACCELEROMETER,
					SensorManager.SENSOR_DELAY_GAME);
		}

	}

	/**
	 * The service reports connection state, reads, writes and device names to mHandler. The array
	 * adapter only keeps a text log of reads and writes.
	 */
	private void setupChat() {
		Log.d(TAG, "setupChat()");
		mConversationArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.message);
		// Initialize the BluetoothChatService to perform bluetooth connections
		mChatService = new BluetoothChatService(this, mHandler);
		mOutStringBuffer = new StringBuffer("");
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
	}

	/**
	 * Sensors are released when the activity is hidden, so tilt values freeze until onResume
	 * registers again.
	 */
	@Override
	public void onStop() {
		sm.unregisterListener(this);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Both self-reposting loops stop here; otherwise they would keep running against a
		// destroyed activity.
		customHandler1.removeCallbacks(updateTimerThread1);
		myHandler.removeCallbacks(MyRun);
		// The label timer, the link and the sound end with the activity, whichever way it leaves.
		if (myTimer != null)
			myTimer.cancel();
		if (mChatService != null)
			mChatService.stop();
		if (mp != null)
			mp.release();
	}

	/**
	 * Asks for 300 seconds of discoverability, but only when the adapter is not already
	 * connectable and discoverable.
	 */
	private void ensureDiscoverable() {
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			startActivity(discoverableIntent);
		}
	}


	/**
	 * Writes the string's bytes in the platform default charset. Nothing is written for an empty
	 * string or while the link is not connected, and each write raises smcounter by one.
	 */
	private void sendMessage(String message) {
		// Check that we're actually connected before trying anything
		if (mChatService == null || mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
			return;
		}

		// Check that there's actually something to send
		if (message.length() > 0) {
			// Get the message bytes and tell the BluetoothChatService to write
			byte[] send = message.getBytes();
			mChatService.write(send);
			smcounter += 1;

			// Reset out string buffer to zero
			mOutStringBuffer.setLength(0);
			mOutStringBuffer = new StringBuffer("");

		}
	}

	// The action listener for the EditText widget, to listen for the return key
	private TextView.OnEditorActionListener mWriteListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// If the action is a key-up event on the return key, send the
			// message
			if (actionId == EditorInfo.IME_NULL
					&& event.getAction() == KeyEvent.ACTION_UP) {
				String message = view.getText().toString();
				sendMessage(message);
			}
			return true;
		}

	};

	/**
	 * Runs on the main thread, so it shares every field with updateBall, MyRun and
	 * updateTimerThread1 without locking. Reads are handled in three stages: the prefix is handled
	 * first, then the frame is parsed if it still equals recvst, and finally a Start in the body
	 * switches the role.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The log of reads and writes is shown nowhere; emptied past 100 lines, it does not
			// fill the memory in a long duel (about 200 lines a second).
			if (mConversationArrayAdapter.getCount() > 100)
				mConversationArrayAdapter.clear();
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				switch (msg.arg1) {
				case BluetoothChatService.STATE_CONNECTED:
					// The log is emptied each time a connection is made.
					mConversationArrayAdapter.clear();
					break;
				}
				break;
			case MESSAGE_WRITE:
				byte[] writeBuf = (byte[]) msg.obj;
				// construct a string from the buffer
				String writeMessage = new String(writeBuf);
				mConversationArrayAdapter.add("Me:  " + writeMessage);
				break;
			case MESSAGE_READ:
				// A read that carries two joined frames fails the marker-count checks below. Only
				// a read holding exactly one frame changes positions, score or board.
				if (!reading) {
					reading = true;
					byte[] readBuf = (byte[]) msg.obj;
					// construct a string from the valid bytes in the buffer
					String readMessage = new String(readBuf, 0, msg.arg1);
					mConversationArrayAdapter.add(mConnectedDeviceName + ":  "
							+ readMessage);

					// recvst starts as the whole frame. The prefix branches may replace it, and
					// only a frame that still equals it afterwards is parsed.
					RecvMessage1 = readMessage;
					recvst = RecvMessage1;

					if (RecvMessage1.length() > 0) {
						String St = RecvMessage1;

						// The first character is the prefix. A read of length zero never reaches
						// this point.
						String cont = St.substring(0, 1);

						// '+' frame: the peer wants an echo. The state becomes false/true and
						// recvst holds the body without the prefix, so updateTimerThread1 sends
						// '-' plus that body back.
						if (cont.equals("+")) {
							poslao1 = false;
							poslao2 = true;

							St = St.substring(1, St.length());
							sendst = "";
							recvst = St;
							int duzlvl = recvst.length();

							// Only a body longer than three characters can be a Start request,
							// which is "!!!" followed by at least one digit.
							if (duzlvl > 3) {

								String provera = St.substring(0, 3);

								// "!!!" followed by the level number starts a duel
								if (provera.equals("!!!")) {
									String nivo = recvst.substring(3,recvst.length());

									recvst = provera;

									try {
										int primljeniNivo = Integer.parseInt(nivo);
										// The received number is taken only if a leveldN raw
										// resource exists. Otherwise, or when the number does not
										// parse, CurrentLvl stays and the duel continues on it.
										if (getResources().getIdentifier("leveld" + String.valueOf(primljeniNivo), "raw", getPackageName()) != 0) {
											CurrentLvl = primljeniNivo;
										}
									} catch (NumberFormatException nfe) {

									}

									// Answers with state true/true and sendst "qqq". When cekamo
									// is false, updateTimerThread1 sends '-qqq' once more after
									// the burst and returns to false/false.
									poslao1 = true;
									poslao2 = true;
									sendst = "qqq";
									// The "-qqq" reply is queued 1000 times (burst * 50);
									// sendMessage drops copies whenever the link is not connected.
									salji(burst * 50, "-" + sendst);
									recvst = St;

								}

							}
							// A '+qqq' body sets potvrdjenoStartJeStigao, which stops Start from
							// queuing its request again, and replaces sendst with "zz".
							if (recvst.equals("qqq")) {
								poslao1 = true;
								poslao2 = true;
								potvrdjenoStartJeStigao = true;
								sendst = "zz";

							}

						}

						// '-' frame. If the body equals sendst, the peer has echoed this side's
						// frame: the state goes to false/false, and the emptied recvst stops the
						// parsing below. Any other '-' frame keeps recvst equal to the whole frame
						// so it is parsed, and sets true/true so the current sendst goes out once
						// more.
						if (cont.equals("-")) {
							backst = St.substring(1, St.length());
							if (backst.equals(sendst)) {

								poslao1 = false;
								poslao2 = false;

								recvst = "";

							} else {
								poslao1 = true;
								poslao2 = true;
							}

						}

						// Markers are searched anywhere in the frame, so a leading '+' or '-' only
						// shifts the offsets and does not break the parsing below.
						if (St.equals(recvst)) {

							int poskr = St.indexOf("?");// kraj
							int poskr2 = St.indexOf(";");
							int pos = St.indexOf("#");
							int pos2 = St.indexOf("$");
							int pos9 = St.indexOf("(");
							int pos10 = St.indexOf(")");
							int pos309 = St.indexOf("{");
							int pos310 = St.indexOf("}");

							int pos100 = St.indexOf("~");// matrica
							int pos101 = St.indexOf("`");

							int posSt = St.indexOf("!");
							int counter = 0;
							for (int i = 0; i < St.length(); i++) {
								if (St.charAt(i) == '~')
									counter++;
								if (St.charAt(i) == '`')
									counter++;
							}

							// Finish mark from the peer's CountCandies, "?kraj;". It ends the
							// round here with LvlEnd 2 and sets cekamo so no queued frame goes
							// out.
							if ((poskr >= 0) && (poskr2 >= 0)) {
								CANDYKomada = 0;
								LvlEnd = 2;
								protivnikzavrsio = true;
								cekamo = true;

							}

							// Board frame: '~', then 24*27 = 648 cells of '0' or '1', then '`'.
							// The closing mark therefore sits exactly 649 characters after the
							// opening one, and the frame must contain exactly one of each mark.
							if ((pos100 >= 0) && (pos101 >= 0) && (counter == 2)) {// matrica
								if (pos100 + 649 == pos101) {
									boolean ok3 = true;
									String StX = St;
									String stx = "";
									if (StX.length() >= 650) {
										try {
											// Takes the 648 cells plus the closing mark. Cell (i,
											// j) sits at 27*i + j, the order in which updateBall
											// writes them; for example, cell (2, 5) is character
											// 59.
											StX = StX.substring(pos100 + 1,
													pos100 + 650);
										} catch (StringIndexOutOfBoundsException e) {
											ok3 = false;
										}

										if (ok3 == true) {
											for (int i = 0; i < MAXX - 1; i++) {
												for (int j = 0; j < MAXY - 1; j++) {
													boolean ok = true;
													try {
														int poc = (MAXY - 1) * i+ j;
														stx = StX.substring(poc,poc + 1);
													} catch (StringIndexOutOfBoundsException e) {
														ok = false;
													}
													if (ok) {
														int old = MainMatrix[i][j];
														// Only clears cells: a cell the peer reports as road
														// becomes road here and is redrawn, so candies the
														// peer ate disappear. A '1' never puts anything
														// back.
														if ((stx.equals("0"))&& (old != ROAD)) {
															MainMatrix[i][j] = ROAD;
															DrawBlock(ROAD, i,j, 1);
														}

													}
												}

											}

										}
										// Recounts after merging. If no CANDY is left, this side
										// also sends its own finish mark.
										CountCandies();
									}
								}
							}
							// Position frame "(X<x>#)Y<y>{<score>}$" needs exactly one each of
							// '#', '$', '(' and ')'. Example: "(X12.5#)Y30.0{7}$" gives x 12.5
							// (from after "(X" to '#'), y 30.0 (from after ")Y" to '{') and peer
							// score 7 (between the braces).
							counter = 0;
							for (int i = 0; i < St.length(); i++) {
								if (St.charAt(i) == '#')
									counter++;
								if (St.charAt(i) == '$')
									counter++;
								if (St.charAt(i) == '(')
									counter++;
								if (St.charAt(i) == ')')
									counter++;

							}

							if ((pos >= 0) && (pos2 >= 0) && (pos9 >= 0)
									&& (pos10 >= 0) && (counter == 4)
									&& (pos9 + 2 <= pos)
									&& (pos10 + 2 <= pos2)) {

								String stx = "0";
								String sty = "0";

								boolean ok = true;

								try {
									stx = St.substring(pos9 + 2, pos);
								} catch (StringIndexOutOfBoundsException e) {
									ok = false;
								}

								try {
									sty = St.substring(pos10 + 2, pos309);
								} catch (StringIndexOutOfBoundsException e) {
									ok = false;
								}

								try {

									ScoreDrugogSt = St.substring(pos309 + 1,
											pos310);
									ScoreDrugog = Integer
											.parseInt(ScoreDrugogSt);
								} catch (StringIndexOutOfBoundsException e) {
									ok = false;
								}

								if (ok) {
									// With iServer 1, the peer drives the C pair. Velocity is
									// taken as old minus new, which has the same sign as the
									// velocity updateBall computes for a move, so the same
									// direction tests apply.
									if (iServer == 1) {

										CxPositionOld = CxPosition;
										CyPositionOld = CyPosition;

										CxPosition = Float.parseFloat(stx)
												* ScrScale;
										CyPosition = Float.parseFloat(sty)
												* ScrScale;

										CxVelocity = CxPositionOld
												- CxPosition;
										CyVelocity = CyPositionOld
												- CyPosition;

										// Axis tests run first, then the rotated tests override
										// them. Example: velocity (2, -2) fails all four axis
										// tests and leaves 0; rotated nx = 0.707*(2+2) = 2.83 and
										// ny = 0, so smer2 becomes 6. Velocity (2, 0) gives 3, and
										// its rotated values 1.41 and 1.41 leave that unchanged.
										smer2 = 0;

										if ((CxVelocity > 0)
												&& (Math.abs(CyVelocity * 2) < CxVelocity))
											smer2 = 3;
										if ((CxVelocity < 0)
												&& (Math.abs(CyVelocity * 2) < Math
														.abs(CxVelocity)))
											smer2 = 1;
										if ((CyVelocity > 0)
												&& (Math.abs(CxVelocity * 2) < CyVelocity))
											smer2 = 4;
										if ((CyVelocity < 0)
												&& (Math.abs(CxVelocity * 2) < Math
														.abs(CyVelocity)))
											smer2 = 2;

										// nx and ny are the velocity rotated by 45 degrees, since
										// 0.707 is close to 1/sqrt(2). A diagonal move therefore
										// becomes dominant on one rotated axis and gets a diagonal
										// sprite.
										float nxVelocity = (float) 0.707
												* CxVelocity - (float) 0.707
												* CyVelocity;
										float nyVelocity = (float) 0.707
												* CxVelocity + (float) 0.707
												* CyVelocity;

										if ((nxVelocity > 0)
												&& (Math.abs(2 * nyVelocity) < nxVelocity))
											smer2 = 6;
										if ((nxVelocity < 0)
												&& (Math.abs(2 * nyVelocity) < Math
														.abs(nxVelocity)))
											smer2 = 5;
										if ((nyVelocity > 0)
												&& (Math.abs(2 * nxVelocity) < nyVelocity))
											smer2 = 8;
										if ((nyVelocity < 0)
												&& (Math.abs(2 * nxVelocity) < Math
														.abs(nyVelocity)))
											smer2 = 7;

									} else {

										// With iServer 0, the peer drives the plain pair, which
										// onDraw draws with the peer's sprite set.
										xPositionOld = xPosition;
										yPositionOld = yPosition;

										xPosition = Float.parseFloat(stx)
												* ScrScale;
										yPosition = Float.parseFloat(sty)
												* ScrScale;

										xVelocity = xPositionOld - xPosition;
										yVelocity = yPositionOld - yPosition;

										smer2 = 0;

										if ((xVelocity > 0)
												&& (Math.abs(yVelocity * 2) < xVelocity))
											smer2 = 3;
										if ((xVelocity < 0)
												&& (Math.abs(yVelocity * 2) < Math
														.abs(xVelocity)))
											smer2 = 1;
										if ((yVelocity > 0)
												&& (Math.abs(xVelocity * 2) < yVelocity))
											smer2 = 4;
										if ((yVelocity < 0)
												&& (Math.abs(xVelocity * 2) < Math
														.abs(yVelocity)))
											smer2 = 2;

										float nxVelocity = (float) 0.707
												* xVelocity - (float) 0.707
												* yVelocity;
										float nyVelocity = (float) 0.707
												* xVelocity + (float) 0.707
												* yVelocity;

										if ((nxVelocity > 0)
												&& (Math.abs(2 * nyVelocity) < nxVelocity))
											smer2 = 6;
										if ((nxVelocity < 0)
												&& (Math.abs(2 * nyVelocity) < Math
														.abs(nxVelocity)))
											smer2 = 5;
										if ((nyVelocity > 0)
												&& (Math.abs(2 * nxVelocity) < nyVelocity))
											smer2 = 8;
										if ((nyVelocity < 0)
												&& (Math.abs(2 * nxVelocity) < Math
														.abs(nyVelocity)))
											smer2 = 7;
									}

								}

							}

							// A '!' left in a parsed frame comes from the peer's Start. This side
							// becomes iServer 0, disables its own Start, Connect and Visible, and
							// rebuilds the level that was received. Once joined (iServer 0) the
							// further copies of that Start are not taken again.
							if ((posSt >= 0) && (iServer == 1)) {
								iServer = 0;

								BtStart.setEnabled(false);
								BtConn.setEnabled(false);
								BtVisb.setEnabled(false);

								setbtfalse = true;
								// The level is rebuilt after the role switch so that
								// CustomDrawableView is constructed with iServer 0 and swaps the
								// two sprite sets. The start tiles are also reapplied to both
								// pairs.
								BrisiNivo();
								SetNewLvl(CurrentLvl);
								// TimerStart 1 makes the next MyRun pass start calling updateBall.
								TimerStart = 1;

							}

						}
					}

					reading = false;
				}
				break;
			case MESSAGE_DEVICE_NAME:
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Toast.makeText(getApplicationContext(),"Connected to " + mConnectedDeviceName,Toast.LENGTH_SHORT).show();
				// Set when the device name arrives; nothing in this class clears it again.
				blconnected = 1;
				break;
			case MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(),msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};  

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * The menu entries do the same as the Connect and Visible buttons.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent serverIntent = null;
		switch (item.getItemId()) {
		case R.id.connect_scan:
			// Launch the DeviceListActivity to see devices and do scan
			serverIntent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			return true;
		case R.id.discoverable:
			// Ensure this device is discoverable by others
			ensureDiscoverable();
			return true;

		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result from the prior activity
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				connectDevice(data);

				// After connecting out, this device keeps role 1 until a Start from the peer
				// arrives.
				iServer = 1;

			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up the chat session
				if (mChatService == null) {
					if (uradiojednom == 0) {
						setupChat();

						customHandler1.postDelayed(updateTimerThread1, 10);
						myHandler.post(MyRun);

						uradiojednom = 1;
					}
				}
			} else {
				// User did not enable Bluetooth or an error occurred
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, R.string.bt_not_enabled_leaving,
						Toast.LENGTH_SHORT).show();

				mIntentString = "4";

				// Create a new Intent for the result
				Intent intent = new Intent();

				// Save game score to bundle and put it in the Intent
				Bundle extras = new Bundle();
				extras.putInt("Score", score);
				extras.putInt("Score2", ScoreDrugog);
				extras.putString("LvlEnd", mIntentString);
				extras.putInt("LvlEndType", 2);
				intent.putExtras(extras);

				setResult(RESULT_OK, intent);

				finish();

			}
		}
	}

	/**
	 * The address comes from the DeviceListActivity result extras. The outcome of the connection
	 * is reported later through mHandler.
	 */
	private void connectDevice(Intent data) {
		// Get the device MAC address
		String address = data.getExtras().getString(
		DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		// Get the BluetoothDevice object
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// Attempt to connect to the device
		mChatService.connect(device);
	}

	/**
	 * Sends at most one frame per 10 ms tick, chosen by the state pair. Whatever it picks,
	 * sendMessage drops an empty string or any frame while the link is down.
	 */
	private Runnable updateTimerThread1 = new Runnable() {

		public void run() {
			counter++;

			// false/false: sendst is sent bare on every tick until updateBall queues its next
			// frame, which happens on the next game step while playing.
			if ((poslao1 == false) && (poslao2 == false)) {
				sendMessage(sendst);
			}
			// true/false: the Start request '+!!!N' repeats every tick until the peer's answer
			// changes the state.
			if ((poslao1 == true) && (poslao2 == false)) {
				sendMessage("+" + sendst);
			}
			// false/true, reached after a '+' frame: the received body is echoed with '-'. If that
			// body equals this side's sendst, the exchange is complete instead, and sendst becomes
			// the neutral "zz".
			if ((poslao1 == false) && (poslao2 == true)) {
				if (recvst.equals(sendst)) {
					poslao1 = false;
					poslao2 = false;
					sendst = "zz";
				} else
					sendMessage("-" + recvst);
			}
			// true/true: a frame queued by updateBall, or the "qqq" answer, goes out once with a
			// '-' prefix. The state then returns to false/false so updateBall can queue the next
			// frame. While cekamo is true, nothing is sent and the state stays.
			if ((poslao1 == true) && (poslao2 == true) && (cekamo == false)) {

				sendMessage("-" + sendst);

				poslao1 = false;
				poslao2 = false;

			}

			customHandler1.postDelayed(this, 10);
		}

	};

	/**
	 * Order matters. LoadLevel fills MainMatrix, DrawLevel records both start tiles while drawing,
	 * and only after that can the start positions be computed. Labels and the sprite view are
	 * added after the tiles, so the sprite view lies above them.
	 */
	void SetNewLvl(int Lvl) {
		// This preset only holds until LoadLevel replaces it with the value from the level file.
		Timer = 60;
		ScoreCoef = 1;
		LvlEnd = 0;
		
		LoadLevel(Lvl);
		DrawLevel(Lvl);

		CountCandies();
		
		// Ads are loaded only when the screen is taller than 480 pixels.
		if (ScrHeight > 480) {
			MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
			AdView mAdView = findViewById(R.id.adView); 
	    	AdRequest adRequest = new AdRequest.Builder().build();
		    mAdView.loadAd(adRequest);
		}

		// Converts the start tile to pixels. Example: tile (3, 4) with ScrScale 3, LeftHEDER 0 and
		// HEDER 75 gives (90, 195).
		xPosition = Math.round(LeftHEDER + StartX * BLCSIZE * ScrScale);
		yPosition = Math.round(HEDER + StartY * BLCSIZE * ScrScale);

		CxPosition = Math.round(LeftHEDER + StartX2 * BLCSIZE * ScrScale);
		CyPosition = Math.round(HEDER + StartY2 * BLCSIZE * ScrScale);

		// The old values equal the start, so the first velocity derived from a received frame is
		// measured from the start tile and not from 0.
		CxPositionOld = Math.round(LeftHEDER + StartX2 * BLCSIZE * ScrScale);
		CyPositionOld = Math.round(HEDER + StartY2 * BLCSIZE * ScrScale);

		xPositionOld = xPosition;
		yPositionOld = yPosition;
		
		textViewAutor = new TextView(this);
		textViewAutor.setText("Total Score: " + TotalScore);
		textViewAutor.setTextColor(Color.WHITE); 
		twAutorParams = new RelativeLayout.LayoutParams(320, 120);
		// Labels sit two tiles in from the left, on tile rows 2 to 6 below the top offset. Their
		// boxes have fixed pixel sizes that do not scale.
		twAutorParams.leftMargin =  Math.round(BLCSIZE * 2 * ScrScale);
		twAutorParams.topMargin = HEDER + Math.round(BLCSIZE * 2 * ScrScale);
		textViewAutor.setLayoutParams(twAutorParams);
		rl.addView(textViewAutor);
		
		textViewCandy = new TextView(this);
		textViewCandy.setText("Corn"); 
		textViewCandy.setTextColor(Color.WHITE); 
		twCandyParams = new RelativeLayout.LayoutParams(140, 120);
		twCandyParams.leftMargin = Math.round(BLCSIZE * 2 * ScrScale);
		twCandyParams.topMargin = HEDER + Math.round(3 * BLCSIZE * ScrScale);
		textViewCandy.setLayoutParams(twCandyParams);
		rl.addView(textViewCandy);
		
		textViewScore = new TextView(this);
		textViewScore.setText("Score");
        textViewScore.setTextColor(Color.WHITE); 
		twScoreParams = new RelativeLayout.LayoutParams(140, 120);
		twScoreParams.leftMargin = Math.round(BLCSIZE * 2 * ScrScale);
		twScoreParams.topMargin = HEDER + Math.round(4 * BLCSIZE * ScrScale);
		textViewScore.setLayoutParams(twScoreParams);
		rl.addView(textViewScore);

		textViewScore2 = new TextView(this);
		textViewScore2.setText("Opponent");
		textViewScore2.setTextColor(Color.WHITE);
		twScoreParams2 = new RelativeLayout.LayoutParams(140, 120);
		twScoreParams2.leftMargin = Math.round(BLCSIZE * 2 * ScrScale);
		twScoreParams2.topMargin = HEDER + Math.round(5 * BLCSIZE * ScrScale);
		textViewScore2.setLayoutParams(twScoreParams2);
		rl.addView(textViewScore2);
		
		textViewLevel = new TextView(this);
        textViewLevel.setText("Level");
		textViewLevel.setTextColor(Color.WHITE);
		twLevelParams = new RelativeLayout.LayoutParams(140, 120);
		twLevelParams.leftMargin = Math.round(BLCSIZE * 2 * ScrScale);
		twLevelParams.topMargin = HEDER + Math.round(6 * BLCSIZE * ScrScale);
		textViewLevel.setLayoutParams(twLevelParams);
		rl.addView(textViewLevel);

		// The sprite view covers the whole screen and is added last, so it is drawn over the tiles
		// and labels.
		CVparams = new RelativeLayout.LayoutParams(ScrWidth, ScrHeight);
		mCustomDrawableView = new CustomDrawableView(this);
		mCustomDrawableView.setLayoutParams(CVparams);
		// onTouch returns false, so touches are not consumed by this view.
		mCustomDrawableView.setOnTouchListener(mCustomDrawableView);
		rl.addView(mCustomDrawableView);

	}
	
	/**
	 * A press while not waiting banks the score, moves to the next level and then holds: state
	 * true/true with cekamo set, so nothing is sent until a Start. A press while cekamo is true
	 * leaves the duel, returning the result and stopping the service.
	 */
	@Override
	public void onBackPressed() {
		if (cekamo == false) {
			TotalScore += score;
			score = 0;
			startpritisnut = false;
			oncreatereset();
			CurrentLvl += 1;
			if (CurrentLvl > MaxLvl)
				CurrentLvl = 1;
			// pocetakNivoa resets cekamo and the state pair, which is why both are set after it
			// returns.
			pocetakNivoa();

			cekamo = true;

			poslao1 = true;
			poslao2 = true;
		} else {

			mIntentString = "4";

			// Create a new Intent for the result
			Intent intent = new Intent();

			// Save game score to bundle and put it in the Intent
			Bundle extras = new Bundle();
			extras.putInt("Score", score);
			extras.putInt("Score2", ScoreDrugog);
			extras.putString("LvlEnd", mIntentString);
			extras.putInt("LvlEndType", 2);
			intent.putExtras(extras);

			// Set the result
			setResult(RESULT_OK, intent);
			// Before finishing, the service is stopped and dropped and the setup guard is cleared.
			uradiojednom = 0;
			if (mChatService != null) {
				mChatService.stop();
				mChatService = null;
			}
			finish();
		}
	}
	
	/**
	 * Rebuilds everything for CurrentLvl. A fresh content view replaces all old views, then the
	 * scale and offsets are computed, the level is drawn, the three buttons are added and the
	 * label timer restarts.
	 */
	void pocetakNivoa(){
		oncreatereset();
		protivnikzavrsio=false;
		// setContentView discards the previous tiles, labels, buttons and sprite view all at once,
		// and rl is looked up again in the new layout.
		setContentView(R.layout.activity_bltduel);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		rl = findViewById(R.id.mylay);

		Display display = getWindowManager().getDefaultDisplay();

		ScrWidth = MygetWidth(display);
		ScrHeight = MygetHeight(display);
		// GetScrScale subtracts the current HEDER, which is reassigned just below. The first call
		// therefore uses 50, and later calls use the offset from the previous call.
		ScrScale = GetScrScale(ScrWidth, ScrHeight);

		// Example for a 720x1280 screen with HEDER 50: the scale is 3.0, HEDER becomes 75, the
		// grid is 720 pixels wide, LeftHEDER is 0, and xFrame ends at 0 + 25*10*3 = 750.
		HEDER = (int) (25 * ScrScale);
		xFrame = Math.round((MAXX - 1) * BLCSIZE * ScrScale);
		yFrame = Math.round(HEDER + (MAXY - 1) * BLCSIZE * ScrScale);

		// Centres the 24-column grid by using half the spare width as the left offset.
		LeftHEDER = Math.round(Math.abs(ScrWidth - xFrame) / 2);
		xFrame = Math.round(LeftHEDER + MAXX * BLCSIZE * ScrScale);

		SetNewLvl(CurrentLvl);
		
		BtConn = new Button(this);
		BtConn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		BtConn.setText("Connect");
		// The buttons use fixed pixel sizes and margins along the top edge, side by side at left
		// 5, 110 and 210.
		par = new RelativeLayout.LayoutParams(105, 48);
		par.topMargin = 5;
		par.leftMargin = 5;

		BtConnList = new View.OnClickListener() {
			public void onClick(View v) {

				// Launch the DeviceListActivity to see devices and do scan
				serverIntent = new Intent(BltDuel.this, DeviceListActivity.class);
				startActivityForResult(serverIntent,REQUEST_CONNECT_DEVICE);
			}
		};

		BtConn.setOnClickListener(BtConnList);
		rl.addView(BtConn, par);

		BtVisb = new Button(this);
		BtVisb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		BtVisb.setText("Visible");
		par = new RelativeLayout.LayoutParams(100, 48);
		par.topMargin = 5;
		par.leftMargin = 110;

		BtVisbList = new View.OnClickListener() {
			public void onClick(View v) {

				// Ensure this device is discoverable by others
				ensureDiscoverable();
			}
		};

		BtVisb.setOnClickListener(BtVisbList);
		rl.addView(BtVisb, par);

		BtStart = new Button(this);
		BtStart.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		BtStart.setText("Start");
		par = new RelativeLayout.LayoutParams(100, 48);
		par.topMargin = 5;
		par.leftMargin = 210;

		// Start makes this device the starter. It resets the handshake, rebuilds the level, starts
		// updateBall and queues the request '+!!!N' that tells the peer which level to play.
		BtStartList = new View.OnClickListener() {
			public void onClick(View v) {
				startpritisnut=true;
				if (mChatService != null) {

					zadnjicount = "";
					iServer = 1;
					smcounter = 0;
					potvrdjenoStartJeStigao = false;
					poslao1 = false;
					poslao2 = false;
					parnepar = false;
					reading = false;
					sendst = "";
					recvst = "";
					ScoreDrugogSt = "";
					ScoreDrugog = 0;
					prviposlao = false;
					TimerStart = 0;

					oncreatereset();
					cekamo = true;

					LvlEnd = 0;
					if (CurrentLvl > MaxLvl)
						CurrentLvl = 1;

					// pocetakNivoa resets cekamo and the state pair, and the buttons it creates
					// are the ones disabled just below.
					pocetakNivoa();
					if (setbtfalse == true) {
						BtStart.setEnabled(false);
						BtConn.setEnabled(false);
						BtVisb.setEnabled(false);
					}

					// Setting both flags and then running the test that clears them always ends
					// with both false and cekamo false, so the request below is queued every time.
					poslao1 = true;
					poslao2 = true;

					if ((poslao1 == true) && (poslao2 == true)) {
						poslao1 = false;
						poslao2 = false;
						cekamo = false;

					}

					TimerStart = 1;

					if ((poslao1 == false) && (poslao2 == false)
							&& (potvrdjenoStartJeStigao==false)) {
						// State true/false makes updateTimerThread1 keep sending '+'+sendst after
						// the burst until the peer's answer arrives.
						poslao1 = true;
						poslao2 = false;

						// tell the opponent to start the current level
						sendst = "!!!" + Integer.toString(CurrentLvl);
						salji(burst * 50, "+" + sendst);

						LvlEnd = 0;
					}

				} else {
					Toast.makeText(BltDuel.this,"Bluetooth is not available", Toast.LENGTH_LONG).show();
				}

			}
		};

		BtStart.setOnClickListener(BtStartList);
		rl.addView(BtStart, par);
		
		 // The previous level's label timer stops, so one ticks at a time.
		 if (myTimer != null)
			 myTimer.cancel();
		 myTimer = new Timer();

		 // The TimerTask runs on the Timer's own thread every second, starting at once.
		 // TimerMethod hands the work to the UI thread because views are touched there.
		 myTimer.schedule(new TimerTask() {

		 @Override

		 public void run() {

		 TimerMethod();

		 }

		 }, 0, 1000);
		
	}

	private Timer myTimer;

	private void TimerMethod() {

	runOnUiThread(Timer_Tick);

	}

	/**
	 * Refreshes the four labels once a second while LvlEnd is 0. After the round ends, the labels
	 * keep their last text until the next rebuild makes new ones.
	 */
	private Runnable Timer_Tick = new Runnable() {

	 public void run() {

	if (LvlEnd == 0) {
	
		textViewCandy.setText("Corn: " + String.valueOf(CANDYKomada));	
		textViewScore.setText("Score: " + String.valueOf(score) + " (x" + String.valueOf(ScoreCoef) + ")");
		textViewScore2.setText("Opponent: " + String.valueOf(ScoreDrugog));
		textViewLevel.setText("Level: " + String.valueOf(CurrentLvl));
	}

	  }

	  };

    /**
     * Fits 24 by 27 tiles of BLCSIZE units into the width and into the height below HEDER, takes
     * the smaller factor and rounds it to one decimal. Example: 1080x1920 with HEDER 50 gives
     * 1080/240 = 4.5 and 1870/270 = 6.93, so the scale is 4.5.
     */
    float GetScrScale(int Width, int Height){
        int MWidth=Width;
        int MHeight=Height-HEDER;

        float xScal=(float) MWidth/((MAXX-1)*BLCSIZE);
        float yScal=(float) MHeight/((MAXY-1)*BLCSIZE);
        float out=xScal;
        if (yScal<xScal) out=yScal;
        // rounded to one decimal
        return (float) Math.round(out * 10) / 10;
    }
    
    /**
     * Recounts the three candy types over the played area. It is called after loading, after each
     * candy is eaten and after each board frame is merged.
     */
    void CountCandies(){

    	int tempint;
    	CANDYKomada = 0;  
    	CANDYEX1Komada = 0;
		CANDYEX2Komada = 0;
		for (int i = 0; i < MAXX - 1; i++) {
			for (int j = 0; j < MAXY - 1; j++) {
				tempint = MainMatrix[i][j];
				if (tempint == CANDY)
					CANDYKomada += 1;
				if (tempint == CANDYEX1)
					CANDYEX1Komada += 1;
				if (tempint == CANDYEX2)
					CANDYEX2Komada += 1;

			}
		}

		// all candies eaten: tell the opponent the level is over
		if (CANDYKomada == 0) {
			  startpritisnut=false;
			  
		        sendst3 = "?kraj;";
		        
				// The mark goes out right away as '-?kraj;' 200 times. The peer's parser finds '?'
				// and ';' in it and ends its own round.
				salji(burst * 10, "-" + sendst3);
				
		}

    }
    
    /**
     * Reads raw resource leveldN: 27 lines of at least 24 characters with one character per cell,
     * then the Timer value, then the Autor text. The resource must exist, because openRawResource
     * throws Resources.NotFoundException for identifier 0.
     */
    void LoadLevel(int lvl){
        String MyStr = "leveld" + String.valueOf(lvl);
        int resID = getResources().getIdentifier(MyStr, "raw", getPackageName());
        InputStream is = getResources().openRawResource(resID);
 BufferedReader br = new BufferedReader(new InputStreamReader(is));

        String tempst;
        Teleportkomada=0;
 try {
		for (int j = 0; j < MAXY-1; j++) {
				String line = br.readLine();
            	for (int i = 0; i < MAXX-1; i++) {
                // Character i of line j becomes cell (i, j). A digit is stored as its value, for
                // example '5' as CANDY or '1' as MATWALL.
                tempst=line.substring(i, i+1);
                
                // letters a-j are teleports, "." is road, digits are block types
                if (!((tempst.equals("a"))||
    				(tempst.equals("b"))||
    				(tempst.equals("c"))||
    				(tempst.equals("d"))||
    				(tempst.equals("e"))||
    				(tempst.equals("f"))||
    				(tempst.equals("g"))||
    				(tempst.equals("h"))||
    				(tempst.equals("i"))||
    				(tempst.equals("j"))||
    				(tempst.equals("."))))
                MainMatrix[i][j]=Integer.parseInt(tempst);
                
                if (tempst.equals(".")) {
                	MainMatrix[i][j] = ROAD;
                	}
            	
                // Letters work in pairs. a, c, e, g and i are ENTER cells stored in Teleport rows
                // 0, 2, 4, 6 and 8; b, d, f, h and j are their EXIT cells in rows 1, 3, 5, 7 and
                // 9.
                if (tempst.equals("a")) {
                	Teleportkomada=1;
                	Teleport[Teleportkomada-1][0]=i;
                	Teleport[Teleportkomada-1][1]=j;
                	MainMatrix[i][j] = ENTER;
                	}

                if (tempst.equals("b")) {
                	Teleportkomada=2;
                	Teleport[Teleportkomada-1][0]=i;
                	Teleport[Teleportkomada-1][1]=j;
                	MainMatrix[i][j] = EXIT;
                	}

                if (tempst.equals("c")) {
                	Teleportkomada=3;
                	Teleport[Teleportkomada-1][0]=i;
                	Teleport[Teleportkomada-1][1]=j;
                	MainMatrix[i][j] = ENTER;
                	}
                if (tempst.equals("d")) {
                	Teleportkomada=4;
                	Teleport[Teleportkomada-1][0]=i;
                	Teleport[Teleportkomada-1][1]=j;
                	MainMatrix[i][j] = EXIT;
                	}
                
                if (tempst.equals("e")) {
                	Teleportkomada=5;
                	Teleport[Teleportkomada-1][0]=i;
                	Teleport[Teleportkomada-1][1]=j;
                	MainMatrix[i][j] = ENTER;
                	}
                if (tempst.equals("f")) {
                	Teleportkomada=6;
                	Teleport[Teleportkomada-1][0]=i;
                	Teleport[Teleportkomada-1][1]=j;
                	MainMatrix[i][j] = EXIT;
                	}

                if (tempst.equals("g")) {
                	Teleportkomada=7;
                	Teleport[Teleportkomada-1][0]=i;
                	Teleport[Teleportkomada-1][1]=j;
                	MainMatrix[i][j] = ENTER;
                	}
                
                if (tempst.equals("h")) {
                	Teleportkomada=8;
                	Teleport[Teleportkomada-1][0]=i;
                	Teleport[Teleportkomada-1][1]=j;
                	MainMatrix[i][j] = EXIT;
                	}

                if (tempst.equals("i")) {
                	Teleportkomada=9;
                	Teleport[Teleportkomada-1][0]=i;
                	Teleport[Teleportkomada-1][1]=j;
                	MainMatrix[i][j] = ENTER;
                	}
                if (tempst.equals("j")) {
                	Teleportkomada=10;
                	Teleport[Teleportkomada-1][0]=i;
                	Teleport[Teleportkomada-1][1]=j;
                	MainMatrix[i][j] = EXIT;
                	}
                
			}
		}      
            // The grid is followed by the round time and then the Autor text.
            String line = br.readLine();
			Timer = Integer.parseInt(line);
		Autor = br.readLine();
 is.close();
 br.close();
 } catch (IOException e) {
 e.printStackTrace();
 }
    	
    }
    
    /**
     * Creates one ImageView per cell. DrawBlock also records the two start tiles on the way, which
     * SetNewLvl needs right after this call.
     */
    void DrawLevel(int lvl){
                for (int i = 0; i < MAXX-1; i++) {
                for (int j = 0; j < MAXY-1; j++) {
                int tempint=MainMatrix[i][j];
                DrawBlock(tempint,i,j,0);
            }
        }
    
    }
    
    /**
     * Maps a cell code to a drawable name, then either creates the cell's view (mynew 0) or
     * repaints the existing one (mynew 1). Codes 2 and 3 are the start tiles of the two players
     * and store their cell in StartX/StartY or StartX2/StartY2.
     */
    void DrawBlock(int tempint,int i, int j,int mynew){
    String MyStr = "";
    switch ( tempint ) {
    case 0:  MyStr = "road";
             break;
    case 1:  MyStr = "wall";
             break;
    case 2:  MyStr = "mynull";
    		 StartX = i;
             StartY = j;
             break;
    case 3:  MyStr="mynull2";
    		 StartX2 = i;
             StartY2 = j;
             break;
    case 4:  MyStr = "rubber";
             break;
    case 5:  MyStr = "candy";
             break;
    case 6:  MyStr = "candyex1";
             break;
    case 7:  MyStr = "candyex2";
             break;
    case 8:  MyStr = "enter";
             break;
    case 9:  MyStr = "exit";
    		 break;
          default: break;
        
            }
    int resID = getResources().getIdentifier(MyStr, "drawable", getPackageName());
    if (mynew == 0) {
    iv[i][j] = new ImageView(this) ;
    iv[i][j].setImageResource(resID);

    // Each tile is square and placed from the offsets. Example: cell (2, 1) with ScrScale 3,
    // LeftHEDER 0 and HEDER 75 is a 30-pixel square at (60, 105).
    params[i][j] = new RelativeLayout.LayoutParams(Math.round(BLCSIZE*ScrScale),Math.round(BLCSIZE*ScrScale));
    params[i][j].leftMargin = Math.round(LeftHEDER+BLCSIZE*i*ScrScale);
    params[i][j].topMargin = Math.round(HEDER+BLCSIZE*j*ScrScale);
    rl.addView(iv[i][j],params[i][j]);
    }
    
    if (mynew == 1) {
        rl.removeView(iv[i][j]);    
        iv[i][j].setImageResource(resID);
        // The tile is re-added at index 0, the bottom of the layout, so the repainted tile stays
        // under the sprite view and the labels. mynew 1 relies on the view made by an earlier
        // mynew 0 call.
        rl.addView(iv[i][j],0,params[i][j]);
    }
      
    }

    /**
     * Removes the sprite view, the labels and all tiles so SetNewLvl can add a fresh set; the
     * buttons stay.
     */
    void BrisiNivo() {

    	rl.removeView(mCustomDrawableView);
    	rl.removeView(textViewAutor);
    	rl.removeView(textViewCandy);
    	rl.removeView(textViewScore);
    	rl.removeView(textViewScore2);
    	rl.removeView(textViewLevel);
    	
    	for (int i = 0; i < MAXX - 1; i++) {
    		for (int j = 0; j < MAXY - 1; j++) {
    			
    		rl.removeView(iv[i][j]);
    			}
    			}
    }
    
  /**
   * Above Honeycomb the size comes from Display.getSize; otherwise it comes from the older
   * getWidth. MygetHeight does the same for the height.
   */
  public static int MygetWidth(Display display){
		  int width=0;
		  if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB){
		      Point size = new Point();
		      display.getSize(size);
		      width = size.x;
		  }else{
		      width = display.getWidth();
		  }
		  return width;
		  
		  }

  public static int MygetHeight(Display display){
		  int height=0;
		  if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB){
		      Point size = new Point();
		      display.getSize(size);
		      height = size.y;
		  }else{
		      height = display.getHeight();
		  }
		  return height;
		  
		  }
  
  /**
   * Orientation events carry pitch in values[1] and roll in values[2]; accelerometer events carry
   * x in values[0] and y in values[1]. Both field pairs receive the same reading, because
   * updateBall reads the plain pair for iServer 1 and the C pair for iServer 0.
   */
  @Override
  public void onSensorChanged(int sensor, float[] values) {

      // Synchronized on the activity, which is the same lock that onResume and onPause hold.
      synchronized (this) {
          if (sensor == SensorManager.SENSOR_ORIENTATION) {       	  
              yAcceleration = values[1];             
              xAcceleration = values[2];

      		CyAcceleration=values[1];
      		CxAcceleration=values[2];

    		GlSen=1;
        	  
          }
          
          if (sensor == SensorManager.SENSOR_ACCELEROMETER) {       	  
              yAcceleration = values[1];             
              xAcceleration = values[0];
        	  
      		CyAcceleration=values[1];
      		CxAcceleration=values[0];

      		GlSen=2;
          }
      }
  }

  @Override
  public void onAccuracyChanged(int sensor, int accuracy) {
      // not used
  }

  
  /**
   * One game step for this device's player. It turns the sensor reading into a clamped velocity,
   * moves the sprite with wall checks on the grid, queues the next frame, eats candy, teleports,
   * picks the sprite direction and tests for the round end. The two halves are the same code,
   * applied to the plain pair for iServer 1 and to the C pair for iServer 0.
   */
  private void updateBall() { 
	   
	  // maximum step per frame, scaled to the screen
	  float  myconst=ScrHeight/240.f;
      // myconst = ScrHeight/240 is the clamp; a 1280-pixel screen gives 5.33. Positions move by
      // twice the velocity, so a single step covers at most 10.67 pixels there.
      float  xS=0, yS=0;
	  
      if (iServer == 1) {

			if (GlSen == 1) {
				// Orientation gives velocity as angle times frameTime, so a 30-degree roll gives
				// -3.0 before clamping. Position changes by -2*xS, so -3.0 moves 6 pixels toward
				// larger x.
				xVelocity = -1 * xAcceleration * frameTime;
				if (xVelocity > myconst)
					xVelocity = myconst;
				if (xVelocity < -myconst)
					xVelocity = -myconst;

				yVelocity = yAcceleration * frameTime;
				if (yVelocity > myconst)
					yVelocity = myconst;
				if (yVelocity < -myconst)
					yVelocity = -myconst;

				xS = xVelocity;
				yS = yVelocity;

				// The old position is saved before any move so that a blocked step can restore it.
				// While GlSen is 0, neither block runs and xS and yS stay 0.
				xPositionOld = xPosition;
				yPositionOld = yPosition;
			}

			if (GlSen == 2) {
				// Accelerometer readings get a gain of 20*frameTime = 2, so 2 m/s² gives -4.0
				// before clamping.
				xVelocity = -20 * xAcceleration * frameTime;
				if (xVelocity > myconst)
					xVelocity = myconst;
				if (xVelocity < -myconst)
					xVelocity = -myconst;

				yVelocity = 20 * yAcceleration * frameTime;
				if (yVelocity > myconst)
					yVelocity = myconst;
				if (yVelocity < -myconst)
					yVelocity = -myconst;

				xS = xVelocity;
				yS = yVelocity;

				xPositionOld = xPosition;
				yPositionOld = yPosition;
			}
			

			// Cell indices of the probe points: the centre (n), the top-left corner (KvX, KvY),
			// and the top-right (UR), bottom-left (DL) and bottom-right (DR) corners, each one
			// unit inside the sprite edge. Example: ScrScale 3, LeftHEDER 0, HEDER 75, position
			// (60, 105) gives centre cell (75/30, 45/30) = (2, 1).
			int KvXn = (int) ((xPosition - LeftHEDER + (BLCSIZE / 2)* ScrScale)/ (BLCSIZE * ScrScale));
			int KvYn = (int) ((yPosition - HEDER + (BLCSIZE / 2) * ScrScale)/ (BLCSIZE * ScrScale));
			int KvXUR = (int) ((xPosition - LeftHEDER + (BLCSIZE - 1) * ScrScale)/ (BLCSIZE * ScrScale));
			int KvYUR = (int) ((yPosition - HEDER + 1 * ScrScale)/ (BLCSIZE * ScrScale));
			int KvXDL = (int) ((xPosition - LeftHEDER + 1 * ScrScale)/ (BLCSIZE * ScrScale));
			int KvYDL = (int) ((yPosition - HEDER + (BLCSIZE - 1) * ScrScale)/ (BLCSIZE * ScrScale));
			int KvXDR = (int) ((xPosition - LeftHEDER + (BLCSIZE - 1) * ScrScale)/ (BLCSIZE * ScrScale));
			int KvYDR = (int) ((yPosition - HEDER + (BLCSIZE - 1) * ScrScale)/ (BLCSIZE * ScrScale));
			int KvX = (int) ((xPosition - LeftHEDER + 1 * ScrScale)/ (BLCSIZE * ScrScale));
			int KvY = (int) ((yPosition - HEDER + 1 * ScrScale)/ (BLCSIZE * ScrScale));

			// None of the four branches changes xS or yS, so at most one of them runs per step.
			// This branch moves toward larger x: also upward when yS > 0, straight across when yS
			// is 0.
			if ((xS < 0) && (yS >= 0)) {
				if (yS > 0) {
				  // Diagonal move: the cell above the bottom-left corner and the cell to its right
				  // are probed. If both are free, the sprite moves on both axes. If both are
				  // walls, it keeps its old position. If only one is a wall, it slides along the
				  // free axis.
				  int ta=KvXDL;
                  int tb=KvYDL-1;

                  int tc=KvXDL+1;
                  int td=KvYDL;

                  if (((MainMatrix[ta][tb] != MATWALL) && (MainMatrix[ta][tb] != MATRUBBER)) && ((MainMatrix[tc][td] != MATWALL) && (MainMatrix[tc][td] != MATRUBBER))){
                  xPosition = xPosition - 2 * xS;
                  yPosition = yPosition - 2 * yS;
                  }else{
                  if (((MainMatrix[ta][tb]==MATWALL)||(MainMatrix[ta][tb]==MATRUBBER)) && ((MainMatrix[tc][td]==MATWALL)||(MainMatrix[tc][td]==MATRUBBER))) {
            			  yPosition=yPositionOld;
            			  xPosition=xPositionOld;
                          }else{
                          if (((MainMatrix[ta][tb]==MATWALL)||(MainMatrix[ta][tb]==MATRUBBER)) || ((MainMatrix[tc][td]==MATWALL)||(MainMatrix[tc][td]==MATRUBBER))) {
                          if (((MainMatrix[ta][tb]!=MATWALL)&&(MainMatrix[ta][tb]!=MATRUBBER))){
                                xPosition= xPositionOld;
                                yPosition = yPosition - 2 * yS;
                              }
                              else {
                                yPosition= yPositionOld;
                                xPosition = xPosition - 2 * xS;
                              }
                            }
                          }
                  }

				} else {
				  // Straight move: the cells to the right of the two right-hand corners must both
				  // be free.
				  if ((MainMatrix[KvXUR + 1][KvYUR] != MATWALL)&&(MainMatrix[KvXUR + 1][KvYUR] != MATRUBBER)&& (MainMatrix[KvXDR + 1][KvYDR] != MATWALL)&&(MainMatrix[KvXDR + 1][KvYDR] != MATRUBBER))
                  xPosition = xPosition - 2 * xS;
                else
                  xPosition = xPositionOld;

				}
			}
			// Moves toward larger y, diagonally when xS < 0 and straight down when xS is 0.
			if ((yS < 0) && (xS <= 0)) {
				if (xS < 0) {
                  int ta=KvX;
                  int tb=KvY+1;
                  int tc=KvX+1;
                  int td=KvY;

                  if (((MainMatrix[ta][tb] != MATWALL)&&(MainMatrix[ta][tb] != MATRUBBER)) && ((MainMatrix[tc][td] != MATWALL)&&(MainMatrix[tc][td] != MATRUBBER))){
                    xPosition = xPosition - 2 * xS;
                    yPosition = yPosition - 2 * yS;
                    } else{
                      if (((MainMatrix[ta][tb]==MATWALL)||(MainMatrix[ta][tb]==MATRUBBER)) && ((MainMatrix[tc][td]==MATWALL)||(MainMatrix[tc][td]==MATRUBBER))){
            			  yPosition=yPositionOld;
            			  xPosition=xPositionOld;
                          }
                        else {
                          if (((MainMatrix[ta][tb]==MATWALL)||(MainMatrix[ta][tb]==MATRUBBER)) || ((MainMatrix[tc][td]==MATWALL)||(MainMatrix[tc][td]==MATRUBBER))){
                            if (((MainMatrix[ta][tb]!=MATWALL)&&(MainMatrix[ta][tb]!=MATRUBBER))){
                              xPosition= xPositionOld;
                              yPosition = yPosition - 2 * yS;}
                            else {
                              yPosition= yPositionOld;
                              xPosition = xPosition - 2 * xS;}
                            }
                          }
                        }

				} else {
				  // Straight down: the cells holding the two bottom corners must both be free.
				  if ((MainMatrix[KvXDL][KvYDL] != MATWALL)&&(MainMatrix[KvXDL][KvYDL] != MATRUBBER)&&(MainMatrix[KvXDR][KvYDR] != MATWALL)&&(MainMatrix[KvXDR][KvYDR] != MATRUBBER))
                  yPosition = yPosition - 2 * yS;
                else
                  yPosition = yPositionOld;
				}
			}
			// Moves toward smaller x, diagonally downward when yS < 0 and straight across when yS
			// is 0.
			if ((xS > 0) && (yS <= 0)) {
				if (yS < 0) {
                  int ta=KvXUR;
                  int tb=KvYUR+1;
                  int tc=KvXUR-1;
                  int td=KvYUR;

                  if (((MainMatrix[ta][tb] != MATWALL)&&(MainMatrix[ta][tb] != MATRUBBER))&&((MainMatrix[tc][td] != MATWALL)&&(MainMatrix[tc][td] != MATRUBBER))){
                    xPosition = xPosition - 2 * xS;
                    yPosition = yPosition - 2 * yS;}
                  else {
                    if (((MainMatrix[ta][tb]==MATWALL)||(MainMatrix[ta][tb]==MATRUBBER)) && ((MainMatrix[tc][td]==MATWALL)||(MainMatrix[tc][td]==MATRUBBER))){
            			  yPosition=yPositionOld;
            			  xPosition=xPositionOld;
                        }
                      else {
                        if (((MainMatrix[ta][tb]==MATWALL)||(MainMatrix[ta][tb]==MATRUBBER))|| ((MainMatrix[tc][td]==MATWALL)||(MainMatrix[tc][td]==MATRUBBER))){
                          if (((MainMatrix[ta][tb]!=MATWALL)&&(MainMatrix[ta][tb]!=MATRUBBER))){
                            xPosition= xPositionOld;
                            yPosition = yPosition - 2 * yS;
                          }
                          else {
                            yPosition= yPositionOld;
                            xPosition = xPosition - 2 * xS;
                          }
                        }
                      }
                    }

				} else {
				  // Straight left: the cells holding the top-left and bottom-left corners must
				  // both be free.
				  if ((MainMatrix[KvX][KvY] != MATWALL)&&(MainMatrix[KvX][KvY] != MATRUBBER)&&(MainMatrix[KvXDL][KvYDL] != MATWALL)&& (MainMatrix[KvXDL][KvYDL] != MATRUBBER))
                  xPosition = xPosition - 2 * xS;
                else
                  xPosition = xPositionOld;

				}
			}
			// Moves toward smaller y, diagonally leftward when xS > 0 and straight up when xS is
			// 0.
			if ((yS > 0) && (xS >= 0)) {
				if (xS > 0) {
                  int ta=KvXDR;
                  int tb=KvYDR-1;
                  int tc=KvXDR-1;
                  int td=KvYDR;

                  if (((MainMatrix[ta][tb] != MATWALL)&&(MainMatrix[ta][tb] != MATRUBBER)) && ((MainMatrix[tc][td] != MATWALL)&&(MainMatrix[tc][td] != MATRUBBER))){
                    xPosition = xPosition - 2 * xS;
                    yPosition = yPosition - 2 * yS;}
                  else {
                    if (((MainMatrix[ta][tb]==MATWALL)||(MainMatrix[ta][tb]==MATRUBBER)) && ((MainMatrix[tc][td]==MATWALL)||(MainMatrix[tc][td]==MATRUBBER))){
            			  yPosition=yPositionOld;
            			  xPosition=xPositionOld;
                      }
                    else {
                      if (((MainMatrix[ta][tb]==MATWALL)||(MainMatrix[ta][tb]==MATRUBBER))|| ((MainMatrix[tc][td]==MATWALL)||(MainMatrix[tc][td]==MATRUBBER))){
                        if (((MainMatrix[ta][tb]!=MATWALL)&&(MainMatrix[ta][tb]!=MATRUBBER))){
                          xPosition=xPositionOld;
                          yPosition = yPosition - 2 * yS;
                        }
                        else {
                          yPosition=yPositionOld;
                          xPosition = xPosition - 2 * xS;
                        }
                      }
                    }
                  }

				} else {
				  // Straight up: the cells holding the top-left and top-right corners must both be
				  // free.
				  if ((MainMatrix[KvX][KvY] != MATWALL)&&(MainMatrix[KvX][KvY] != MATRUBBER)&&(MainMatrix[KvXUR][KvYUR] != MATWALL)&&(MainMatrix[KvXUR][KvYUR] != MATRUBBER))
                  yPosition = yPosition - 2 * yS;
                else
                  yPosition = yPositionOld;

				}
			}
		
			// x is capped at 22 tiles, for example 660 pixels at ScrScale 3.
			if (xPosition>(MAXX-3)*BLCSIZE*ScrScale)
				xPosition=(MAXX-3)*BLCSIZE*ScrScale;
			
			// A position frame is queued only after the previous frame was sent (state
			// false/false). The coordinates are divided by ScrScale, and the score travels with
			// them.
			if ((poslao1==false)&&(poslao2==false)&&(parnepar ==false)){

		        sendst= "(X" + Float.toString(xPosition/ScrScale) + 
		                 "#)Y" + Float.toString(yPosition/ScrScale) + 
		                 "{" + Integer.toString(score) + 
		                 "}$";

				poslao1=true;
				poslao2=true;
				parnepar =true;	
			}

		// Eating uses the centre cell. CANDY adds ScoreCoef, CANDYEX1 adds ten times ScoreCoef,
		// and CANDYEX2 doubles ScoreCoef. Example: after one CANDYEX2, a CANDY adds 2 and a
		// CANDYEX1 adds 20.
		int tempint = MainMatrix[KvXn][KvYn];
		if ((tempint == CANDY) || (tempint == CANDYEX1) || (tempint == CANDYEX2)) {
			MainMatrix[KvXn][KvYn] = ROAD;
			DrawBlock(ROAD, KvXn, KvYn, 1);
			if (SoundOnOff) mp.start();
			if (tempint == CANDY)
				score = score + ScoreCoef;
			if (tempint == CANDYEX1)
				score = score + ScoreCoef * 10;
			if (tempint == CANDYEX2)
				ScoreCoef = ScoreCoef * 2;

			CountCandies();
			passth=true;
		         
		}
		
        // Serialize the board: 0 for road, 1 for anything else
        sendst3="~";
        
			// Writes 24*27 = 648 characters, column by column, matching the offset 27*i + j the
			// receiver uses.
			for (int i = 0; i < MAXX-1; i++) {
				for (int j = 0; j <  MAXY-1; j++) {
					int tint=MainMatrix[i][j];
					if ( tint==ROAD ) sendst3=sendst3+"0";
					else sendst3=sendst3+"1";
				}
			}
		
		 sendst3=sendst3+"`";
		
		 poslao=true;
			// The board frame is queued on the pass after a position frame was sent, because the
			// position check above just set the state to true/true. parnepar then flips back, so
			// the two kinds of frame alternate.
			if ((poslao1==false)&&(poslao2==false)&&(parnepar ==true)){
				sendst = sendst3;
				zadnjicount=sendst;			
				poslao1=true;
		poslao2=true;
		parnepar =false;	
		}
		
		// On an ENTER cell, the matching even Teleport row selects the next row as the target.
		// Example: entering the 'c' cell (row 2) sets Teleportkomada to 4 and lands on the 'd'
		// cell (row 3). An ENTER cell that matches no row keeps the previous target.
		if (tempint==ENTER){
			if ((KvXn==Teleport[0][0])&&(KvYn==Teleport[0][1])) 
				Teleportkomada=2;
			if ((KvXn==Teleport[2][0])&&(KvYn==Teleport[2][1])) 
				Teleportkomada=4;
			if ((KvXn==Teleport[4][0])&&(KvYn==Teleport[4][1])) 
				Teleportkomada=6;
			if ((KvXn==Teleport[6][0])&&(KvYn==Teleport[6][1])) 
				Teleportkomada=8;	
			if ((KvXn==Teleport[8][0])&&(KvYn==Teleport[8][1])) 
				Teleportkomada=10;

			// The sprite lands on the EXIT cell, which triggers nothing, so it does not jump
			// straight back.
			int tx=Teleport[Teleportkomada-1][0];
			int ty=Teleport[Teleportkomada-1][1];
			xPosition=tx *(BLCSIZE*ScrScale)+LeftHEDER;
			yPosition=ty *(BLCSIZE*ScrScale)+HEDER;
			
			if (SoundOnOff) mp.start();
		}

		
		// Same direction rules as the code for received frames, applied here to this device's own
		// velocity.
		smer = 0;

		
		if ((xVelocity > 0) && (Math.abs(yVelocity * 2) < (xVelocity)))
			smer = 3;
		if ((xVelocity < 0) && (Math.abs(yVelocity * 2) < Math.abs(xVelocity)))
			smer = 1;
		if ((yVelocity > 0) && (Math.abs(xVelocity * 2) < yVelocity))
			smer = 4;
		if ((yVelocity < 0) && (Math.abs(xVelocity * 2) < Math.abs(yVelocity)))
			smer = 2;

		float nxVelocity = (float) 0.707 * xVelocity - (float) 0.707 * yVelocity;
		float nyVelocity = (float) 0.707 * xVelocity + (float) 0.707 * yVelocity;

		if ((nxVelocity > 0) && (Math.abs(2 * nyVelocity) < nxVelocity))
			smer = 6;
		if ((nxVelocity < 0) && (Math.abs(2 * nyVelocity) < Math.abs(nxVelocity)))
			smer = 5;
		if ((nyVelocity > 0) && (Math.abs(2 * nxVelocity) < nyVelocity))
			smer = 8;
		if ((nyVelocity < 0) && (Math.abs(2 * nxVelocity) < Math.abs(nyVelocity)))
			smer = 7;
		
		
		// LvlEnd 1 means Timer reads 0 and 2 means no CANDY is left. MyRun switches to its
		// round-over state on the next pass.
		if ((Timer==0)&&(TimerStart==1))
			LvlEnd=1;
		
		if ((CANDYKomada==0)&&(TimerStart==1))
			 LvlEnd=2;
		
      }else{
      // iServer 0: the same step, applied to the C pair using the C accelerations.
      if (GlSen == 1) {
			CxVelocity = -1 * CxAcceleration * frameTime;
			if (CxVelocity > myconst)
				CxVelocity = myconst;
			if (CxVelocity < -myconst)
				CxVelocity = -myconst;

			CyVelocity = CyAcceleration * frameTime;
			if (CyVelocity > myconst)
   				CyVelocity = myconst;
			if (CyVelocity < -myconst)
				CyVelocity = -myconst;

			xS = CxVelocity;
			yS = CyVelocity;

			CxPositionOld = CxPosition;
			CyPositionOld = CyPosition;
		}

		if (GlSen == 2) {
			CxVelocity = -20 * CxAcceleration * frameTime;
			if (CxVelocity > myconst)
				CxVelocity = myconst;
			if (CxVelocity < -myconst)
				CxVelocity = -myconst;

			CyVelocity = 20 * CyAcceleration * frameTime;
			if (CyVelocity > myconst)
				CyVelocity = myconst;
			if (CyVelocity < -myconst)
				CyVelocity = -myconst;

			xS = CxVelocity;
			yS = CyVelocity;

			CxPositionOld = CxPosition;
			CyPositionOld = CyPosition;
		}

		int KvXn = (int) ((CxPosition - LeftHEDER + (BLCSIZE/2)* ScrScale)/ (BLCSIZE * ScrScale));
		int KvYn = (int) ((CyPosition - HEDER + (BLCSIZE/2) * ScrScale) / (BLCSIZE * ScrScale));
		int KvXUR = (int) ((CxPosition - LeftHEDER + (BLCSIZE - 1) * ScrScale) / (BLCSIZE * ScrScale));
		int KvYUR = (int) ((CyPosition - HEDER + 1 * ScrScale)/ (BLCSIZE * ScrScale));
		int KvXDL = (int) ((CxPosition - LeftHEDER + 1 * ScrScale)/ (BLCSIZE * ScrScale));
		int KvYDL = (int) ((CyPosition - HEDER + (BLCSIZE - 1) * ScrScale)/ (BLCSIZE * ScrScale));
		int KvXDR = (int) ((CxPosition - LeftHEDER + (BLCSIZE - 1) * ScrScale)/ (BLCSIZE * ScrScale));
		int KvYDR = (int) ((CyPosition - HEDER + (BLCSIZE - 1) * ScrScale)/ (BLCSIZE * ScrScale));
		int KvX = (int) ((CxPosition - LeftHEDER + 1 * ScrScale)/ (BLCSIZE * ScrScale));
		int KvY = (int) ((CyPosition - HEDER + 1 * ScrScale)/ (BLCSIZE * ScrScale));

		if ((xS < 0) && (yS >= 0)) {
			if (yS > 0) {
			  int ta=KvXDL;
                  int tb=KvYDL-1;

                  int tc=KvXDL+1;
                  int td=KvYDL;

                  if (((MainMatrix[ta][tb] != MATWALL) && (MainMatrix[ta][tb] != MATRUBBER)) && ((MainMatrix[tc][td] != MATWALL) && (MainMatrix[tc][td] != MATRUBBER))){
                  CxPosition = CxPosition - 2 * xS;
                  CyPosition = CyPosition - 2 * yS;
                  }else{
                  if (((MainMatrix[ta][tb]==MATWALL)||(MainMatrix[ta][tb]==MATRUBBER)) && ((MainMatrix[tc][td]==MATWALL)||(MainMatrix[tc][td]==MATRUBBER))) {
            			  CyPosition=CyPositionOld;
            			  CxPosition=CxPositionOld;
                          }else{
                          if (((MainMatrix[ta][tb]==MATWALL)||(MainMatrix[ta][tb]==MATRUBBER)) || ((MainMatrix[tc][td]==MATWALL)||(MainMatrix[tc][td]==MATRUBBER))) {
                          if (((MainMatrix[ta][tb]!=MATWALL)&&(MainMatrix[ta][tb]!=MATRUBBER))){
                                CxPosition= CxPositionOld;
                                CyPosition = CyPosition - 2 * yS;
                              }
                              else {
                                CyPosition= CyPositionOld;
                                CxPosition = CxPosition - 2 * xS;
                              }
                            }
                          }
                  }

			} else {
				if ((MainMatrix[KvXUR + 1][KvYUR] != MATWALL)&&(MainMatrix[KvXUR + 1][KvYUR] != MATRUBBER)&& (MainMatrix[KvXDR + 1][KvYDR] != MATWALL)&&(MainMatrix[KvXDR + 1][KvYDR] != MATRUBBER))
                  CxPosition = CxPosition - 2 * xS;
                else
                  CxPosition = CxPositionOld;

			}
		}
		if ((yS < 0) && (xS <= 0)) {
			if (xS < 0) {
                  int ta=KvX;
                  int tb=KvY+1;
                  int tc=KvX+1;
                  int td=KvY;

                  if (((MainMatrix[ta][tb] != MATWALL)&&(MainMatrix[ta][tb] != MATRUBBER)) && ((MainMatrix[tc][td] != MATWALL)&&(MainMatrix[tc][td] != MATRUBBER))){
                    CxPosition = CxPosition - 2 * xS;
                    CyPosition = CyPosition - 2 * yS;
                    } else{
                      if (((MainMatrix[ta][tb]==MATWALL)||(MainMatrix[ta][tb]==MATRUBBER)) && ((MainMatrix[tc][td]==MATWALL)||(MainMatrix[tc][td]==MATRUBBER))){
            			  CyPosition=CyPositionOld;
            			  CxPosition=CxPositionOld;
                          }
                        else {
                          if (((MainMatrix[ta][tb]==MATWALL)||(MainMatrix[ta][tb]==MATRUBBER)) || ((MainMatrix[tc][td]==MATWALL)||(MainMatrix[tc][td]==MATRUBBER))){
                            if (((MainMatrix[ta][tb]!=MATWALL)&&(MainMatrix[ta][tb]!=MATRUBBER))){
                              CxPosition= CxPositionOld;
                              CyPosition = CyPosition - 2 * yS;}
                            else {
                              CyPosition= CyPositionOld;
                              CxPosition = CxPosition - 2 * xS;}
                            }
                          }
                        }

			} else {
				if ((MainMatrix[KvXDL][KvYDL] != MATWALL)&&(MainMatrix[KvXDL][KvYDL] != MATRUBBER)&&(MainMatrix[KvXDR][KvYDR] != MATWALL)&&(MainMatrix[KvXDR][KvYDR] != MATRUBBER))
                  CyPosition = CyPosition - 2 * yS;
                else
                  CyPosition = CyPositionOld;
			}
		}
		if ((xS > 0) && (yS <= 0)) {
			if (yS < 0) {
                  int ta=KvXUR;
                  int tb=KvYUR+1;
                  int tc=KvXUR-1;
                  int td=KvYUR;

                  if (((MainMatrix[ta][tb] != MATWALL)&&(MainMatrix[ta][tb] != MATRUBBER))&&((MainMatrix[tc][td] != MATWALL)&&(MainMatrix[tc][td] != MATRUBBER))){
                    CxPosition = CxPosition - 2 * xS;
                    CyPosition = CyPosition - 2 * yS;}
                  else {
                    if (((MainMatrix[ta][tb]==MATWALL)||(MainMatrix[ta][tb]==MATRUBBER)) && ((MainMatrix[tc][td]==MATWALL)||(MainMatrix[tc][td]==MATRUBBER))){
            			  CyPosition=CyPositionOld;
            			  CxPosition=CxPositionOld;
                        }
                      else {
                        if (((MainMatrix[ta][tb]==MATWALL)||(MainMatrix[ta][tb]==MATRUBBER))|| ((MainMatrix[tc][td]==MATWALL)||(MainMatrix[tc][td]==MATRUBBER))){
                          if (((MainMatrix[ta][tb]!=MATWALL)&&(MainMatrix[ta][tb]!=MATRUBBER))){
                            CxPosition= CxPositionOld;
                            CyPosition = CyPosition - 2 * yS;
                          }
                          else {
                            CyPosition= CyPositionOld;
                            CxPosition = CxPosition - 2 * xS;
                          }
                        }
                      }
                    }

			} else {
				if ((MainMatrix[KvX][KvY] != MATWALL)&&(MainMatrix[KvX][KvY] != MATRUBBER)&&(MainMatrix[KvXDL][KvYDL] != MATWALL)&& (MainMatrix[KvXDL][KvYDL] != MATRUBBER))
                  CxPosition = CxPosition - 2 * xS;
                else
                  CxPosition = CxPositionOld;

			}
		}
		if ((yS > 0) && (xS >= 0)) {
			if (xS > 0) {
                  int ta=KvXDR;
                  int tb=KvYDR-1;
                  int tc=KvXDR-1;
                  int td=KvYDR;

                  if (((MainMatrix[ta][tb] != MATWALL)&&(MainMatrix[ta][tb] != MATRUBBER)) && ((MainMatrix[tc][td] != MATWALL)&&(MainMatrix[tc][td] != MATRUBBER))){
                    CxPosition = CxPosition - 2 * xS;
                    CyPosition = CyPosition - 2 * yS;}
                  else {
                    if (((MainMatrix[ta][tb]==MATWALL)||(MainMatrix[ta][tb]==MATRUBBER)) && ((MainMatrix[tc][td]==MATWALL)||(MainMatrix[tc][td]==MATRUBBER))){
            			  CyPosition=CyPositionOld;
            			  CxPosition=CxPositionOld;
                      }
                    else {
                      if (((MainMatrix[ta][tb]==MATWALL)||(MainMatrix[ta][tb]==MATRUBBER))|| ((MainMatrix[tc][td]==MATWALL)||(MainMatrix[tc][td]==MATRUBBER))){
                        if (((MainMatrix[ta][tb]!=MATWALL)&&(MainMatrix[ta][tb]!=MATRUBBER))){
                          CxPosition=CxPositionOld;
                          CyPosition = CyPosition - 2 * yS;
                        }
                        else {
                          CyPosition=CyPositionOld;
                          CxPosition = CxPosition - 2 * xS;
                        }
                      }
                    }
                  }

			} else {
				if ((MainMatrix[KvX][KvY] != MATWALL)&&(MainMatrix[KvX][KvY] != MATRUBBER)&&(MainMatrix[KvXUR][KvYUR] != MATWALL)&&(MainMatrix[KvXUR][KvYUR] != MATRUBBER))
                  CyPosition = CyPosition - 2 * yS;
                else
                  CyPosition = CyPositionOld;

			}
		}
		
		if (CxPosition>(MAXX-3)*BLCSIZE*ScrScale)
			CxPosition=(MAXX-3)*BLCSIZE*ScrScale;
		
		
		// This frame carries the C pair, which the peer, in role 1, stores into its own C pair.
		if ((poslao1==false)&&(poslao2==false)&&(parnepar ==false)){

	        sendst= "(X" + Float.toString(CxPosition/ScrScale) + 
	                 "#)Y" + Float.toString(CyPosition/ScrScale) + 
	                 "{" + Integer.toString(score) + 
	                 "}$";

			poslao1=true;
			poslao2=true;
			parnepar =true;	
		}

		// score counts this device's own candies in either role.
		int tempint = MainMatrix[KvXn][KvYn];
		if ((tempint == CANDY) || (tempint == CANDYEX1) || (tempint == CANDYEX2)) {
			MainMatrix[KvXn][KvYn] = ROAD;
			DrawBlock(ROAD, KvXn, KvYn, 1);
			if (SoundOnOff) mp.start();
			if (tempint == CANDY)
				score = score + ScoreCoef;
			if (tempint == CANDYEX1)
				score = score + ScoreCoef * 10;
			if (tempint == CANDYEX2)
				ScoreCoef = ScoreCoef * 2;

			CountCandies();
			passth=true;
		         
		}
		
        // Serialize the board: 0 for road, 1 for anything else
        sendst3="~";
			for (int i = 0; i < MAXX-1; i++) {
				for (int j = 0; j <  MAXY-1; j++) {
					int tint=MainMatrix[i][j];
					if ( tint==ROAD ) sendst3=sendst3+"0";
					else sendst3=sendst3+"1";
				}
			}
		
		 sendst3=sendst3+"`";
		
		 poslao=true;
			if ((poslao1==false)&&(poslao2==false)&&(parnepar ==true)){
				sendst = sendst3;
				zadnjicount=sendst;			
				poslao1=true;
		poslao2=true;
		parnepar =false;	
		}
		
		if (tempint==ENTER){
			if ((KvXn==Teleport[0][0])&&(KvYn==Teleport[0][1])) 
				Teleportkomada=2;
			if ((KvXn==Teleport[2][0])&&(KvYn==Teleport[2][1])) 
				Teleportkomada=4;
			if ((KvXn==Teleport[4][0])&&(KvYn==Teleport[4][1])) 
				Teleportkomada=6;
			if ((KvXn==Teleport[6][0])&&(KvYn==Teleport[6][1])) 
				Teleportkomada=8;	
			if ((KvXn==Teleport[8][0])&&(KvYn==Teleport[8][1])) 
				Teleportkomada=10;

			int tx=Teleport[Teleportkomada-1][0];
			int ty=Teleport[Teleportkomada-1][1];
			CxPosition=tx *(BLCSIZE*ScrScale)+LeftHEDER;
			CyPosition=ty *(BLCSIZE*ScrScale)+HEDER;
			if (SoundOnOff) mp.start();
		}

		// smer is set here too, because smer always describes this device's player. onDraw draws
		// it at the C pair when iServer is 0.
		smer = 0;

		if ((CxVelocity > 0) && (Math.abs(CyVelocity * 2) < (CxVelocity)))
			smer = 3;
		if ((CxVelocity < 0) && (Math.abs(CyVelocity * 2) < Math.abs(CxVelocity)))
			smer = 1;
		if ((CyVelocity > 0) && (Math.abs(CxVelocity * 2) < CyVelocity))
			smer = 4;
		if ((CyVelocity < 0) && (Math.abs(CxVelocity * 2) < Math.abs(CyVelocity)))
			smer = 2;

		float nxVelocity = (float) 0.707 * CxVelocity - (float) 0.707 * CyVelocity;
		float nyVelocity = (float) 0.707 * CxVelocity + (float) 0.707 * CyVelocity;

		if ((nxVelocity > 0) && (Math.abs(2 * nyVelocity) < nxVelocity))
			smer = 6;
		if ((nxVelocity < 0) && (Math.abs(2 * nyVelocity) < Math.abs(nxVelocity)))
			smer = 5;
		if ((nyVelocity > 0) && (Math.abs(2 * nxVelocity) < nyVelocity))
			smer = 8;
		if ((nyVelocity < 0) && (Math.abs(2 * nxVelocity) < Math.abs(nyVelocity)))
			smer = 7;
		
		
		if ((Timer==0)&&(TimerStart==1))
			LvlEnd=1;
		
		if ((CANDYKomada==0)&&(TimerStart==1))
			 LvlEnd=2;
					
  }     
 }
      
      
  /**
   * Any configuration change locks the activity to portrait.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }     

  
   /**
    * Returns true when (cx, cy) lies in the rectangle starting at (px, py) that is sir wide and
    * vis high, edges included. Example: px 0, py 0, sir 10, vis 10 accepts (10, 10) and rejects
    * (11, 0).
    */
   boolean CheckEend(int px,int py,int vis,int sir,int cx,int cy){
	   boolean pripada=false;
	   int gore=py;
	   int dole=py+vis;
	   int levo=px;
	   int desno=px+sir;
	   
	   if ((cy>=gore)&&(cy<=dole)&&(cx>=levo)&&(cx<=desno)) 	   
	   	   pripada=true;
		   
	   return pripada;
   }
  
   
   /**
    * Main game loop. It reposts itself with no delay, so it runs on every free pass of the main
    * thread, and it dispatches on TimerStart.
    */
   private Runnable MyRun = new Runnable() {

       @Override
       public void run() {
            
    	     switch(TimerStart) { 
    	        case 0:  // waiting for the Start button
    	        	     // 0 becomes 100, a value with no case, so the loop idles until Start or a
    	        	     // received Start sets 1.
    	        	     TimerStart=100;
    	                 break;
    	        // State 1 steps the player while LvlEnd is 0; any end value moves the loop to
    	        // state 2.
    	        case 1:  if (LvlEnd == 0) 
    	        	         updateBall();
    	        	     else TimerStart=2;
    	                 break;
    	        case 2:  // level finished: move on to the next one
    	        	     // Advances only when LvlEnd is 2 and this side cleared startpritisnut,
    	        	     // joined as second player, or got the peer's finish mark. With LvlEnd 1,
    	        	     // the state stays 2.
    	        	     if ((LvlEnd == 2)&&((startpritisnut==false)||(setbtfalse)||(protivnikzavrsio))){

    	        	    	 TotalScore += score;
    	        	         score = 0;
    	        	         // Most values set in this case are undone by the oncreatereset inside
    	        	         // pocetakNivoa. Afterwards the state pair is false/false, cekamo is
    	        	         // false and TimerStart is 0, so the next pass idles until a new
    	        	         // Start.
    	        	         oncreatereset();
    	        	    	 cekamo = true;

    	        	         CurrentLvl += 1;
    	        	         zadnjicount = "";
    	        	         iServer = 1;
    	        	         smcounter = 0;
    	        	         potvrdjenoStartJeStigao = false;
    	        	         poslao1 = false;
    	        	         poslao2 = false;
    	        	         parnepar = false;
    	        	         reading = false;
    	        	         sendst = "";
    	        	         recvst = "";
    	        	         ScoreDrugogSt = "";
    	        	         ScoreDrugog = 0;
    	        	         prviposlao = false;
    	        	         TimerStart = 0;
    	        	          
    	        	         oncreatereset();
    	        	         cekamo = true;
    	        	         poslao1 = true;
    	        	         poslao2 = true;
    	        	       
    	        	         LvlEnd = 0;
    	        	         if (CurrentLvl > MaxLvl)
    	        	         CurrentLvl = 1;
    	        	         pocetakNivoa();
    	        	         
    	        	         // iServer is back to 1 here, but setbtfalse stays set. A device that
    	        	         // joined therefore keeps its buttons off and waits for the peer's
    	        	         // next Start, which sets role 0 again.
    	        	         if (setbtfalse==true) { 
    	        	         	BtStart.setEnabled(false); 
    	        	         	BtConn.setEnabled(false); 
    	        	         	BtVisb.setEnabled(false);             	         
    	        	         }
    	        	    	 
    	        	    	 poslao1 = false;
    	        	         poslao2 = false;

    	        	         }break;
    	        
    	     }               	   
    	     
             // With zero delay the Runnable is queued behind pending messages, so Bluetooth reads
             // and other events are still handled between steps.
             myHandler.postDelayed(this,0);
       }

   };

	/**
	 * Full-screen view that draws both players' sprites above the tile views and keeps redrawing
	 * itself.
	 */
	public class CustomDrawableView extends View implements View.OnTouchListener {

		public CustomDrawableView(Context context) {
			super(context);
			// Sprites are one tile wide, ballsize 10 times ScrScale; for example, 30 pixels at
			// scale 3.
			int dstWidth = Math.round(ballsize * ScrScale);
			int dstHeight = Math.round(ballsize * ScrScale);

			// The own player always uses mBitmap/mBitPac1-8, the opponent mBitmap2/mBitPac21-28
			if (iServer == 1) {
				Bitmap ball = BitmapFactory.decodeResource(getResources(), R.drawable.ball);
				mBitmap = Bitmap.createScaledBitmap(ball, dstWidth, dstHeight, true);
				Bitmap pac1 = BitmapFactory.decodeResource(getResources(), R.drawable.c1);
				mBitPac1 = Bitmap.createScaledBitmap(pac1, dstWidth, dstHeight, true);
				Bitmap pac2 = BitmapFactory.decodeResource(getResources(), R.drawable.c2);
				mBitPac2 = Bitmap.createScaledBitmap(pac2, dstWidth, dstHeight, true);
				Bitmap pac3 = BitmapFactory.decodeResource(getResources(), R.drawable.c3);
				mBitPac3 = Bitmap.createScaledBitmap(pac3, dstWidth, dstHeight, true);
				Bitmap pac4 = BitmapFactory.decodeResource(getResources(), R.drawable.c4);
				mBitPac4 = Bitmap.createScaledBitmap(pac4, dstWidth, dstHeight, true);
				Bitmap pac5 = BitmapFactory.decodeResource(getResources(), R.drawable.c5);
				mBitPac5 = Bitmap.createScaledBitmap(pac5, dstWidth, dstHeight, true);
				Bitmap pac6 = BitmapFactory.decodeResource(getResources(), R.drawable.c6);
				mBitPac6 = Bitmap.createScaledBitmap(pac6, dstWidth, dstHeight, true);
				Bitmap pac7 = BitmapFactory.decodeResource(getResources(), R.drawable.c7);
				mBitPac7 = Bitmap.createScaledBitmap(pac7, dstWidth, dstHeight, true);
				Bitmap pac8 = BitmapFactory.decodeResource(getResources(), R.drawable.c8);
				mBitPac8 = Bitmap.createScaledBitmap(pac8, dstWidth, dstHeight, true);

				Bitmap ball2 = BitmapFactory.decodeResource(getResources(), R.drawable.ball2);
				mBitmap2 = Bitmap.createScaledBitmap(ball2, dstWidth, dstHeight, true);
				Bitmap pac21 = BitmapFactory.decodeResource(getResources(), R.drawable.c21);
				mBitPac21 = Bitmap.createScaledBitmap(pac21, dstWidth, dstHeight, true);
				Bitmap pac22 = BitmapFactory.decodeResource(getResources(), R.drawable.c22);
				mBitPac22 = Bitmap.createScaledBitmap(pac22, dstWidth, dstHeight, true);
				Bitmap pac23 = BitmapFactory.decodeResource(getResources(), R.drawable.c23);
				mBitPac23 = Bitmap.createScaledBitmap(pac23, dstWidth, dstHeight, true);
				Bitmap pac24 = BitmapFactory.decodeResource(getResources(), R.drawable.c24);
				mBitPac24 = Bitmap.createScaledBitmap(pac24, dstWidth, dstHeight, true);
				Bitmap pac25 = BitmapFactory.decodeResource(getResources(), R.drawable.c25);
				mBitPac25 = Bitmap.createScaledBitmap(pac25, dstWidth, dstHeight, true);
				Bitmap pac26 = BitmapFactory.decodeResource(getResources(), R.drawable.c26);
				mBitPac26 = Bitmap.createScaledBitmap(pac26, dstWidth, dstHeight, true);
				Bitmap pac27 = BitmapFactory.decodeResource(getResources(), R.drawable.c27);
				mBitPac27 = Bitmap.createScaledBitmap(pac27, dstWidth, dstHeight, true);
				Bitmap pac28 = BitmapFactory.decodeResource(getResources(), R.drawable.c28);
				mBitPac28 = Bitmap.createScaledBitmap(pac28, dstWidth, dstHeight, true);
			} else {
				// In role 0 the two sets are swapped. Each device therefore always draws the
				// starter with ball and c1-c8 and the joiner with ball2 and c21-c28.
				Bitmap ball = BitmapFactory.decodeResource(getResources(), R.drawable.ball2);
				mBitmap = Bitmap.createScaledBitmap(ball, dstWidth, dstHeight, true);
				Bitmap pac1 = BitmapFactory.decodeResource(getResources(), R.drawable.c21);
				mBitPac1 = Bitmap.createScaledBitmap(pac1, dstWidth, dstHeight, true);
				Bitmap pac2 = BitmapFactory.decodeResource(getResources(), R.drawable.c22);
				mBitPac2 = Bitmap.createScaledBitmap(pac2, dstWidth, dstHeight, true);
				Bitmap pac3 = BitmapFactory.decodeResource(getResources(), R.drawable.c23);
				mBitPac3 = Bitmap.createScaledBitmap(pac3, dstWidth, dstHeight, true);
				Bitmap pac4 = BitmapFactory.decodeResource(getResources(), R.drawable.c24);
				mBitPac4 = Bitmap.createScaledBitmap(pac4, dstWidth, dstHeight, true);
				Bitmap pac5 = BitmapFactory.decodeResource(getResources(), R.drawable.c25);
				mBitPac5 = Bitmap.createScaledBitmap(pac5, dstWidth, dstHeight, true);
				Bitmap pac6 = BitmapFactory.decodeResource(getResources(), R.drawable.c26);
				mBitPac6 = Bitmap.createScaledBitmap(pac6, dstWidth, dstHeight, true);
				Bitmap pac7 = BitmapFactory.decodeResource(getResources(), R.drawable.c27);
				mBitPac7 = Bitmap.createScaledBitmap(pac7, dstWidth, dstHeight, true);
				Bitmap pac8 = BitmapFactory.decodeResource(getResources(), R.drawable.c28);
				mBitPac8 = Bitmap.createScaledBitmap(pac8, dstWidth, dstHeight, true);

				Bitmap ball2 = BitmapFactory.decodeResource(getResources(), R.drawable.ball);
				mBitmap2 = Bitmap.createScaledBitmap(ball2, dstWidth, dstHeight, true);
				Bitmap pac21 = BitmapFactory.decodeResource(getResources(), R.drawable.c1);
				mBitPac21 = Bitmap.createScaledBitmap(pac21, dstWidth, dstHeight, true);
				Bitmap pac22 = BitmapFactory.decodeResource(getResources(), R.drawable.c2);
				mBitPac22 = Bitmap.createScaledBitmap(pac22, dstWidth, dstHeight, true);
				Bitmap pac23 = BitmapFactory.decodeResource(getResources(), R.drawable.c3);
				mBitPac23 = Bitmap.createScaledBitmap(pac23, dstWidth, dstHeight, true);
				Bitmap pac24 = BitmapFactory.decodeResource(getResources(), R.drawable.c4);
				mBitPac24 = Bitmap.createScaledBitmap(pac24, dstWidth, dstHeight, true);
				Bitmap pac25 = BitmapFactory.decodeResource(getResources(), R.drawable.c5);
				mBitPac25 = Bitmap.createScaledBitmap(pac25, dstWidth, dstHeight, true);
				Bitmap pac26 = BitmapFactory.decodeResource(getResources(), R.drawable.c6);
				mBitPac26 = Bitmap.createScaledBitmap(pac26, dstWidth, dstHeight, true);
				Bitmap pac27 = BitmapFactory.decodeResource(getResources(), R.drawable.c7);
				mBitPac27 = Bitmap.createScaledBitmap(pac27, dstWidth, dstHeight, true);
				Bitmap pac28 = BitmapFactory.decodeResource(getResources(), R.drawable.c8);
				mBitPac28 = Bitmap.createScaledBitmap(pac28, dstWidth, dstHeight, true);
			}
		}

		/**
		 * smer selects the bitmap for this device's player and smer2 the bitmap for the peer. With
		 * iServer 1 they are drawn at the plain pair and the C pair; with iServer 0 it is the
		 * other way round.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			// A new opaque Paint is made for each frame and used only to draw the bitmaps.
			Paint p = new Paint();
			p.setARGB(255, 255, 255, 255);

			// pick the sprite matching each player's direction
			if (iServer == 1) {
				switch (smer) {
				case 0: canvas.drawBitmap(mBitmap, xPosition, yPosition, p); break;
				case 1: canvas.drawBitmap(mBitPac1, xPosition, yPosition, p); break;
				case 2: canvas.drawBitmap(mBitPac2, xPosition, yPosition, p); break;
				case 3: canvas.drawBitmap(mBitPac3, xPosition, yPosition, p); break;
				case 4: canvas.drawBitmap(mBitPac4, xPosition, yPosition, p); break;
				case 5: canvas.drawBitmap(mBitPac5, xPosition, yPosition, p); break;
				case 6: canvas.drawBitmap(mBitPac6, xPosition, yPosition, p); break;
				case 7: canvas.drawBitmap(mBitPac7, xPosition, yPosition, p); break;
				case 8: canvas.drawBitmap(mBitPac8, xPosition, yPosition, p); break;
				default: break;
				}
				switch (smer2) {
				case 0: canvas.drawBitmap(mBitmap2, CxPosition, CyPosition, p); break;
				case 1: canvas.drawBitmap(mBitPac21, CxPosition, CyPosition, p); break;
				case 2: canvas.drawBitmap(mBitPac22, CxPosition, CyPosition, p); break;
				case 3: canvas.drawBitmap(mBitPac23, CxPosition, CyPosition, p); break;
				case 4: canvas.drawBitmap(mBitPac24, CxPosition, CyPosition, p); break;
				case 5: canvas.drawBitmap(mBitPac25, CxPosition, CyPosition, p); break;
				case 6: canvas.drawBitmap(mBitPac26, CxPosition, CyPosition, p); break;
				case 7: canvas.drawBitmap(mBitPac27, CxPosition, CyPosition, p); break;
				case 8: canvas.drawBitmap(mBitPac28, CxPosition, CyPosition, p); break;
				default: break;
				}
			} else {
				switch (smer) {
				case 0: canvas.drawBitmap(mBitmap, CxPosition, CyPosition, p); break;
				case 1: canvas.drawBitmap(mBitPac1, CxPosition, CyPosition, p); break;
				case 2: canvas.drawBitmap(mBitPac2, CxPosition, CyPosition, p); break;
				case 3: canvas.drawBitmap(mBitPac3, CxPosition, CyPosition, p); break;
				case 4: canvas.drawBitmap(mBitPac4, CxPosition, CyPosition, p); break;
				case 5: canvas.drawBitmap(mBitPac5, CxPosition, CyPosition, p); break;
				case 6: canvas.drawBitmap(mBitPac6, CxPosition, CyPosition, p); break;
				case 7: canvas.drawBitmap(mBitPac7, CxPosition, CyPosition, p); break;
				case 8: canvas.drawBitmap(mBitPac8, CxPosition, CyPosition, p); break;
				default: break;
				}
				switch (smer2) {
				case 0: canvas.drawBitmap(mBitmap2, xPosition, yPosition, p); break;
				case 1: canvas.drawBitmap(mBitPac21, xPosition, yPosition, p); break;
				case 2: canvas.drawBitmap(mBitPac22, xPosition, yPosition, p); break;
				case 3: canvas.drawBitmap(mBitPac23, xPosition, yPosition, p); break;
				case 4: canvas.drawBitmap(mBitPac24, xPosition, yPosition, p); break;
				case 5: canvas.drawBitmap(mBitPac25, xPosition, yPosition, p); break;
				case 6: canvas.drawBitmap(mBitPac26, xPosition, yPosition, p); break;
				case 7: canvas.drawBitmap(mBitPac27, xPosition, yPosition, p); break;
				case 8: canvas.drawBitmap(mBitPac28, xPosition, yPosition, p); break;
				default: break;
				}
			}
			// invalidate() at the end schedules the next draw, so the view redraws continuously
			// and shows each updateBall move and each received position.
			invalidate();
		}

		/**
		 * Returning false leaves touches unhandled by this view.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	}
}
