package com.zentator.chickenvsduckbtduel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** One device running BltDuel as the launcher starts it; the test plays the device's part. */
class Phone {
	static final List<Air> AIR = new ArrayList<>();
	final ActivityController<BltDuel> controller;
	final BltDuel game;
	final Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
	final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	/** Bluetooth on or off; the sound is known to the media player as on a device. */
	static void device(boolean bluetoothOn) {
		AIR.clear();
		Listening.SOCKETS.clear();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource("android.resource://" + pkg + "/" + R.raw.sound001),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
	}

	static Intent launcher(Integer level) {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), BltDuel.class.getName());
		return level == null ? intent : intent.putExtra("currlvlkey", level);
	}

	/** Started up to onStart, with its sensors; resume() brings it to the foreground. */
	Phone(Integer level) {
		controller = Robolectric.buildActivity(BltDuel.class, launcher(level)).create().start();
		game = controller.get();
		shadowOf(game.sm).addSensor(orientation);
		shadowOf(game.sm).addSensor(accelerometer);
	}

	Phone resume() {
		controller.resume();
		return this;
	}

	/** Lets ms of game time pass: the due tasks of the main looper run, the air carries what was written. */
	static void play(int ms) {
		for (int t = 0; t < ms; t += 10) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			int due = ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).internalGetSize();
			for (int i = 0; i < due; i++) shadowOf(Looper.getMainLooper()).runOneTask();
			for (Air air : AIR) air.deliver();
		}
	}

	void tilt(float pitch, float roll) {
		sense(orientation, 0, pitch, roll);
	}

	void accelerate(float x, float y) {
		sense(accelerometer, x, y, 9.8f);
	}

	/** A reading reaches this game's own listener only: the sensor manager's listeners are shared in the test. */
	private void sense(Sensor sensor, float... values) {
		SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build();
		for (SensorEventListener listener : new LinkedHashSet<>(shadowOf(game.sm).getListeners()))
			if (ReflectionHelpers.getField(listener, "mTarget") == game)
				listener.onSensorChanged(event);
	}

	/** The views on the board whose text starts so, in the order they were added. */
	List<TextView> views(String text) {
		ViewGroup board = game.findViewById(R.id.mylay);
		List<TextView> found = new ArrayList<>();
		for (int i = 0; i < board.getChildCount(); i++) {
			View v = board.getChildAt(i);
			if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) found.add((TextView) v);
		}
		return found;
	}

	/** The last of those: buttons and labels are added anew with each level. */
	TextView view(String text) {
		List<TextView> found = views(text);
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	void press(String button) {
		assertTrue(button, view(button).performClick());
	}

	BluetoothChatService link() {
		return ReflectionHelpers.getField(game, "mChatService");
	}

	/** Plays on, in 10 ms steps of game time with a little real time for the radio threads, until it holds. */
	static void until(BooleanSupplier holds) {
		for (int i = 0; !holds.getAsBoolean(); i++) {
			assertTrue("waited too long", i < 1500);
			play(10);
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Cell under the centre of the own player (the C pair once this side joined a peer's Start). */
	int[] cell() {
		boolean own = game.iServer == 1;
		return cell(own ? game.xPosition : game.CxPosition, own ? game.yPosition : game.CyPosition);
	}

	int[] cell(float x, float y) {
		float block = game.BLCSIZE * game.ScrScale;
		return new int[] {(int) ((x - game.LeftHEDER + block / 2) / block), (int) ((y - game.HEDER + block / 2) / block)};
	}

	/** The adapter's part that the test needs: the server sockets the services listen on. */
	@Implements(BluetoothAdapter.class)
	public static class Listening extends ShadowBluetoothAdapter {
		static final List<BluetoothServerSocket> SOCKETS = new CopyOnWriteArrayList<>();

		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			BluetoothServerSocket socket = super.listenUsingRfcommWithServiceRecord(name, uuid);
			SOCKETS.add(socket);
			return socket;
		}
	}

	/** Joins two sockets, as the radio between two devices does. */
	static void join(BluetoothSocket a, BluetoothSocket b) throws IOException {
		AIR.add(new Air(a, b));
		AIR.add(new Air(b, a));
	}

	/**
	 * What one socket writes reaches the other's input as packets: the first write of a 10 ms
	 * window alone, the rest queued behind it and sent together, up to 990 bytes a packet. Each
	 * packet is read before the next goes out.
	 */
	static class Air extends PipedOutputStream {
		final PipedOutputStream to;
		final InputStream in;
		final List<byte[]> writes = new ArrayList<>();
		final StringBuilder sent = new StringBuilder();

		Air(BluetoothSocket from, BluetoothSocket to) throws IOException {
			this.to = shadowOf(to).getInputStreamFeeder();
			in = to.getInputStream();
			shadowOf(from).setOutputStream(this);
		}

		@Override
		public void write(int b) {
			write(new byte[] {(byte) b}, 0, 1);
		}

		@Override
		public synchronized void write(byte[] b, int off, int len) {
			byte[] copy = new byte[len];
			System.arraycopy(b, off, copy, 0, len);
			writes.add(copy);
		}

		synchronized void deliver() {
			ByteArrayOutputStream rest = new ByteArrayOutputStream();
			for (int i = 1; i < writes.size(); i++) rest.writeBytes(writes.get(i));
			if (!writes.isEmpty()) send(writes.get(0), 0, writes.get(0).length);
			byte[] queued = rest.toByteArray();
			for (int off = 0; off < queued.length; off += 990) send(queued, off, Math.min(990, queued.length - off));
			writes.clear();
		}

		private void send(byte[] packet, int off, int len) {
			try {
				to.write(packet, off, len);
				sent.append(new String(packet, off, len));
				to.flush();
				for (int i = 0; in.available() > 0; i++) {
					assertTrue("packet not read", i < 2000);
					Thread.sleep(1);
				}
			} catch (IOException | InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
