/*
 * Drives one BltDuel under Robolectric through Phone: each test starts it with the launcher
 * intent, moves it with orientation and accelerometer readings, advances game time with Phone.play
 * or Phone.until, and checks its fields, views, toasts and result. device() runs before every test
 * and clears Phone's static radio and socket lists, so no test sees another's sockets. The tests
 * cover start-up, Bluetooth missing or off, discoverability, choosing a device, movement and
 * scoring, level change, label refresh, leaving and orientation.
 */
package com.zentator.chickenvsduckbtduel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ListView;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** BltDuel on one device, started as the launcher starts it (level 0 unless a test names one). */
@RunWith(RobolectricTestRunner.class)
public class BltDuelTest {

	BluetoothAdapter adapter;

	@Before
	public void device() {
		// Also registers the sound with the shadow media player, so the game can prepare it as it
		// would on a device.
		Phone.device(true);
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	/** Leaving returns Score, Score2, LvlEnd "4" and LvlEndType 2 to the caller. */
	static void assertLeft(BltDuel game, int score) {
		assertTrue(game.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
		Bundle result = shadowOf(game).getResultIntent().getExtras();
		assertEquals(score, result.getInt("Score"));
		// No opponent scores in a single-device test, so Score2 is checked as 0.
		assertEquals(0, result.getInt("Score2"));
		assertEquals("4", result.getString("LvlEnd"));
		assertEquals(2, result.getInt("LvlEndType"));
	}

	@Test
	public void startShowsTheLevelWithPlayersLabelsButtonsAndHint() {
		// A null level puts no "currlvlkey" extra on the intent; the game then starts at level 0.
		Phone p = new Phone(null).resume();
		assertEquals("Level 0", p.game.Autor);
		assertEquals(24, p.game.CANDYKomada);
		// With no peer joined, cell() reads xPosition and yPosition, so {2, 2} is the own start
		// cell and {21, 2} the opponent's.
		assertArrayEquals(new int[] {2, 2}, p.cell());
		assertArrayEquals(new int[] {21, 2}, p.cell(p.game.CxPosition, p.game.CyPosition));
		for (String view : new String[] {"Total Score: 0", "Corn", "Score", "Opponent", "Level", "Connect", "Visible", "Start"})
			assertNotNull(view, p.view(view));
		assertEquals("1.Connect  2.Start or wait for Opponent to do that", ShadowToast.getTextOfLatestToast());
		// The default test screen makes no ad request; the xhdpi test below, at 640dp × 2 = 1280
		// px high, does.
		assertNull(ReflectionHelpers.getField(p.game.findViewById(R.id.adView), "request"));
		assertEquals("Level 5", new Phone(5).game.Autor);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void aScreenTallerThan480PxLoadsAnAd() {
		Phone p = new Phone(null).resume();
		assertNotNull(ReflectionHelpers.getField(p.game.findViewById(R.id.adView), "request"));
	}

	@Test
	public void withoutBluetoothItLeaves() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// Only create() runs: without Bluetooth the game already toasts and finishes there.
		BltDuel game = Robolectric.buildActivity(BltDuel.class, Phone.launcher(null)).create().get();
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
		assertLeft(game, 0);
	}

	@Test
	public void bluetoothOffIsAskedForAndRefusedLeaves() {
		// With the adapter off, creating the game starts an ACTION_REQUEST_ENABLE request for a
		// result.
		shadowOf(adapter).setEnabled(false);
		Phone p = new Phone(null);
		ShadowActivity.IntentForResult ask = shadowOf(p.game).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
		shadowOf(p.game).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		assertEquals(p.game.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
		assertLeft(p.game, 0);
	}

	@Test
	public void bluetoothOffIsAskedForAndAcceptedGoesOn() {
		shadowOf(adapter).setEnabled(false);
		Phone p = new Phone(null);
		ShadowActivity.IntentForResult ask = shadowOf(p.game).getNextStartedActivityForResult();
		// The adapter is turned on before the result arrives, as the system dialog would do on
		// accepting.
		shadowOf(adapter).setEnabled(true);
		shadowOf(p.game).receiveResult(ask.intent, Activity.RESULT_OK, null);
		p.resume();
		assertFalse(p.game.isFinishing());
		assertEquals(BluetoothChatService.STATE_LISTEN, p.link().getState());
	}

	@Test
	public void visibleAsksFor300SecondsUnlessDiscoverable() {
		Phone p = new Phone(null).resume();
		p.press("Visible");
		shadowOf(p.game).clickMenuItem(R.id.discoverable);
		// The Visible button and the discoverable menu item each start one request, so two
		// requests are checked.
		for (int i = 0; i < 2; i++) {
			Intent ask = shadowOf(p.game).getNextStartedActivity();
			assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, ask.getAction());
			assertEquals(300, ask.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
		}
		// Once the adapter is discoverable, the button starts no request.
		shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		p.press("Visible");
		assertNull(shadowOf(p.game).getNextStartedActivity());
	}

	@Test
	public void connectListsPairedAndFoundDevicesAndConnectsToTheChosenOne() {
		Phone p = new Phone(null).resume();
		shadowOf(p.game).clickMenuItem(R.id.connect_scan);
		ShadowActivity.IntentForResult ask = shadowOf(p.game).getNextStartedActivityForResult();
		ActivityController<DeviceListActivity> none = Robolectric.buildActivity(DeviceListActivity.class, ask.intent).create();
		// The list is built with nothing bonded yet, so its empty view shows; 0 is View.VISIBLE.
		assertEquals(0, none.get().findViewById(R.id.empty).getVisibility());
		// A cancelled choice leaves the service listening.
		shadowOf(p.game).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		assertEquals(BluetoothChatService.STATE_LISTEN, p.link().getState());

		BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
		BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(paired).setName("Paired");
		shadowOf(found).setName("Found");
		shadowOf(adapter).setBondedDevices(Set.of(paired));
		p.press("Connect");
		ask = shadowOf(p.game).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), ask.intent.getComponent().getClassName());
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, ask.intent).create().start().resume().get();
		ListView devices = list.findViewById(R.id.devices);
		list.findViewById(R.id.button_scan).performClick();
		assertTrue(adapter.isDiscovering());
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		// play runs the main looper's due tasks, which delivers the ACTION_FOUND broadcast to the
		// list's receiver.
		Phone.play(10);
		// The bonded device comes first because onCreate adds it before any broadcast.
		assertEquals("Paired\n00:11:22:33:44:55", devices.getAdapter().getItem(0));
		assertEquals("Found\n66:77:88:99:AA:BB", devices.getAdapter().getItem(1));
		// Position 1 is the found device's row; the tap must stop discovery and finish the list
		// with RESULT_OK.
		devices.performItemClick(devices, 1, 1);
		assertFalse(adapter.isDiscovering());
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		shadowOf(p.game).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		// The connect runs on the service's own thread, so the test waits in real time for the
		// toast instead of a fixed play.
		Phone.until(() -> "Connected to Found".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(BluetoothChatService.STATE_CONNECTED, p.link().getState());
	}

	@Test
	public void startAloneLetsTiltEatScoreAndStopAtAWall() {
		Phone p = new Phone(null).resume();
		p.press("Start");
		// Roll -30 moves right along the start row, eating as it goes.
		p.tilt(0, -30);
		Phone.play(600);
		// corn 1 + 1, the doubling bonus, corn 2, the other bonus 10 x 2
		assertEquals(24, p.game.score);
		assertEquals(2, p.game.ScoreCoef);
		assertEquals(21, p.game.CANDYKomada);
		assertNotEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(p.game.mp).getState());
		assertEquals(1, p.game.smer);
		float x = p.game.xPosition;
		// After another 100 ms x has not changed: a wall has stopped the player.
		Phone.play(100);
		assertEquals(x, p.game.xPosition, 0);
		// right and down: the wall in column 13 holds x, the player slides down along it
		p.tilt(-30, -30);
		// Twenty ms first let the new tilt take effect before x is sampled.
		Phone.play(20);
		x = p.game.xPosition;
		Phone.play(100);
		assertEquals(x, p.game.xPosition, 0);
		assertEquals(6, p.cell()[1]);
	}

