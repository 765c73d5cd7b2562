package com.zentator.chickenvsduckbtduel;

import android.widget.Button;
import android.widget.TextView;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command, not part of the test run: starts BltDuel as Android's launcher does
 * (level from -Dlevel, else none), lets three seconds of game time pass, then prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws InterruptedException {
		Phone.device(true);
		String level = System.getProperty("level");
		Phone p = new Phone(level == null ? null : Integer.valueOf(level)).resume();
		// the labels follow a one-second timer of real time
		for (int i = 0; i < 300; i++) {
			Phone.play(10);
			Thread.sleep(5);
		}
		BltDuel game = p.game;
		List<String> tiles = Arrays.asList("road", "wall", "mynull", "mynull2", "rubber", "candy", "candyex1", "candyex2", "enter", "exit");
		StringBuilder screen = new StringBuilder();
		for (int j = 0; j < game.MAXY - 1; j++) {
			for (int i = 0; i < game.MAXX - 1; i++) {
				String name = game.getResources().getResourceEntryName(shadowOf(game.iv[i][j].getDrawable()).getCreatedFromResId());
				screen.append(Arrays.equals(new int[] {i, j}, p.cell()) ? '1'
						: Arrays.equals(new int[] {i, j}, p.cell(game.CxPosition, game.CyPosition)) ? '2'
						: " #  =*+%O@".charAt(tiles.indexOf(name)));
			}
			screen.append('\n');
		}
		System.out.println(screen + "(1, 2: the players; # wall, = rubber, * corn, + and % bonus, O and @ teleport)");
		for (TextView v : p.views(""))
			System.out.println(v instanceof Button ? "[" + v.getText() + "]" : v.getText());
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
	}
}
