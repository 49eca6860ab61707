/*
 * Runs the title menu and two text pages. The constructor loads images and text while raising
 * Screen.progress, then buildMap fills map, a jagged table of item ids per row that row and col
 * point into. In state 0 processInput cycles col and passes a confirmed item to applyAction, which
 * changes settings or records or switches phase. It then jumps to the row whose targets entry
 * equals that item. States 1 and 2 show a text through textBox, set up by refresh.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Listener {

    /**
     * 0 is the menu; 1 and 2 show texts[0] or texts[1] and are the values refresh, processInput
     * and both paint methods branch on.
     */
    public byte state;
    /**
     * When false, the title and overlay images stay unloaded, row 1 gets items 14-16, and the
     * cursor starts on row 1 at mid-screen.
     */
    public boolean fullGame;
    
    /*
     *  Screen components
     */
    private Image titleImage;
    private Image overlayImage;
    private ImageList effectImages;
    private Image[] menuImages;
    private Menu textBox = new Menu(0, Screen.width - 12, Screen.height - 74, 0xff000000, 0xff000000, 0, 0);

    /*
     *  Menu layout
     */
    private int centerX;
    private int baseY;
    private static String[] arrows = { "<", ">" };
    /**
     * targets[r] is the item that opens row r: item 0 opens row 1, item 5 opens row 2 and item 2
     * opens row 3, while -1 matches nothing. Backing out of row r searches map for targets[r].
     */
    private byte[] targets = { -1, 0, 5, 2 };
    private byte[][] map = new byte[targets.length][];

    /*
     *  Menu data
     */
    private ImageList frames;
    private String[] texts;
    private ImageList cursorImages;
    public byte row = 0, col = 0;
    /**
     * Lets setting changes be saved once, when the user backs out of the row, instead of on every
     * change.
     */
    private boolean dirty = false;


    public final void setState(int value) {
        state = (byte)value;
    }

    public MenuScreen() {
        this(true);
    }

    public MenuScreen(boolean value) {
        centerX = Screen.originX + (Screen.width >> 1);
        baseY = Screen.originY + Screen.height - 32;
        fullGame = value;
        Screen.progress = 5;
        Screen.loadPak("/menu.pak");
        if (fullGame) {
            titleImage = Screen.loadImage(26);
            overlayImage = Screen.loadImage(30);
        }
        Screen.progress = 10;
        texts = new String[] { Screen.toText(Screen.loadBytes(33)), Screen.toText(Screen.loadBytes(32)) };
    	
    	// texts[0] becomes the newline-split pages of resource 2 in scripts.pak, rejoined with a
    	// blank line between each page.
    	String[] pages = Screen.splitText(Screen.readResource("/scripts.pak", 2), '\n');
    	texts[0] = pages[0];
        for (int i=1; i<pages.length; ++i) {
        	texts[0] += "\n\n" + pages[i];
        }
    	
    	cursorImages = new ImageList();
    	cursorImages.add(Screen.loadImage(31));
    	frames = new ImageList();
    	// Images 0-22 are the item frames that the ids in map index. Progress is 20 + 60 / (23 -
    	// i): 22 at i = 0, 23 at i = 3 and 80 at i = 22.
    	for (int i=0; i<23; ++i) {
            frames.add(Screen.loadImage(i));
            Screen.progress = 20 + 60 / (23 - i);
        }
        Screen.progress = 80;
        effectImages = new ImageList();
        effectImages.add(Screen.loadImage(27));
        menuImages = new Image[5];
        menuImages[0] = Screen.loadImage(23);
        menuImages[1] = Screen.loadImage(24);
        menuImages[2] = Screen.loadImage(25);
        menuImages[3] = Screen.loadImage(28);
        menuImages[4] = Screen.loadImage(29);
        Screen.flush();
    	map = new byte[targets.length][];
    	if (!fullGame) {
    		row = 1;
    		baseY = Screen.originY + (Screen.height >> 1);
    	}
        buildMap();
        refresh();
    }

    /**
     *  Rebuild the menu
     */
    private void buildMap() {
    	if (fullGame) {
    		map[0] = new byte[1];
    		// A non-negative record 0 adds item 2 at the front of row 1 and builds row 3;
    		// otherwise row 3 keeps its previous array, which is null on the first build.
    		if (Input.getRecord(0) >= 0) {
                map[1] = new byte[] { 2, 1, 5, 3, 4, 13 };
                byte highest = Input.getRecord(2);
                // Row 3 holds a header item, then item 12, then one item per unlocked value. For
                // example highest=2 gives {19, 12, 17, 18}.
                map[3] = new byte[2 + highest];
                map[3][0] = (byte)(17 + highest);
                map[3][1] = 12;
                for (int i=2; i<=highest+1; ++i)
                    map[3][i] = (byte)(17+i-2);
            } else {
            	 map[1] = new byte[] { 1, 5, 3, 4, 13 };
            }	 
        } else {
           	map[1] = new byte[] { 14, 16, 15, 5, 3, 4, 13 };
        }
        // Row 2 shows item 6 + settings[0], item 10 + settings[1] and item 12, which acts as back;
        // e.g. settings {1, 0} give {7, 10, 12}.
        map[2] = new byte[] { (byte)(6 + Input.settings[0]),
                              (byte)(10 + Input.settings[1]), 12 };
    }

    /**
     *  Refresh the menu text
     */
    public final void refresh() {
        textBox.reset();
        switch (state) {
            case 1:
                textBox.mode = 0;
                textBox.setText(texts[0]);
                textBox.lines = 6;
                break;
            case 2:
                textBox.mode = 2;
                textBox.setText(texts[1]);
                textBox.lines = 3;
                break;
        }
    }
    
    public final void update() { 
    	processInput();
    }

    public final int processInput() {
    	int result = -1;
    	switch (state) {
    		case 1:
    		case 2:
    			textBox.update();
    			if(Input.isKeyPressed(131072) || Input.isTapped()) {
    				Input.select(0);
    			}
    			break;
    		case 0:
    			// && binds before ||, so this branch is back: key mask 131072 on any row but 0, or
    			// confirming item 12. Unsaved settings are written first. The cursor then moves to
    			// the first cell holding targets[row], e.g. from row 2 to item 5 in row 1, or from
    			// row 1 to item 0.
    			if(row != 0
    				&& Input.isKeyPressed(131072)
    				|| map[row][col] == 12
    				&& (Input.isKeyPressed(327712) || Input.isTapped())) {
    				if (dirty) {
                        Input.saveRecords(0);
                        dirty = false;
                    }
                    boolean found = false;
                	for (byte r = 0; r < map.length; ++r) {
                	    if (map[r] != null) {
                	        for (byte c = 0; c < map[r].length; ++c) {
                	            if (map[r][c] == targets[row]) {
                	                row = r;
                	                col = c;
                                    found = true;
                                    break;
                	            }
                	        }
                	        if (found) break;
                	    }
                    }
    				
    			} else if (Input.isKeyPressed(327712)
    				|| Input.isTapped()
    				|| (row == 0 && Input.isKeyPressed(-1))) {
    				result = applyAction(map[row][col]);
    				// If the confirmed item opens a row that exists, the cursor moves to column 0
    				// of it; e.g. item 5 opens row 2.
    				for (byte r = 0; r < targets.length; ++r) {
                	    if (map[row][col] == targets[r] && map[r] != null) {
                	        row = r;
                	        col = 0;
                	        break;
                	    }
                    }

    			} else if (Input.isKeyPressed(16400)
    				|| Input.isTapped()) {
    				// Left wraps from column 0 to the last item, and right wraps from the last
    				// item back to 0.
    				col--;
    				if(col < 0)
    				  col = (byte)(map[row].length - 1);

    			} else if (Input.isKeyPressed(32832)
    				|| Input.isTapped()) {
    				col++;
    				if(col >= map[row].length)
    				  col = 0;
    			}
    			break;
    	}
    	return result;
    }

    /**
     *  Execute a selected menu action
     */
    private int applyAction(int action) {
        // Cases that break end in Input.switchTo(targetPhase), while returning cases stay on the
        // menu. Ids without a case, such as 0, 2, 5 and 12, come back unchanged so processInput
        // can still navigate by them.
        byte targetPhase;
        switch (action) {
            case 13:
                targetPhase = 0;
                break;
            case 3:
                Input.select(1);
                return action;
            case 4:
                Input.select(2);
                return action;
            
            case 9:
            case 6:
            case 7:
            case 8:
                // Items 6, 7 and 8 store 1, 2 and 3, and item 9 stores 0, so the rebuilt row
                // cycles 6, 7, 8, 9. Sound.play gets 33, 66, 100 or 0 respectively.
                Input.settings[0] = (byte)(action == 9 ? 0 : action - 5);
                Sound.play(action == 6 ? 33 : (action == 7 ? 66 : (action == 8 ? 100 : 0)));
                dirty = true;
                buildMap();
                return action;
            case 10:
                // 11 - action toggles the value: item 10 stores 1 and item 11 stores 0, so the
                // rebuilt row shows the other item.
                Input.settings[1] = (byte)(11 - action);
                dirty = true;
                buildMap();
                return action;
            case 11:
                Input.settings[1] = (byte)(11 - action);
                dirty = true;
                buildMap();
                return action;

            case 1:
                // After these writes records 0, 1 and 2 hold -2, 2 and -1, and the negative record
                // 0 hides row 3 on the next buildMap.
                for (byte i=0; i<3; i++) {
                    Input.setRecord(i, 0);
                }
                Input.setRecord(1, 2);
                Input.setRecord(0, -2);
                Input.setRecord(2, -1);
                Input.reset();
                targetPhase = 6;
                break;
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                // Items 17-22 store their offset from 17 in record 0, e.g. item 19 stores 2, then
                // save and switch to phase 6.
                Input.setRecord(0, action - 17);
                Input.saveRecords(1);
                targetPhase = 6;
                break;

            default:
                return action;
        }
        Input.switchTo(targetPhase);
        return action;
    }

    /**
     *  Draw the screen
     */
    public final void paint(Graphics graphics) {
        switch (state) {
            case 0:
                Input.fillBackground(graphics, 0xff000000);
                Screen.drawRegion(graphics, titleImage, Screen.originX, Screen.originY, Screen.width, Screen.height, 0, Graphics.HCENTER | Graphics.VCENTER);
                Screen.drawRegion(graphics, overlayImage, Screen.originX, Screen.originY, Screen.width, Screen.height - 1, 0, Graphics.HCENTER | Graphics.BOTTOM);
                break;
        }

    	paintContent(graphics);
    }

    /**
     *  Draw screen objects
     */
    public final void paintContent(Graphics graphics) {
        switch (state) {
            case 0:
                // On row 0 the item blinks, shown while ticks % 6 is 0-3 and hidden at 4-5; other
                // rows always draw it over the effect image.
                if (row != 0 || Input.getTicks() % 6 < 4) {
                    if (row != 0)
                        effectImages.drawRegion(graphics, 0, centerX, baseY, 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
                    frames.drawRegion(graphics, map[row][col], centerX, baseY, 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
                }
                if (map[row].length > 1) {
                    // The arrows sway around a half-gap of 67 pixels by up to 3 pixels. sin
                    // is fixed point with 8 fractional bits.
                    int halfGap = 67 - (MathUtil.sin(Input.getTicks() * 30 << 8) * 3 >> 8);
                    cursorImages.drawRegion(graphics, 0, centerX - halfGap, baseY, 0, 0, 0, Graphics.VCENTER | Graphics.LEFT);
                    cursorImages.drawRegion(graphics, 0, centerX + halfGap, baseY, 0, 0, 2, Graphics.VCENTER | Graphics.RIGHT);
                }
                break;
            case 1:
            case 2:
                Input.fillBackground(graphics, 0xffd8d3c1);
                // The page frame has menuImages[0] stretched along the top and bottom,
                // menuImages[2] in the bottom-right corner and menuImages[1] in both top corners,
                // with the right copy drawn using transform 2.
                Screen.drawStretched(graphics, menuImages[0], Screen.originX, Screen.originY, Screen.width, menuImages[0].getHeight(), 0);
                Screen.drawStretched(graphics, menuImages[0], Screen.originX, Screen.originY + Screen.height - menuImages[0].getHeight(), Screen.width, menuImages[0].getHeight(), 0);
                Screen.drawRegion(graphics, menuImages[2], Screen.originX + Screen.width, Screen.originY + Screen.height - menuImages[0].getHeight(), 0, 0, 0, Graphics.BOTTOM | Graphics.RIGHT);
                Screen.drawRegion(graphics, menuImages[1], Screen.originX, Screen.originY, 0, 0, 0, Graphics.LEFT | Graphics.TOP);
                Screen.drawRegion(graphics, menuImages[1], Screen.originX, Screen.originY, Screen.width, 0, 2, Graphics.RIGHT | Graphics.TOP);

                /*
                 *  Menu title image
                 */
                Screen.drawRegion(graphics, menuImages[state == 1 ? (3) : (4)],
                        Screen.originX + (Screen.width >> 1), Screen.originY + 34,
                        0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);

                textBox.paint(graphics, Screen.originX + 6, Screen.originY + 48);

                /*
                 *  Animate menu cursor images
                 */
                cursorImages.drawRegion(graphics, 0, Screen.originX + 5, Screen.originY, Screen.width - 10, Screen.height - 2 + (2 * MathUtil.sin(Input.getTicks() << 8 << 4) >> 8), 6, Graphics.RIGHT | Graphics.BOTTOM);
                break;
        }
    }

    public final void hideNotify() {
    }

	public final void showNotify() {
	}
}
