import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class is the <code>Applet</code> itself.
 * 
 */

public class Mahjongg extends Applet
   implements  KeyListener, MouseListener
{
	// string resources
	private URL codeBase;
	private MediaTracker mediaTracker;
	private Rectangle  linkInterjeux;
	private String 	bundleName = "Mahjongg";
	private ResourceBundle bundle;
	private String    text;
	private Applet app = this;

	// double buffer
	private Image bufImg;
	private Graphics bufG;
	private Image imgTiles;
	
	private boolean  traceOn = false;
	
	// the position to display information on screen
	private int	xMenu, yMenu;
	private int	xInfo, mxInfo;
	
	private int   offX, offY;
	private Rectangle   recBoard;
	private int         actLayer = 1;
	private int	    maxX = 15, maxY = 8, maxZ = 5;
	private TileSet   tileSet;
	private int[][][]	board;
	private Tile[][][]  boardTile;
	private Tile[]	  tiles;
	
	// there always will be only 1 selected tile song single annd multiselect is not allowed
	private Tile      selTile;
	
	private ArrayList	  freeTilesList, matchTilesList;
	private int	  matchIdx = 0;
	private boolean	  isMatchShowing = false, isFreeShowing = false;
	private ArrayList freeDropList;
	private Tile[][][]  boardTileShuffle;
	private boolean		fakeSimilar = false;
	private boolean[] tilesDrop;
	
	private int         bestScore = 0, score = 0;
	private boolean	    isFirst = true, isPlaying = false;
	// set if sound is on or not
	private boolean     isSoundOn = false;
		
	// showing help message
	private boolean     isHelpShowing = false;
	
	// isDebug is used for debugging
	private boolean     isDebug = false;

	static final int T_LETTER = 0, T_ROND = 1, T_NOTE = 2, T_WIND = 3;
	static final int T_DRAGON = 4, T_SAISON = 5, T_FLOWER = 6;
	
	static final int layers[][][][] = Layers.allLayers;

	private void delay(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Tries to load the publisher web site for game referal.
	 * 
	 */
	
	private void goInterjeux()
	{
		try
        {
			
			getAppletContext().showDocument(
				new URL("http://www.gamesite.example/php/refout.php3?name=Mahjongg&url=" + getDocumentBase()), "_blank");
		}
		catch (Exception e)
        {
        }
	}
	
	/**
	 * Draw a linked text message.
	 * @param g <code>Graphics</code> used to paint.
	 * @param s <code>String</code> the text message.
	 * @param x integer corresponding to <code>Component</code> total LEFT.
	 * @param y integer corresponding to <code>Component</code> total TOP.
	 * @return the <code>java.awt.Rectangle</code> area of the drawn.
	*/
	
	private Rectangle drawLink(Graphics g, String s, int x, int y)
	{
		FontMetrics fm = g.getFontMetrics();
		Rectangle rec = fm.getStringBounds(s, g).getBounds();

		// Moves the bounds so their top lies one text height above the baseline. The rectangle is
		// kept to hit-test clicks on the link.
		rec.setLocation(x, y - (int) rec.getHeight());

		g.setColor(new Color(0xf0f0f0));
		g.drawString(s, x, y);
		x += fm.stringWidth(s);
		y += fm.getDescent() - 1;
		g.drawLine(x - fm.stringWidth(s), y, x, y);

		return rec;
	}
	
    /**
     * Tries to load an image from the CODEBASE
     * @return the <code>Image</code> that has been loaded.
     */
	private Image loadImage(String name)
	{
		Image image = getImage(codeBase, name);
		mediaTracker.addImage(image, 1);
		
		return image;
	}
	
	/**
	 * Check if a cube position is valid
	 * @param z level
	 * @param y ordonnate
	 * @param x abscissa
	 * @return true if cube is inside the mahjongg board
	 */
	private boolean isInside(int z, int y, int x)
	{
		return (z >= 0 && z < maxZ) && (y >=0 && y < maxY) && (x >=0 && x < maxX); 
	}

	/**
	 * Build a list of all free tiles on the board.
	 */
	private void buildFreeTilesList()
	{
		freeTilesList.clear();
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i].isFree() && tiles[i].onBoard) {
				freeTilesList.add(tiles[i]);
			}
		}
	}
	 
	/**
	 * Build a list of all matching pair tiles on the board
	 */
	private void buildMatchTilesList()
	{
		
		buildFreeTilesList();
		matchTilesList.clear();
		// Each unordered pair of free tiles is listed once (j > i), so n free tiles give at most
		// n(n-1)/2 matches.
		for (int i = 0; i< freeTilesList.size(); i++) {
			Tile t = (Tile) freeTilesList.get(i);
			for (int j = i + 1; j< freeTilesList.size(); j++) {
				if (t.isSimilar((Tile) freeTilesList.get(j))) {
					Match m = new Match(t, (Tile) freeTilesList.get(j));
					matchTilesList.add(m);
				}
			}
		}
	}
	
	/**
	 * Layout all components of current game.
	 */
	private void layoutComponents()
	{
		// AWT treats the first added component as frontmost for painting and mouse hits. Adding
		// the top level first therefore lets clicks reach the uppermost tile.
		removeAll();
		// add all tiles from far to near...
		for (int z = maxZ-1; z >= 0; z--)  
			for (int x = 0; x < maxX; x++)
				for (int y = 0; y < maxY; y++)
					if (boardTile[z][y][x] != null) add(boardTile[z][y][x]);
		validate();
	}
	
	/**
	 * Place tiles randomly on every used board position.
	 */
	private void shuffleRandom()
	{
		for (int i = 0; i<tiles.length; i++) tiles[i].onBoard = false; // remove them from board...
		// for each cube on the board, place the next tile...
		for (int z = 0; z < maxZ; z++)
			for (int y = 0; y < maxY; y++)
				for (int x = 0; x < maxX; x++)
					 if (board[z][y][x] > 0) {
						// take randomly an unset tile
						int t = 0;
						boolean ok = false;
						// Draws random indexes until it finds a tile not yet placed. The layer
						// must not have more used positions than tiles.length (144), or this loop
						// never ends.
						while (!ok) {
							t = (int) (Math.random() * tiles.length);
							// tile must not already be on board
							ok = !tiles[t].onBoard;
						}
						tiles[t].setInBoard(x, y, z);
					 }
	}

	/**
	 * Shuffle tiles on board for a new game.
	 */
	private void shuffle()
	{
		boolean badShuffle = true;
		while (badShuffle) {
			badShuffle = false;
		
			for (int i = 0; i < tilesDrop.length; i++) tilesDrop[i] = false;
			for (int z = 0; z < maxZ; z++)
				for (int y = 0; y < maxY; y++)
					for (int x = 0; x < maxX; x++) boardTileShuffle[z][y][x] = null;
		
			// fill board the standard way...
			shuffleRandom();
			// With fakeSimilar set, isSimilar accepts any two tiles, so any two free tiles count
			// as a match and playSelect removes both. It must be cleared before real play.
			fakeSimilar = true;
			// remove the board pair by pair, assigning a real matching pair to each removed position
			// if any exception occur while shuffling, force to continue shuffling
			for (int i = 0; i < tiles.length/2; i++)
				try {
					  
					  // build list of matching pair...
					  buildMatchTilesList();
		
					  // play a random match pair of tiles
					  {
						// With an empty match list this gives 0 and the get below throws. The
						// catch then marks the shuffle bad, and the whole board is refilled and
						// tried again.
						matchIdx = (int) Math.floor(Math.random() * matchTilesList.size());
					  }
					  
					  // get 1rst. selected tile for illustration
					  Match m = (Match) matchTilesList.get(this.matchIdx);
					  
					  // pick a random unused pair of tiles
					  int dt = 0;
					  do {
					  	  // Picks an even index below 144, one of the 72 pairs among the 144
					  	  // tiles. initGame orders the tiles so that indexes 2k and 2k+1 are
					  	  // always similar: suits, winds and dragons come in groups of four equal
					  	  // tiles, and seasons (136-139) and flowers (140-143) match any tile of
					  	  // their own kind. For example, dt = 136 gives two seasons.
					  	  dt = ((int) (Math.random() * 72.0)) * 2;
					  } while (tilesDrop[dt]);
					  tilesDrop[dt] = true;
					  tilesDrop[dt+1] = true;
					  
					  // inverse Tiles
					  boardTileShuffle[m.sel0.z][m.sel0.y][m.sel0.x] = tiles[dt];
					  boardTileShuffle[m.sel1.z][m.sel1.y][m.sel1.x] = tiles[dt+1];
					  // Removes the pair through the normal selection path, which also rebuilds
					  // the match list for the next pass.
					  playMatch();
				} catch (Exception e) { badShuffle = true; }
			fakeSimilar = false;
			// relocate all tiles at their last position 
	  		for (int z = 0; z < maxZ; z++)
	  			for (int y = 0; y < maxY; y++)
	  				for (int x = 0; x < maxX; x++) {
	  					if (boardTileShuffle[z][y][x] != null) {
	  						// Puts each recorded tile at the position of the pair it replaced.
	  						// setInBoard marks it on board again, makes it visible and rewrites
	  						// boardTile.
	  						boardTileShuffle[z][y][x].setInBoard(x, y, z);
	  					}
	  				}
		}
	}

	/**
	 * Initialises a Mahjong game
	 */
	private void initGame()
	{
		
		// init all shadow boards
		this.board = new int [maxZ][maxY][maxX];
		this.boardTile = new Tile[maxZ][maxY][maxX];
		this.boardTileShuffle = new Tile[maxZ][maxY][maxX];
		for (int z = 0; z < maxZ; z++)
			for (int y = 0; y < maxY; y++)
				for (int x = 0; x < maxX; x++) boardTile[z][y][x] = null;
		
		// init all tiles
		this.tilesDrop = new boolean[36*4];
		this.tileSet = new TileSet(imgTiles);
		this.tiles = new Tile[36*4];
		// Three suits of 9 values times 4 copies give 108 tiles, 4 winds and 3 dragons times 4
		// give 28, and 4 seasons and 4 flowers appear once each: 144 tiles. shuffle relies on this
		// order to keep indexes 2k and 2k+1 similar.
		int t = 0;
		// 0- Letters
		for (int i = 0; i < 9; i++)
			for (int j = 0; j < 4; j++) {
				 tiles[t] = new Tile(this, T_LETTER, i);
				 t++;
			}
		// 1- Rond
		for (int i = 0; i < 9; i++)
			for (int j = 0; j < 4; j++) {
				 tiles[t] = new Tile(this, T_ROND, i);
				 t++;
			}
		// 2- Note
		for (int i = 0; i < 9; i++)
			for (int j = 0; j < 4; j++) {
				 tiles[t] = new Tile(this, T_NOTE, i);
				 t++;
			}
		// 3- Wind
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++) {
				 tiles[t] = new Tile(this, T_WIND, i);
				 t++;
			}
		// 4- Dragon
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 4; j++) {
				 tiles[t] = new Tile(this, T_DRAGON, i);
				 t++;
			}
		// 5- Saison
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 1; j++) {
				 tiles[t] = new Tile(this, T_SAISON, i);
				 t++;
			}
		// 6- Flower
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 1; j++) {
				 tiles[t] = new Tile(this, T_FLOWER, i);
				 t++;
			}

		// init free tiles list
		freeTilesList = new ArrayList();
		matchTilesList = new ArrayList();
		freeDropList = new ArrayList();
		this.bestScore = 0;
		setGameLayer(actLayer);  
		this.isFirst = true;
	}
	
	/**
	 * Set the next game layer.
	 */
	private void setGameLayer(int key)
	{
		int count = 0;
		for (int z = 0; z < maxZ; z++)
			for (int y = 0; y < maxY; y++)
				for (int x = 0; x < maxX; x++) { 
					board[z][y][x] = layers[key][z][y][x];
					if (board[z][y][x] > 0) count++;
				}
		if (traceOn) System.out.println("nb Tiles for layer " + key + " = " + count);
	}
	
	/**
	 * Reset start values for a new game.
	 */
	private void newGame(int key)
	{
		score = 0;
		// set the actual layer freezed
		setGameLayer(key);
		shuffle();
		// init game
		this.isPlaying = true;
		// Tiles get their final bounds only during shuffle, so the components are added
		// afterwards.
		layoutComponents();
		repaint();
		buildMatchTilesList();
	}

	/**
	 * end the current game and update game scoring...
	 */
	private void endGame()
	{
		this.isPlaying = false;
		this.score += 1000; // EndGameBonus
		if (this.score > this.bestScore) this.bestScore = this.score; 
	}
	
	/**
	 * Unselect current selected tile.
	 */
	private void playUnSelect()
	{
		
		if (selTile != null) {
			selTile.setSelected(false);
			selTile = null;
		}
	}

	/**
	 * Process when user is going to select a tile to remove it.
	 * Selecting a similar second tile removes both, selecting a
	 * different one moves the selection, selecting the same one unselects it.
	 */
	private void playSelect(Tile tile)
	{
		
		// you always select the same free tile to match it with an other...
		isMatchShowing = false;
		if (selTile == null) { // no selected tile at start
			selTile = tile;
		} else if (selTile != tile) {
			if (selTile.isSimilar(tile)) { // if it is the expected matching tile...
				selTile.removeFromBoard();
				tile.removeFromBoard();
				selTile = null;
			} else { // remove first selection we test next tile...
				selTile.setSelected(false);
				selTile = tile;
			}
			// recalculate diagram
			repaint();
			buildMatchTilesList();
			// During play, the game ends when the board is empty or no free pair is left. endGame
			// then adds a 1000-point bonus. The shuffle and clicks after the end run while no game
			// is played, and end none.
			if (isPlaying && (isFinish() || matchTilesList.size() == 0)) endGame();
		} else {  // unselect the same tile
			// Only the reference is dropped here, because Tile.mouseClicked has already toggled
			// isSelected off.
			selTile = null;
		}
	}

	/**
	 * Process to select a pair Tiles from current match...
	 */
	private void playMatch()
	{
		
		// select 1rst. pair of selectable and then similar...
		playUnSelect();
		Match match = (Match) matchTilesList.get(this.matchIdx);
		playSelect(match.sel0);
		playSelect(match.sel1);
	}
	
	/**
	 * Process a manual selection of a tile and select next matching
	 * tile automatically.
	 */
	private void playSelMatch()
	{
		
		// select the tile matching the current selection
		if (selTile != null) {
			for (int i = 0; i < matchTilesList.size(); i++) {
				Match  match = (Match) matchTilesList.get(i);
				if (match.sel0 == selTile) {
					playSelect(match.sel1);
					break;
				}
				if (match.sel1 == selTile) {
					playSelect(match.sel0);
					break;
				}
			}
		}
	}
	
	/**
	 * Check if all tiles are removed from the board.
	 * @return true if all tiles are no more visible...
	 */
	private boolean isFinish()
	{
		boolean finish = true;
		// Stops at the first tile still on board.
		for (int i=0; i<this.tiles.length && finish; i++) 
			finish = !tiles[i].onBoard;
		return finish;
	}
	
	/**
	 * A board position.
	 */
	class Position
	{
		int x, y, z;
		
		public Position(int x, int y, int z)
		{
			this.x = x;
			this.y = y;
			this.z = z;
		}
		
		public String toString()
		{
			return "[" + x + "," + y + "," + z + "]";
		}
	}
	
	/**
	 * The tile images, cut from a single picture of 9 columns and 7 rows.
	 */
	class TileSet 
	{
		private Image   img;
		int     width, height;
		
		public TileSet(Image img)
		{
			this.img = img;
			
			width = img.getWidth(app)/9;
			height = img.getHeight(app)/7;
		}
		
		public int getTileWidth()
		{
			return width;
		}

		public int getTileHeight()
		{
			return height;
		}
		
		// the row is the tile kind, the column its index
		public void drawTile(Graphics g, int kind, int idx, int aspect)
		{
			// The row is the kind (0 to 6) and the column the index (0 to 8) in the 9 by 7 grid.
			// The tile is drawn at the origin, so the Graphics must already be translated, as
			// paintAbs does.
			g.drawImage(img, 0, 0, width, height, idx*width, kind*height, 
					(idx+1)*width, (kind+1)*height, app);
		}
	}
	
	/**
	 * A pair of tiles that can be removed together.
	 */
	class Match
	{
		public Tile sel0, sel1;
		
		public Match(Tile sel0, Tile sel1)
		{
			this.sel0 = sel0;
			this.sel1 = sel1;
		}
	}
	
	/**
	 * A single tile component on the board.
	 */
	static class Tile extends Component implements MouseListener
	{
		public int x, y, z;
		int     inner, shadow, width, height;
		int     iWidth, iHeight; // inner width...
		Color   shadeCol, selCol, matchCol, freeCol;
		public int     kind, idx;
		public int     aspect;
		public boolean  onBoard;
		public boolean  isSelected;
		
		private final Mahjongg outer;
		
		public Tile(Mahjongg mahjongg, int kind, int idx)
		{
			outer = mahjongg;
			
			inner = 2; shadow = 5;
			shadeCol = new Color(0xa0404040, true);
			selCol = new Color(0x40ffff00, true);
			matchCol = new Color(0x400080ff, true);
			freeCol = new Color(0x4000ff80, true);
			onBoard = false;
			isSelected = false;
			this.kind = kind;
			this.idx = idx;
			// The outer size adds the 5-pixel shadow. The inner size, tile size less inner, is
			// also the step between neighbouring cells.
			width = outer.tileSet.width+shadow;
			height = outer.tileSet.height+shadow;
			iWidth = outer.tileSet.width-inner;
			iHeight = outer.tileSet.height-inner;
			addMouseListener(this);
		}
		
		public String toString()
		{
			return kind + "" + idx + "|";
		}

		public int getWidth()
		{
			return width;
		}

		public int getHeight()
		{
			return height;
		}

		public int getIWidth()
		{
			return iWidth;
		}

		public int getIHeight()
		{
			return iHeight;
		}
		
		public void setInBoard(int x, int y, int z)
		{
			onBoard = true;
			setVisible(true);
			this.x = x; this.y = y; this.z= z;
			outer.boardTile[z][y][x] = this;
			// half-tile offsets for positions shifted right and/or down
			int p = outer.board[z][y][x];
			int decX = 0, decY = 0;
			switch (p) {
			  case 2:
				  decX += (outer.tileSet.width-4)/2;
				  break;
			  case 3:
				  decY += (outer.tileSet.height-4)/2;
				  break;
			  case 4:
				  decX += (outer.tileSet.width-4)/2;
				  decY += (outer.tileSet.height-4)/2;
				  break;
			}
			// Neighbours step by the inner size so their edges overlap by inner pixels. Each level
			// up moves 2*inner = 4 pixels up and left to show depth.
			setBounds(outer.offX + x * iWidth - z * inner * 2 + decX, 
					outer.offY + y * iHeight - z * inner * 2 +decY, width, height);
		}
		
		/**
		 * Remove the tile from board.
		 *
		 */
		public void removeFromBoard()
		{
			onBoard = false;
			isSelected = false;
			setVisible(false);
		}
		
		public void setSelected(boolean b)
		{
			isSelected = b;
		}

		/** 
		 * check if tile is free in one specified direction
		 * (the direction is left or right)
		 * @param d direction may be 1 (right) or -1 (left)
		 * @return true if tile is free in the specified direction
		 */
		private boolean isFreeDir(int d) {
			boolean b2 = true, b3 = true;
			int p = outer.board[z][y][x], sz = 0, y0 = 0;

			// Past the board edge nothing can block.
			if (!outer.isInside(z, y, x+d)) return true;
			// A neighbour of the same position type sits straight beside this tile and blocks only
			// while it is still on board.
			if (outer.board[z][y][x+d] == p) {
				 if (outer.boardTile[z][y][x+d] != null) {
					 return !outer.boardTile[z][y][x+d].onBoard;
				 } else {
					 return true;
				 }
			}

			// position type of a shifted neighbour that may touch this tile, and its row offset
			switch (p) {
				case 1:
					sz = 3; y0 = -1;
					break;
				case 2:
					sz = 4; y0 = -1;
					break;
				case 3:
					sz = 1; y0 = 1;
					break;
				case 4:
					sz = 2; y0 = 1;
					break;
			}
			// so look for defined tiles
			if (outer.board[z][y][x+d] == sz && outer.boardTile[z][y][x+d] != null)
				 b2 = !outer.boardTile[z][y][x+d].onBoard;
			// A half-shifted neighbour spans two rows, so the row above (y0 = -1 for types 1 and
			// 2) or below (y0 = 1 for types 3 and 4) is checked as well.
			if (outer.isInside(z, y+y0, x+d)) {
				if ((outer.board[z][y+y0][x+d] == sz) && (outer.boardTile[z][y+y0][x+d] != null))
					b3 = !outer.boardTile[z][y+y0][x+d].onBoard;
			}
			// ok if no tile on board beside, tile is free in this direction
			return b2 && b3; 
		}

		/**
		 * Test if a tile is free to be drop.
		 * Standard rule :
		 * the tile must not be covered and must be free
		 * on its left or on its right.
		 * @return true if the tile is free
		 */
		public boolean isFree()
		{
			// Right is tested first, and left only when right is blocked.
			boolean b = !isCover();
			if (b) if (isFreeDir(1)) return true;
				else							   return isFreeDir(-1);
			return b;
		}
		
		/**
		 * Test if a tile is hide by an other.
		 * @return true if the tile is hide
		 */
		public boolean isHide()
		{
			// level top not occuped
			if (z == outer.maxZ-1) return false;
			
			return (outer.board[z+1][y][x] == 1) && (outer.boardTile[z+1][y][x].onBoard);
		}
		
		/**
		 * Test if a tile is no more covered on is base stand.
		 * @return true if the tile is still covered
		 */
		public boolean isCover()
		{
			// level top not occuped
			if (z == outer.maxZ-1) return false;
			
			// check depending of the position type
			boolean b = false;
			// A tile on the next level covers this one when it sits on the same cell or is shifted
			// into this cell from a neighbouring one. Which neighbours can reach here depends on
			// this tile's own type: for type 1, a type 2 or 4 tile one cell to the left overlaps
			// it.
			switch (outer.board[z][y][x]) {
				case 1:
					if (outer.isInside(z+1, y, x) && (outer.board[z+1][y][x] > 0))
						b = b || outer.boardTile[z+1][y][x].onBoard;
					if (outer.isInside(z+1, y, x-1) && ((outer.board[z+1][y][x-1] == 2) ||
						(outer.board[z+1][y][x-1] == 4)))
						b = b || outer.boardTile[z+1][y][x-1].onBoard;
					if (outer.isInside(z+1, y-1, x) && ((outer.board[z+1][y-1][x] == 3) ||
						(outer.board[z+1][y-1][x] == 4)))
						b = b || outer.boardTile[z+1][y-1][x].onBoard;
					if (outer.isInside(z+1, y-1, x-1) && (outer.board[z+1][y-1][x-1] == 4))
						b = b || outer.boardTile[z+1][y-1][x-1].onBoard;
					break;
				case 2:
					if (outer.isInside(z+1, y, x) && (outer.board[z+1][y][x] > 0))
						b = b || outer.boardTile[z+1][y][x].onBoard;
					if (outer.isInside(z+1, y, x+1) && ((outer.board[z+1][y][x+1] == 1) || 
							(outer.board[z+1][y][x+1] == 3)))
							b = b || outer.boardTile[z+1][y][x+1].onBoard;
					break;
				case 3:
					if (outer.isInside(z+1, y, x) && (outer.board[z+1][y][x] > 0))
						b = b || outer.boardTile[z+1][y][x].onBoard;
					if (outer.isInside(z+1, y+1, x) && ((outer.board[z+1][y+1][x] == 1) || 
							(outer.board[z+1][y+1][x] == 2)))
							b = b || outer.boardTile[z+1][y+1][x].onBoard;
					break;
				case 4:
					if (outer.isInside(z+1, y, x) && (outer.board[z+1][y][x] > 0))
						b = b || outer.boardTile[z+1][y][x].onBoard;
					if (outer.isInside(z+1, y, x+1) && ((outer.board[z+1][y][x+1] == 1) || 
							(outer.board[z+1][y][x+1] == 3)))
							b = b || outer.boardTile[z+1][y][x+1].onBoard;
					if (outer.isInside(z+1, y+1, x) && ((outer.board[z+1][y+1][x] == 1) ||
							(outer.board[z+1][y+1][x] == 2)))
							b = b || outer.boardTile[z+1][y+1][x].onBoard;
					if (outer.isInside(z+1, y+1, x+1) && (outer.board[z+1][y+1][x+1] == 1))
							b = b|| outer.boardTile[z+1][y+1][x+1].onBoard;
					break;
			}
			return b;
		}
		
		/**
		 * Check if the specified tile matches this one.
		 * Seasons match any season and flowers any flower.
		 * @return true if the tiles are similar
		 */
		public boolean isSimilar(Tile t)
		{
			// During shuffle every pair counts as similar.
			if (outer.fakeSimilar) return true;
			if (kind == t.kind) {
				switch (kind) {
					case T_SAISON:
					case T_FLOWER:
						return true;
					default:
						return idx == t.idx;
				}
			} else
				return false;
		}
		
		public void paint(Graphics g)
		{
			update(g);
		}
		
		public void update(Graphics g) 
		{
			// draw depending on visible side
			if (onBoard) {
				g.setColor(shadeCol);
				g.fillRoundRect(shadow, shadow, width-shadow, height-shadow, 3*inner, 3*inner);
				outer.tileSet.drawTile(g, kind, idx, outer.board[z][y][x]);
			}

			// add selected effect if needed
			if (isSelected) {
				g.setColor(selCol);
				g.fillRoundRect(inner, inner, iWidth-inner, iHeight-inner, 2*inner, 2*inner);
			}
			
			// highlight the tiles of the shown match
			if (outer.isMatchShowing) {
				// matchIdx must stay within matchTilesList while isMatchShowing is set.
				Match match = (Match) outer.matchTilesList.get(outer.matchIdx);
				if ((this == match.sel0) || (this == match.sel1)) {
					g.setColor(matchCol);
					g.fillRoundRect(inner, inner, iWidth-inner, iHeight-inner, 2*inner, 2*inner);
				}
			}
			
			// display free tiles
			if (outer.isFreeShowing && (isFree()) && onBoard) {
					g.setColor(freeCol);
					g.fillRoundRect(inner, inner, iWidth-inner, iHeight-inner, 2*inner, 2*inner);
			}
		}

		public void paintAbs(Graphics g)
		{
			// The child Graphics is translated and clipped to the tile bounds so update can draw
			// at 0,0. It is disposed right after use.
			g = g.create(getX(), getY(), getWidth(), getHeight());
			update(g);
			g.dispose();
		}
				
		public void mouseClicked(MouseEvent e) 
		{
			if (isFree()) {
				// The selection flag is toggled here, before playSelect, which does not set it for
				// the newly chosen tile.
				isSelected = !isSelected;
				outer.playSelect(this);
				outer.app.repaint();
			}
		}

		public void mouseEntered(MouseEvent e)
		{
		}

		public void mouseExited(MouseEvent e) 
		{
		}

		public void mousePressed(MouseEvent e)
		{
		}

		public void mouseReleased(MouseEvent e)
		{
		}
	}
	
	/**
	 * Mouse click events.
	 * @param the <code>MouseEvent</code> to process.
	 */
	public void mouseClicked(MouseEvent e)
	{
		if (linkInterjeux.contains(e.getPoint())) {
			goInterjeux();
		} else if (isPlaying) {
		}
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void mousePressed(MouseEvent e)
	{
	}

	public void mouseReleased(MouseEvent e)
	{
	}
	
	/**
	 * Keyboard events.
	 * @param the <code>KeyEvent</code> to process.
	 */
	public void keyTyped(KeyEvent e)
	{
	}

	/**
	 * Keyboard pressed events.
	 * @param the <code>KeyEvent</code> to process.
	 */
	public void keyPressed(KeyEvent e)
	{
		if (isPlaying) {
			switch (e.getKeyCode()) {
			  case KeyEvent.VK_H:
				  isHelpShowing = !isHelpShowing;
				  repaint();
				  break;
			  case KeyEvent.VK_S:
				  this.isSoundOn = !this.isSoundOn;
				  break;
			  case KeyEvent.VK_ENTER:
				  // play the shown match, or complete the current selection
				  if(this.isMatchShowing)
					  playMatch();
				  else
					  playSelMatch();
				  break;
			  case KeyEvent.VK_D:
				  if (matchTilesList.size() > 0) {
					  if (this.isMatchShowing) {
						  this.matchIdx++;
						  // The first D press starts showing from match 0, and later presses step
						  // forward, wrapping to 0. F steps back and wraps to the last match.
						  if (this.matchIdx >= matchTilesList.size()) this.matchIdx = 0;
					  } else {
						  playUnSelect();
						  this.isMatchShowing = true;
						  this.matchIdx = 0;
					  }
					  repaint();
				  }
				  break;
			  case KeyEvent.VK_F:
				  if (this.isMatchShowing) {
					  this.matchIdx--;
					  if (this.matchIdx < 0) this.matchIdx = matchTilesList.size()-1;
					  repaint();
				  }
				  break;
			}
		} else { // not player do..
			switch (e.getKeyCode()) {
			  case KeyEvent.VK_H:
				  isHelpShowing = !isHelpShowing;
				  repaint();
				  break;
			  case KeyEvent.VK_S:
				  this.isSoundOn = !this.isSoundOn;
				  break;
			  case KeyEvent.VK_G:
			  case KeyEvent.VK_SPACE:
				  newGame(actLayer);
				  break;
			}
		}
	}
	
	/**
	 * Keyboard released events.
	 * @param the <code>KeyEvent</code> to process.
	 */
	public void keyReleased(KeyEvent e)
	{
	}

	/**
	 * Paints all tiles level by level, each level along its diagonals
	 * so that overlapping half-shifted tiles are drawn in order.
	 */
	public void paintComponents(Graphics g) 
	{
		for (int z = 0; z < maxZ; z++)
			for (int step=0; step < 2*(maxX+maxY); step++)
				for (int x = 0; x < maxX; x++)
					for (int y = 0; y < maxY; y++) {
						if (boardTile[z][y][x] != null)  {
							// Draw key is 2x + 2y plus one for each half shift. Tiles on each
							// level are drawn in increasing key, so a tile further right or down,
							// which overlaps its neighbours, is painted after them. The highest
							// key is 2(maxX+maxY)-2, which stays inside the step range. For
							// example, a type 4 tile at x=3, y=2 has key 7 + 5 = 12.
							if ((2*x+(((board[z][y][x] == 2) || (board[z][y][x] == 4)) ? 1 : 0)) +
							     (2*y+((board[z][y][x] == 3) || (board[z][y][x] == 4) ? 1 : 0)) == step) {
								 boardTile[z][y][x].paintAbs(g);
							}
						}
		}
	}
        /**
	 * Display the help message.
	 * @param g <code>Graphics</code> context to share.
	 */
	public void showHelp(Graphics g) 
	{
		int hw = Integer.parseInt(bundle.getString("HelpWidth"));
		int hh = Integer.parseInt(bundle.getString("HelpHeight"));
		int hl = Integer.parseInt(bundle.getString("HelpLines"));
		int x = (this.getBounds().width - hw)/2, y = (this.getBounds().height - hh)/2+this.offY;
		
		// paint the box
		int r = (int) Long.parseLong(bundle.getString("HelpBackColor"), 16);
		g.setColor(new Color(r, true));
		g.fillRoundRect(x, y, hw, hh, 10, 10);
		
		//now the text
		int c = (int) Long.parseLong(bundle.getString("HelpForeColor"), 16);
		g.setColor(new Color(c,true));
		// Expects the keys HelpMsg0.str up to HelpMsg(hl-1).str, drawn 16 pixels apart. A missing
		// key makes getString throw MissingResourceException.
		for (int i = 0; i < hl; i++) {
			text = bundle.getString("HelpMsg" + i + ".str");
			g.drawString(text, x + 10, y + 16 + i * 16);
		}
	}
	
	/**
	 * Component's drawing event.
	 * @param the <code>Graphics</code> used to paint.
	 */
	public void paint(Graphics g) 
	{
	    update(g);
	}
	
	/**
	 * Component's updating event.
	 * @param the <code>Graphics</code> to use.
	 */
	public void update(Graphics g) 
	{
		// check container width / height
		Rectangle r = getBounds();
		
		// paint the board face area 0xbb0011
		bufG.setColor(new Color(0xbb0011));
		bufG.fillRect(0, 0, r.width, r.height);
		
		// paint all tiles and game area...
		paintComponents(bufG);
		
		// display bottom board message bar
		bufG.setColor(new Color(0xa0202020, true));
		// The bottom 20 pixels hold the message bar, and the board offset in init leaves them
		// free.
		bufG.fillRect(0, r.height-20, r.width, 20);

		// game menu
		if (!this.isPlaying) { // no game bordered
			bufG.setColor(new Color(0xe0e0e0));
			text = bundle.getString("StartMsg.str");
			bufG.drawString(text, xMenu, r.height-8);
		} else {
			bufG.setColor(new Color(0xe0e0e0));
			text = matchTilesList.size() + " " + bundle.getString("StateMatch.str");
			bufG.drawString(text, xMenu, r.height-8);
		}
		
		// display the help message if needed..
		if (this.isHelpShowing) showHelp(bufG);
		
		// paint referral link...
		linkInterjeux = drawLink(bufG, "(c)2003 www.gamesite.example", r.width-160, r.height-8);
		
		g.drawImage(bufImg, 0, 0, this);
	}

	/**
	 * Returns a string describing the applet.
	 * @return a string describing the applet
	 */

	 public String getAppletInfo() 
	{
		return "Copyright (c) 2003 Paul Martin \nhttp://www.gamesite.example";
    }

	/**
	 * Initializes the applet.
	 * Dimension is first available after initialize.
	 */

	public void init() 
	{	
		this.codeBase = getCodeBase();
		this.mediaTracker = new MediaTracker(this);
		
		String[] Arg = new String[3];
		Arg[0] = getParameter("language");
		Arg[1] = getParameter("country");
		Arg[2] = getParameter("variant");
		Locale loc;
		// Missing parameters default to French with no country. The variant is used only when
		// given.
		if (Arg[0] == null) Arg[0] = "fr";
		if (Arg[1] == null) Arg[1] = "";
		if (Arg[2] == null) loc = new Locale(Arg[0], Arg[1]);  
		else                loc = new Locale(Arg[0], Arg[1], Arg[2]);
		bundle = ResourceBundle.getBundle(bundleName, loc);

		this.requestFocus();
		bufImg = this.createImage(getWidth(), getHeight());
		bufG = bufImg.getGraphics();
		
		// get the layout parameter.
		actLayer = Integer.parseInt(getParameter("layer"));
		if (actLayer >= Layers.allLayers.length) actLayer = 0;
		maxZ = layers[actLayer].length;
		maxY = layers[actLayer][0].length;
		maxX = layers[actLayer][0][0].length;
		
		// load all necessary images
		imgTiles = loadImage("all_tiles.png");
		// TileSet divides the image size by 9 and 7, and the image reports -1 while still loading,
		// so initGame must run only after this wait.
		try { mediaTracker.waitForAll();
			
		} catch (InterruptedException e) { 
			System.err.println("Error while loading images." + e);
		}
		
		// text start position
		xMenu = 24; yMenu = 0;
		xInfo = 0; mxInfo = xInfo + (getWidth()-xInfo)/2;
		
		setLayout(null);
		initGame();
		validate();

		// compute center position of all tile on scene....
		int boardWidth = maxX * tiles[0].getIWidth() + 7 + maxZ * 2 * tiles[0].inner;
		int boardHeight = maxY * tiles[0].getIHeight() + 7 + maxZ * 2 * tiles[0].inner;
		offX = (getWidth()-boardWidth)/2 + maxZ * 2 * tiles[0].inner;
		offY = (getHeight()-20-boardHeight)/2 + maxZ * 2 * tiles[0].inner;
		recBoard = new Rectangle(offX, offY, boardWidth, boardHeight);
		
		addKeyListener(this);
		addMouseListener(this);
		// Must come after offX and offY are set, since setInBoard positions the tiles from them.
		newGame(actLayer);
	}

	/**
	 * Performs any operations when the applet is started.
	 */

	public void start() 
	{
	}

	/**
	 * Performs any operations when the applet is stopped.
	 */

	public void stop() 
	{
	}

	/**
	 * Performs any cleanup operations when destroying the applet.
	 */

	public void destroy() 
	{
		bufImg.flush();
	}
}
