package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The menu screen as a Screen. Each of its screens is a ScrollableMenu of MenuItem rows under a
 * title, with a soft-key bar row at the bottom. screenId 0 is the main menu, 1 the exit
 * confirmation, 2 the shop, 3 the records, 4 the options, 6 the difficulty select and 7 the
 * player setup. Progress is saved in the record store of resource 1, whose name has no file.
 */
public class GameController implements Screen {
	public static int screenId = 0;

	/**
	 * Set on the first render and kept, because MenuItem sizes every row 0 while it is null.
	 */
	public static FontCache graphics = null;

	/**
	 * The shop's rows, one kind 18 row per shopItems slot.
	 */
	public static ScrollableMenu subMenu = new ScrollableMenu();

	private static ScrollableMenu menu = new ScrollableMenu();

	private static MenuItem bar;

	private static int title;

	private static final int SAVE_RESOURCE = 1;

	/**
	 * Multi-tap letters of the digit keys 0 to 9.
	 */
	private static final String[] keyLetters = { " 0", ".-1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };

	private int lastDigit;

	private int lastTime;

	public GameController() {
		loadProgress();
	}

	public final void activate() {
		showScreen(0);
		update();
		saveProgress();
	}

	public final void deactivate() {
		GameState.stopSound(0, false);
	}

	public final void pause() {
	}

	/**
	 * Plays the music, looped, while it is on.
	 */
	public final void update() {
		if (KeyCodes.soundAvailable && GameState.musicEnabled)
			SoundManager.play(0, true);
	}

	/**
	 * Advances the blinking of the rows and commits a multi-tap letter after one second without
	 * a new tap.
	 */
	public final int query(int millis) {
		int delta = millis - this.lastTime;
		this.lastTime = millis;
		currentMenu().advanceProgress(delta);
		if (MenuItem.editing && MenuItem.tapCount > 0) {
			MenuItem.tapTimer += delta;
			if (MenuItem.tapTimer > 1000)
				commitLetter();
		}
		return 40;
	}

	public final void render(FontCache g) {
		graphics = g;
		int width = ScreenManager.viewWidth;
		int height = ScreenManager.viewHeight;
		g.setClip(0, 0, width, height);
		g.drawFlags = 1;
		g.fillColor = 16777215;
		g.drawRect(0, 0, width, height);
		String text = StringTable.getString(title);
		if (screenId == 2)
			text = new StringBuffer().append(text).append(" - ").append(StringTable.getString(87)).append(GameState.totalScore).toString();
		GameState.drawTitleText(g, text, width >> 1, 4, 17, 405072);
		int top = 8 + FontCache.getLineHeight(5);
		if (screenId == 7) {
			// The rider and board in the chosen colours, decoded through processBytes.
			g.frame = 4;
			g.drawSprite(70, width - 16, top, 17);
			g.drawSprite(127, width - 16, top + FontCache.getRegionHeight(70), 17);
			g.frame = -1;
		}
		int barHeight = bar.getHeight();
		currentMenu().paint(g, 4, top, width - 8, height - barHeight - top, 0x11, width - 3, top);
		bar.draw(g, 0, height - barHeight, bar.getWidth(), barHeight, false);
	}

	public final void handleKeyPress(int key) {
		boolean select = key == KeyCodes.keyFire || key == KeyCodes.keySoftLeft || key == KeyCodes.keyNum5;
		if (MenuItem.editing) {
			if (key >= KeyCodes.key0 && key <= KeyCodes.key9)
				typeLetter(key - KeyCodes.key0);
			else if (key == KeyCodes.keyFire || key == KeyCodes.keySoftLeft)
				finishEditing();
			else if (key == KeyCodes.keySoftRight)
				eraseLetter();
			return;
		}
		ScrollableMenu list = currentMenu();
		if (key == KeyCodes.keyUp || key == KeyCodes.keyNum2) {
			list.selectPrevious();
		} else if (key == KeyCodes.keyDown || key == KeyCodes.keyNum8) {
			list.selectNext();
		} else if (key == KeyCodes.keyLeft || key == KeyCodes.keyNum4) {
			changeValue(list.getSelectedItem(), -1);
		} else if (key == KeyCodes.keyRight || key == KeyCodes.keyNum6) {
			changeValue(list.getSelectedItem(), 1);
		} else if (select) {
			selectItem(list.selectedIndex, list.getSelectedItem());
		} else if (key == KeyCodes.keySoftRight) {
			goBack();
		}
	}

	public final void handleKeyRelease(int key) {
	}

	/**
	 * Called with palette data decoded while the menu is current: the player's chosen colours
	 * and board, as in the play screen.
	 */
	public static void processBytes(byte[] data, int offset, int length) {
		GameState.tintPalette(data, offset, length, 4);
	}

	private static ScrollableMenu currentMenu() {
		return screenId == 2 ? subMenu : menu;
	}

	private static void addRow(int labelId, int kind) {
		menu.addItem(new MenuItem(labelId < 0 ? null : StringTable.getString(labelId), kind, 0));
	}

	private static void showScreen(int id) {
		screenId = id;
		menu.clear();
		int barKind = 5;
		switch (id) {
		case 0:
			title = 11;
			int[] labels = { 74, 77, 80, 81, 82, 83, 84, 85 };
			for (int i = 0; i < labels.length; i++)
				addRow(labels[i], 0);
			barKind = 4;
			break;
		case 1:
			title = 85;
			addRow(88, 2);
			barKind = 26;
			break;
		case 2:
			title = 82;
			subMenu.clear();
			for (int slot = 0; slot < GameState.shopItems.length; slot += 3)
				subMenu.addItem(new MenuItem(null, 18, slot));
			barKind = 29;
			break;
		case 3:
			title = 83;
			for (int slot = 0; slot < 4; slot++)
				menu.addItem(new MenuItem(null, 23, slot));
			barKind = 24;
			break;
		case 4:
			title = 84;
			addRow(-1, 19);
			addRow(-1, 20);
			addRow(-1, 22);
			break;
		case 6:
			title = 50;
			addRow(-1, 7);
			break;
		case 7:
			title = 55;
			for (int kind = 8; kind <= 12; kind++)
				addRow(-1, kind);
			if (GameState.mode == 3) {
				for (int kind = 13; kind <= 17; kind++)
					addRow(-1, kind);
			}
			addRow(86, 0);
			barKind = 24;
			break;
		default:
			break;
		}
		bar = new MenuItem(null, barKind, 0);
	}

	private void selectItem(int index, MenuItem item) {
		switch (screenId) {
		case 0:
			if (index < 4) {
				GameState.mode = index;
				showScreen(6);
			} else {
				// Shop, records, options, then exit.
				showScreen(index == 7 ? 1 : index - 2);
			}
			break;
		case 1:
			GameLogic.exitApp();
			break;
		case 2:
			// An item of state 0 is bought when the coins cover its price.
			if (GameState.shopItems[item.slot + 1] == 0 && GameState.shopItems[item.slot + 2] <= GameState.totalScore) {
				GameState.totalScore -= GameState.shopItems[item.slot + 2];
				GameState.shopItems[item.slot + 1] = 1;
				saveProgress();
			}
			break;
		case 4:
			if (item.kind == 19) {
				GameState.musicEnabled = !GameState.musicEnabled;
				if (GameState.musicEnabled)
					update();
				else
					GameState.stopSound(0, false);
			} else if (item.kind == 20) {
				GameState.soundEnabled = !GameState.soundEnabled;
			} else {
				GameState.alternateKeys = !GameState.alternateKeys;
			}
			saveProgress();
			break;
		case 6:
			if (GameState.levelGoals[GameState.difficulty * 3 + 1] == 1)
				showScreen(7);
			break;
		case 7:
			if (item.kind == 8 || item.kind == 13) {
				MenuItem.textBuffer.setLength(0);
				MenuItem.textBuffer.append(item.kind == 13 ? GameState.opponentName : GameState.playerName);
				MenuItem.editing = true;
			} else if (item.kind == 0) {
				ScreenManager.switchTo(0);
			}
			break;
		default:
			break;
		}
	}

	private static void goBack() {
		if (screenId == 0)
			showScreen(1);
		else if (screenId == 7)
			showScreen(6);
		else
			showScreen(0);
	}

	/**
	 * Left and right change the difficulty, the colours (four swatches each) and the board (only
	 * over the options bought in shopItems).
	 */
	private static void changeValue(MenuItem item, int step) {
		switch (item.kind) {
		case 7:
			int count = GameState.levelGoals.length / 3;
			GameState.difficulty = (GameState.difficulty + step + count) % count;
			return;
		case 9:
			GameState.playerColorA = GameState.playerColorA + step & 3;
			break;
		case 10:
			GameState.playerColorB = GameState.playerColorB + step & 3;
			break;
		case 11:
			GameState.playerColorC = GameState.playerColorC + step & 3;
			break;
		case 14:
			GameState.opponentColorA = GameState.opponentColorA + step & 3;
			break;
		case 15:
			GameState.opponentColorB = GameState.opponentColorB + step & 3;
			break;
		case 16:
			GameState.opponentColorC = GameState.opponentColorC + step & 3;
			break;
		case 12:
			GameState.playerBoard = nextBoard(GameState.playerBoard, step);
			break;
		case 17:
			GameState.opponentBoard = nextBoard(GameState.opponentBoard, step);
			break;
		default:
			return;
		}
		FontCache.releaseAt(70, 4);
		FontCache.releaseAt(127, 4);
		saveProgress();
	}

	/**
	 * Board option k is owned while shopItems slot 3 + 3k has a nonzero state; option 0 (slot 3)
	 * starts owned, so the search always ends.
	 */
	private static int nextBoard(int option, int step) {
		int count = GameState.boardOptions.length / 3;
		do {
			option = (option + step + count) % count;
		} while (GameState.shopItems[option * 3 + 4] == 0);
		return option;
	}

	private void typeLetter(int digit) {
		if (MenuItem.tapCount > 0 && digit != this.lastDigit)
			commitLetter();
		if (MenuItem.textBuffer.length() >= 7)
			return;
		String letters = keyLetters[digit];
		MenuItem.cursorChar = letters.charAt(MenuItem.tapCount % letters.length());
		MenuItem.tapCount++;
		MenuItem.tapTimer = 0;
		this.lastDigit = digit;
	}

	private static void commitLetter() {
		if (MenuItem.tapCount > 0 && MenuItem.textBuffer.length() < 7)
			MenuItem.textBuffer.append(MenuItem.cursorChar);
		MenuItem.tapCount = 0;
		MenuItem.cursorChar = '_';
	}

	/**
	 * The right soft key drops the pending letter, then the last letter, and on an empty name
	 * ends the entry.
	 */
	private void eraseLetter() {
		int length = MenuItem.textBuffer.length();
		if (MenuItem.tapCount > 0) {
			MenuItem.tapCount = 0;
			MenuItem.cursorChar = '_';
		} else if (length > 0) {
			MenuItem.textBuffer.setLength(length - 1);
		} else {
			finishEditing();
		}
	}

	private void finishEditing() {
		commitLetter();
		if (menu.getSelectedItem().kind == 13)
			GameState.opponentName = MenuItem.textBuffer.toString();
		else
			GameState.playerName = MenuItem.textBuffer.toString();
		MenuItem.editing = false;
		saveProgress();
	}

	public static void saveProgress() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		try {
			dos.writeInt(GameState.totalScore);
			for (int i = 1; i < GameState.levelGoals.length; i += 3)
				dos.writeInt(GameState.levelGoals[i]);
			for (int i = 1; i < GameState.shopItems.length; i += 3)
				dos.writeInt(GameState.shopItems[i]);
			dos.writeInt(GameState.bestLevelScore);
			dos.writeInt(GameState.bestTotal);
			dos.writeUTF(GameState.playerName);
			dos.writeUTF(GameState.opponentName);
			int[] choices = { GameState.playerBoard, GameState.playerColorA, GameState.playerColorB, GameState.playerColorC, GameState.opponentBoard,
					GameState.opponentColorA, GameState.opponentColorB, GameState.opponentColorC };
			for (int i = 0; i < choices.length; i++)
				dos.writeInt(choices[i]);
			dos.writeBoolean(GameState.musicEnabled);
			dos.writeBoolean(GameState.soundEnabled);
			dos.writeBoolean(GameState.alternateKeys);
			ResourceManager.saveRecord(SAVE_RESOURCE, bytes.toByteArray(), null);
		} catch (IOException e) {
		}
	}