	@Test
	public void teleportMovesToItsPairAccelerometerSteersRubberStops() {
		Phone p = new Phone(null).resume();
		p.press("Start");
		p.tilt(-30, 0);
		// The test waits only for the column to pass 2, and the next check expects {20, 25}, so
		// the teleport moves the player there in a single step.
		Phone.until(() -> p.cell()[0] > 2);
		assertArrayEquals(new int[] {20, 25}, p.cell());
		// Accelerometer x = 2 moves the player four columns left, from 20 to 16, where a rubber
		// tile stops it.
		p.accelerate(2, 0);
		Phone.play(300);
		assertArrayEquals(new int[] {16, 25}, p.cell());
	}

	@Test
	public void eatingTheLastCornMovesOnAndAfter20Comes1() {
		// Level 20 has three corn in the start row; eating them all moves on to level 1, and the
		// total becomes 3.
		Phone p = new Phone(20).resume();
		p.press("Start");
		p.tilt(0, -30);
		Phone.play(400);
		assertEquals(1, p.game.CurrentLvl);
		assertEquals("Level 1", p.game.Autor);
		assertEquals("Total Score: 3", p.view("Total").getText().toString());
	}

	/** Started on level 20 (three corn in the start row), Start pressed, tilted right until one corn is eaten. */
	static Phone oneCornEatenOnLevel20() {
		Phone p = new Phone(20).resume();
		p.press("Start");
		p.tilt(0, -30);
		// Stops as soon as the first corn counts, so two of the three remain.
		Phone.until(() -> p.game.score == 1);
		return p;
	}

