/*
 * Runs two BltDuel games in one Robolectric process and links them through Phone's radio.
 * Listening records each service's server socket, join pairs A's outgoing socket with the one B's
 * record accepts, and each play step carries bytes over the pair. connect() runs before every test
 * and returns only when both links are connected. The tests then drive both games, or write raw
 * frames from A's side, and check what B does. Because B reads on its own thread, send waits for
 * B's reply bytes as proof that a frame was read.
 */
package com.zentator.chickenvsduckbtduel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ArrayAdapter;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Two devices: A (started on level 20) connects to B (level 0), whose service accepts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Listening.class)
public class DuelTest {

	Phone a;
	Phone b;
	BluetoothSocket bSocket;

	@Before
	public void connect() throws Exception {
		Phone.device(true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice phoneA = adapter.getRemoteDevice("00:11:22:33:44:55");
		BluetoothDevice phoneB = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(phoneA).setName("PhoneA");
		shadowOf(phoneB).setName("PhoneB");
		a = new Phone(20).resume();
		// Waiting for A's record before starting B fixes the order: SOCKETS.get(0) is A's and
		// get(1) is B's.
		Phone.until(() -> Phone.Listening.SOCKETS.size() == 1);
		b = new Phone(null).resume();
		Phone.until(() -> Phone.Listening.SOCKETS.size() == 2);
		// the radio: A's socket to B's, and B's record accepting A
		bSocket = shadowOf(Phone.Listening.SOCKETS.get(1)).deviceConnected(phoneA);
		// Air 0 now carries A's writes to B, and Air 1 carries B's writes to A.
		Phone.join(phoneB.createRfcommSocketToServiceRecord(UUID.randomUUID()), bSocket);
		a.press("Connect");
		// The result carries B's address directly, so no device list runs.
		shadowOf(a.game).receiveResult(shadowOf(a.game).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, phoneB.getAddress()));
		Phone.until(() -> a.link().getState() == BluetoothChatService.STATE_CONNECTED
				&& b.link().getState() == BluetoothChatService.STATE_CONNECTED);
	}

	/** What A's radio sends to B, as if A's game had written it; B's answer shows it was read. */
	void send(String frame) {
		// Length of B's reply text before the frame; growth shows that B read the frame and
		// answered.
		int answered = Phone.AIR.get(1).sent.length();
		// Written into A's side of the radio, below A's game and its service.
		Phone.AIR.get(0).write(frame.getBytes(), 0, frame.length());
		Phone.until(() -> Phone.AIR.get(1).sent.length() > answered);
	}

	void start() {
		a.press("Start");
		// B has joined once its iServer reads 0 and TimerStart reads 1.
		Phone.until(() -> b.game.iServer == 0 && b.game.TimerStart == 1);
	}

	@Test
	public void bListensAndAcceptsAConnectingA() {
		Phone.until(() -> ShadowToast.showedToast("Connected to PhoneA") && ShadowToast.showedToast("Connected to PhoneB"));
	}

	@Test
	public void startMakesThePeerJoinTheSameLevel() {
		start();
		assertEquals(20, b.game.CurrentLvl);
		assertEquals("Level 20", b.game.Autor);
		// The joined side cannot start, connect or go visible, while A keeps its Start.
		for (String button : new String[] {"Start", "Connect", "Visible"})
			assertFalse(button, b.view(button).isEnabled());
		assertTrue(a.view("Start").isEnabled());
	}

	@Test
	public void theCopiesOfAStartAreJoinedOnce() {
		start();
		b.tilt(-30, 0);
		Phone.until(() -> b.cell()[1] > 12);
		b.tilt(0, 0);
		Phone.play(100);
		// B's cell is taken after it stops, so any move caused by the repeated frame would show.
		int[] cell = b.cell();
		int answered = Phone.AIR.get(1).sent.length();
		// A second copy of the start frame still draws B's "-qqq" reply, but the game must not
		// start again.
		send("+!!!20");
		Phone.until(() -> Phone.AIR.get(1).sent.indexOf("-qqq", answered) >= 0);
		assertArrayEquals(cell, b.cell());
		// Labels are added anew with each level, so a single Corn label means no level was
		// rebuilt.
		assertEquals(1, b.views("Corn").size());
	}

