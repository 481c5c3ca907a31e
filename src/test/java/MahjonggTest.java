/*
 * Tests drive the Mahjongg applet as AppletHost starts it, keeping each host Frame so closeFrames
 * can dispose it after every test. Helpers read the applet's Tile children to list tiles on the
 * board, free tiles, free similar pairs and occupied positions. Key presses, clicks and paint
 * calls go through EventQueue.invokeAndWait, so each one has finished on the event thread before
 * the next assertion reads tile state or pixels. The referral test swaps System.out to capture
 * what AppletHost.showDocument prints.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/**
 * Plays the applet as <code>AppletHost</code> starts it, with AWT events on the event thread.
 */

public class MahjonggTest
{
	/**
	 * Holds every Frame started in the current test; a test may start more than one applet.
	 */
	private final List<Frame> frames = new ArrayList<Frame>();

	@After
	public void closeFrames()
	{
		for (Frame frame : frames) frame.dispose();
	}

	private Mahjongg start(String... args) throws Exception
	{
		Mahjongg applet = AppletHost.start(args);
		// AppletHost adds the applet straight to its Frame, so the parent is that Frame.
		frames.add((Frame) applet.getParent());
		return applet;
	}

	private static List<Mahjongg.Tile> onBoard(Mahjongg applet)
	{
		List<Mahjongg.Tile> tiles = new ArrayList<Mahjongg.Tile>();
		for (Component c : applet.getComponents()) {
			// The cast expects every child of the applet to be a Tile; any other component would
			// throw ClassCastException.
			Mahjongg.Tile t = (Mahjongg.Tile) c;
			if (t.onBoard) tiles.add(t);
		}
		return tiles;
	}

	private static List<Mahjongg.Tile> free(Mahjongg applet)
	{
		List<Mahjongg.Tile> tiles = new ArrayList<Mahjongg.Tile>();
		for (Mahjongg.Tile t : onBoard(applet)) if (t.isFree()) tiles.add(t);
		return tiles;
	}

	/**
	 * @return a free tile similar to <code>t</code> (or to any free tile when null), or null.
	 */
	private static Mahjongg.Tile freeMatch(Mahjongg applet, Mahjongg.Tile t)
	{
		List<Mahjongg.Tile> free = free(applet);
		for (Mahjongg.Tile a : free)
			for (Mahjongg.Tile b : free)
				if (a != b && (t == null || t == a) && a.isSimilar(b)) return b;
		return null;
	}

	private static void dispatch(final Component c, final java.awt.AWTEvent e) throws Exception
	{
		// invokeAndWait blocks until the handler has run, so callers see its effects at once.
		EventQueue.invokeAndWait(() -> c.dispatchEvent(e));
	}

	private static void key(Mahjongg applet, int code) throws Exception
	{
		dispatch(applet, new KeyEvent(applet, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code,
				KeyEvent.CHAR_UNDEFINED));
	}