	@Test
	public void labelsShowTheCurrentValuesEverySecond() {
		Phone p = oneCornEatenOnLevel20();
		// A level tilt keeps the score at 1 while the test waits for the one-second label refresh.
		p.tilt(0, 0);
		Phone.until(() -> p.view("Corn").getText().toString().equals("Corn: 2"));
		// Score 1 with coefficient 1, since no doubling bonus was taken.
		assertEquals("Score: 1 (x1)", p.view("Score").getText().toString());
		assertEquals("Opponent: 0", p.view("Opponent").getText().toString());
		assertEquals("Level: 20", p.view("Level").getText().toString());
	}

	/** A cancelled timer takes no more tasks. */
	static void assertCancelled(Timer timer) {
		// A java.util.Timer that has been cancelled throws IllegalStateException on schedule.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
	}

	@Test
	public void backBanksTheScoreThenLeavesAndStopsTheLink() {
		Phone p = oneCornEatenOnLevel20();
		// The timer is read before back, while the game still holds it, so it can be checked
		// after.
		Timer labels = ReflectionHelpers.getField(p.game, "myTimer");
		// The first back banks the score into TotalScore and restarts at Level 1 without leaving.
		p.game.onBackPressed();
		assertCancelled(labels);
		assertEquals(1, p.game.TotalScore);
		assertEquals("Level 1", p.game.Autor);
		BluetoothChatService link = p.link();
		// The second back leaves, and the score returned is the fresh level's 0.
		p.game.onBackPressed();
		assertLeft(p.game, 0);
		assertEquals(BluetoothChatService.STATE_NONE, link.getState());
		// Start on the finished game now shows the same toast as a missing adapter.
		p.press("Start");
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingAnyOtherWayStillStopsTheLinkTheSoundAndTheLabels() {
		Phone p = new Phone(null).resume();
		BluetoothChatService link = p.link();
		// The lifecycle ends without back, through pause, stop and destroy.
		p.controller.pause().stop().destroy();
		assertEquals(BluetoothChatService.STATE_NONE, link.getState());
		// END is the player's state after release.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(p.game.mp).getState());
		assertCancelled(ReflectionHelpers.getField(p.game, "myTimer"));
	}

	@Test
	public void aConfigurationChangeKeepsPortrait() {
		Phone p = new Phone(null).resume();
		// Clearing the orientation first makes the check below prove that the change requests
		// portrait again.
		p.game.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		Configuration landscape = new Configuration(p.game.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		p.controller.configurationChange(landscape);
		// The same instance means the configuration change did not recreate the activity.
		assertSame(p.game, p.controller.get());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, p.game.getRequestedOrientation());
	}
}