	@Test
	public void eachSideSteersItsPlayerAndSeesTheOtherAndItsScore() {
		start();
		a.tilt(0, -30);
		b.tilt(-30, 0);
		Phone.until(() -> a.game.score == 1);
		a.tilt(0, 0);
		b.tilt(0, 0);
		Phone.play(200);
		// Column 4 is two cells right of the start at column 2, where the first corn was eaten.
		assertEquals(4, a.cell()[0]);
		assertTrue(b.cell()[1] > 10);
		// Each side's own position matches what the other side holds in its C pair, within 0.01.
		assertEquals(a.game.xPosition, b.game.xPosition, 0.01);
		assertEquals(a.game.yPosition, b.game.yPosition, 0.01);
		assertEquals(b.game.CxPosition, a.game.CxPosition, 0.01);
		assertEquals(b.game.CyPosition, a.game.CyPosition, 0.01);
		assertEquals(1, b.game.ScoreDrugog);
		// the log of the link's reads and writes does not grow with the duel
		assertTrue(((ArrayAdapter<?>) ReflectionHelpers.getField(b.game, "mConversationArrayAdapter")).getCount() <= 101);
		Phone.until(() -> b.view("Opponent").getText().toString().equals("Opponent: 1"));
		// the corn that A ate is gone on B's board too
		assertEquals(b.game.ROAD, b.game.MainMatrix[4][2]);
		assertEquals(b.game.CANDY, b.game.MainMatrix[5][2]);
	}

	@Test
	public void theLastCornEndsTheLevelOnBothSidesAndBothMoveOn() {
		start();
		// Tilting right on level 20 eats all three corn in the start row, which ends the level.
		a.tilt(0, -30);
		Phone.until(() -> a.game.CurrentLvl == 1 && b.game.CurrentLvl == 1);
		assertEquals(3, a.game.TotalScore);
		assertEquals("Level 1", a.game.Autor);
		assertEquals("Level 1", b.game.Autor);
		// The level-end frame appears in what A sent to B.
		assertTrue(Phone.AIR.get(0).sent.toString().contains("-?kraj;"));
	}

	@Test
	public void aLostLinkIsToldAndTheServiceListensAgain() throws Exception {
		// Closing the feeder ends B's input, so its read returns -1 and the service reports the
		// lost link.
		shadowOf(bSocket).getInputStreamFeeder().close();
		Phone.until(() -> ShadowToast.showedToast("Device connection was lost"));
		assertEquals(BluetoothChatService.STATE_LISTEN, b.link().getState());
		// A third server socket shows that B's service opened its record again.
		Phone.until(() -> Phone.Listening.SOCKETS.size() == 3);
	}

	@Test
	public void aStartFrameTakesItsLevelOnlyWhenThatLevelExists() {
		send("+!!!5");
		assertEquals(5, b.game.CurrentLvl);
		assertEquals(0, b.game.iServer);
		assertTrue(Phone.AIR.get(1).sent.toString().startsWith("-qqq-qqq"));
		// Level 99 does not exist, so B keeps level 5.
		send("+!!!99");
		assertEquals(5, b.game.CurrentLvl);
	}

	@Test
	public void aBoardFrameCountsOnlyWithAllItsCells() {
		// 24 × 27 = 648 cells, all '0'; the first frame sent below is one cell short and is
		// ignored.
		String road = "0".repeat(24 * 27);
		send("-~" + road.substring(1) + "`");
		assertEquals(24, b.game.CANDYKomada);
		// A full frame of road leaves no corn, so B ends the level and sends "-?kraj;".
		send("-~" + road + "`");
		assertEquals(0, b.game.CANDYKomada);
		assertTrue(Phone.AIR.get(1).sent.toString().contains("-?kraj;"));
	}
}