	/**
	 * Without a saved record the defaults in GameState stay.
	 */
	private static void loadProgress() {
		byte[] data = ResourceManager.getResource(SAVE_RESOURCE);
		if (data == null)
			return;
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		try {
			GameState.totalScore = dis.readInt();
			for (int i = 1; i < GameState.levelGoals.length; i += 3)
				GameState.levelGoals[i] = dis.readInt();
			for (int i = 1; i < GameState.shopItems.length; i += 3)
				GameState.shopItems[i] = dis.readInt();
			GameState.bestLevelScore = dis.readInt();
			GameState.bestTotal = dis.readInt();
			GameState.playerName = dis.readUTF();
			GameState.opponentName = dis.readUTF();
			GameState.playerBoard = dis.readInt();
			GameState.playerColorA = dis.readInt();
			GameState.playerColorB = dis.readInt();
			GameState.playerColorC = dis.readInt();
			GameState.opponentBoard = dis.readInt();
			GameState.opponentColorA = dis.readInt();
			GameState.opponentColorB = dis.readInt();
			GameState.opponentColorC = dis.readInt();
			GameState.musicEnabled = dis.readBoolean();
			GameState.soundEnabled = dis.readBoolean();
			GameState.alternateKeys = dis.readBoolean();
		} catch (IOException e) {
		} finally {
			ResourceManager.closeQuietly(dis);
		}
	}
}