	private static void click(Component c, int x, int y) throws Exception
	{
		// One left click, with x and y relative to c.
		dispatch(c, new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1,
				false, MouseEvent.BUTTON1));
	}

	private static BufferedImage paint(final Mahjongg applet) throws Exception
	{
		// Same size as the host gives the applet, so pixel positions match the window.
		final BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		EventQueue.invokeAndWait(() -> applet.paint(img.getGraphics()));
		return img;
	}

	private static Set<String> positions(Mahjongg applet)
	{
		Set<String> set = new HashSet<String>();
		// Only the set of x,y,z places is compared, not which tile sits at each.
		for (Mahjongg.Tile t : onBoard(applet)) set.add(t.x + "," + t.y + "," + t.z);
		return set;
	}

	@Test
	public void startDealsTheWholeSetOnTheTurtle() throws Exception
	{
		Mahjongg applet = start("layer=0");
		// 136 suited, wind and dragon tiles (34 kinds times 4) plus 8 single tiles make 144.
		assertEquals(144, onBoard(applet).size());
		// 3 suits of 9, 4 winds and 3 dragons, 4 copies each; 4 seasons and 4 flowers, once each
		Map<String, Integer> count = new HashMap<String, Integer>();
		for (Mahjongg.Tile t : onBoard(applet)) count.merge(t.kind + "/" + t.idx, 1, Integer::sum);
		// 27 suit kinds, 4 winds, 3 dragons and 8 singles make 42.
		assertEquals(42, count.size());
		for (Mahjongg.Tile t : onBoard(applet))
			assertEquals(t.kind < Mahjongg.T_SAISON ? 4 : 1, (int) count.get(t.kind + "/" + t.idx));
		assertNotNull(freeMatch(applet, null));

		Mahjongg past = start("layer=9");
		assertEquals(144, onBoard(past).size());
		// A second start with another layer value fills exactly the same places.
		assertEquals(positions(applet), positions(past));
	}

	@Test
	public void mouseSelectsMovesAndRemoves() throws Exception
	{
		Mahjongg applet = start("layer=0");
		Mahjongg.Tile a = free(applet).get(0);
		click(a, 5, 5);
		assertTrue(a.isSelected);
		click(a, 5, 5);
		assertFalse(a.isSelected);

		Mahjongg.Tile other = null;
		for (Mahjongg.Tile t : free(applet)) if (!a.isSimilar(t)) other = t;
		click(a, 5, 5);
		click(other, 5, 5);
		assertFalse(a.isSelected);
		assertTrue(other.isSelected);
		assertTrue(a.onBoard && other.onBoard);
		// Clicking the selected tile again clears it, so nothing is selected before the pair
		// below.
		click(other, 5, 5);

		Mahjongg.Tile b = freeMatch(applet, null);
		Mahjongg.Tile c = freeMatch(applet, b);
		click(b, 5, 5);
		click(c, 5, 5);
		assertFalse(b.onBoard);
		assertFalse(c.onBoard);
		assertEquals(142, onBoard(applet).size());

		Mahjongg.Tile covered = null;
		for (Mahjongg.Tile t : onBoard(applet)) if (!t.isFree()) covered = t;
		// A tile that is not free must stay unselected when clicked.
		click(covered, 5, 5);
		assertFalse(covered.isSelected);
	}

	@Test
	public void hintsPlayAMatch() throws Exception
	{
		Mahjongg applet = start("layer=0");
		key(applet, KeyEvent.VK_D);
		key(applet, KeyEvent.VK_ENTER);
		assertEquals(142, onBoard(applet).size());

		// The inner call picks a tile with a free partner; the outer call returns that partner, t,
		// which Enter then plays.
		Mahjongg.Tile t = freeMatch(applet, freeMatch(applet, null));
		click(t, 5, 5);
		key(applet, KeyEvent.VK_ENTER);
		assertFalse(t.onBoard);
		assertEquals(140, onBoard(applet).size());
	}

	@Test
	public void helpShowsOverTheBoardInBothLanguages() throws Exception
	{
		String[][] pages = {{"layer=0"}, {"layer=0", "language=en"}};
		BufferedImage[] help = new BufferedImage[2];
		for (int i = 0; i < 2; i++) {
			Mahjongg applet = start(pages[i]);
			BufferedImage board = paint(applet);
			key(applet, KeyEvent.VK_H);
			help[i] = paint(applet);
			// the middle of the box, and a corner of the board outside it
			assertTrue(board.getRGB(320, 276) != help[i].getRGB(320, 276));
			assertEquals(board.getRGB(20, 20), help[i].getRGB(20, 20));
		}
		// the blank tiles paint alike in both games, so only the French and English texts differ
		boolean differ = false;
		for (int x = 80; x < 560; x++)
			for (int y = 220; y < 332; y++) differ |= help[0].getRGB(x, y) != help[1].getRGB(x, y);
		assertTrue(differ);
	}

	@Test
	public void gameEndsAndGStartsANewOne() throws Exception
	{
		Mahjongg applet = start("layer=0");
		key(applet, KeyEvent.VK_D);
		key(applet, KeyEvent.VK_ENTER);
		key(applet, KeyEvent.VK_G);
		assertEquals(142, onBoard(applet).size());

		// At most 72 pairs fit in 144 tiles; the loop stops early once no free pair is left.
		for (int i = 0; i < 72 && freeMatch(applet, null) != null; i++) {
			key(applet, KeyEvent.VK_D);
			key(applet, KeyEvent.VK_ENTER);
		}
		assertTrue(onBoard(applet).size() < 142);
		assertEquals(null, freeMatch(applet, null));
		// With no free pair left, G deals a full board again; the earlier G left the 142 tiles as
		// they were.
		key(applet, KeyEvent.VK_G);
		assertEquals(144, onBoard(applet).size());
	}

	@Test
	public void referralLinkOpensThePublisherPage() throws Exception
	{
		Mahjongg applet = start("layer=0");
		paint(applet);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			click(applet, 500, 466);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().startsWith(
				"showDocument http://www.gamesite.example/php/refout.php3?name=Mahjongg&url="));
		assertTrue(printed.toString(), printed.toString().trim().endsWith(" _blank"));
	}
}
