/*
 * Acts as the MIDlet entry point and shares its single live instance, the open store `cs` and the
 * list icons through static fields that other screens reach without a reference. The constructor
 * builds the configuration, loads the locale, scales the four icons to the display's preferred
 * list-element size, then creates the password screen and the display manager that starts from it.
 * `startApp` shows that screen. `quitApp` saves the configuration through `ConfigItem` against the
 * index entry loaded from record 1, then destroys the MIDlet and clears the shared instance.
 */
package ru.evlatra.cellbox;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.CellBoxStore;
import unnamed.ConfigItem;
import unnamed.IndexEntry;
import unnamed.IntTriple;

public class CellBox extends MIDlet {

    public static final byte HIVERSION = 1;
    public static final byte LOVERSION = 7;
    public static final byte BUGFIXVERSION = 2;
    /**
     * The leading empty string makes every `+` a string concatenation; without it, the byte
     * `HIVERSION` plus the char `'.'` would add up as numbers. With the values above the result is
     * "1.7.2".
     */
    public static final String VERSION = "" + HIVERSION + '.' + LOVERSION
                                        + '.' + BUGFIXVERSION;
    
    /**
     * Set by the constructor and cleared by `quitApp`, so the static accessors below resolve only
     * between those two points.
     */
    public static CellBox cellbox;
    public static CellBoxStore cs;
    public static Image[] images;
    /**
     * These indices place each icon in `images` and also match the order of the record-type
     * choices; `ICOUNT` sizes the array.
     */
    public static final int ICONTACT = 0;
    public static final int ICARD = 1;
    public static final int ILOGIN = 2;
    public static final int INOTE = 3;
    public static final int ICOUNT = 4;
    
    private Display display;
    private DisplayManager displayManager;
    private PasswordScreen  mainScreen;
    // application configuration
    private IntTriple config;

    /** Creates a new instance of CellBox */
    public CellBox() {
        // Assigned before the screens below are built, so the static accessors already resolve to
        // this instance while they are constructed.
        cellbox = this;
        
        // set up configuration
        config = new IntTriple();
        
        // load list icon images
        images = new Image[ICOUNT];

	// select language resource to load
	Messages.loadDefaultLocale();
	
        display = Display.getDisplay(this);
        // This is the icon size the device prefers for list rows; it is used for both dimensions
        // passed to `scale`.
        int scrHeight = display.getBestImageHeight(Display.LIST_ELEMENT);
        int scrWidth  = display.getBestImageWidth(Display.LIST_ELEMENT);
        // MicroEmulator answers 0 for both; the icons are drawn 16x16
        if (scrWidth == 0 || scrHeight == 0) {
            scrWidth = scrHeight = 16;
        }

        // A single try covers all four loads, so a failing icon leaves itself and any later icons
        // null while construction continues.
        try {
             images[ICONTACT] = scale(Image.createImage("/contact.png"),
                                     scrWidth, scrHeight);
             images[ICARD] = scale(Image.createImage("/card.png"),
                                   scrWidth, scrHeight);
             images[ILOGIN] = scale(Image.createImage("/login.png"),
                                    scrWidth, scrHeight);
             images[INOTE] = scale(Image.createImage("/note.png"),
                                    scrWidth, scrHeight);
       } catch (Throwable e) {
           e.printStackTrace();
       }
       mainScreen = new PasswordScreen();
       // `mainScreen` must exist before this call, because the display manager receives it as its
       // starting screen.
       displayManager = new DisplayManager(display, mainScreen);
    }

    public void setMainScreen(PasswordScreen msc) {
        mainScreen = msc;
    }

    public void startApp() {
        // Shows `mainScreen` on every start, including a resume after a pause, so `setMainScreen`
        // changes what the next start shows.
        Display.getDisplay(this).setCurrent(mainScreen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
    
    public static void quitApp() {
        // Runs the steps in a fixed order: save the configuration, then `destroyApp`,
        // `notifyDestroyed`, and finally clear the static reference.
        final IntTriple cfg = cellbox.getConfig();
        final ConfigItem newcfg = new ConfigItem(cfg);
        
        try {
            newcfg.save(IndexEntry.loadRecord(1));
        } catch (AppException e) {
            e.printStackTrace();
        }
        cellbox.destroyApp(true);
        cellbox.notifyDestroyed();
        cellbox = null;
    }
    
    public static Display getDisplay() {
        return Display.getDisplay(cellbox);
    }
    
    public static DisplayManager getDisplayManager() {
        return cellbox.displayManager;
    }

    /**
     * Nearest-neighbour resize with alpha kept. Each target pixel (i, j) copies source pixel
     * (i*h/height, j*w/width). For example, shrinking 32x32 to 16x16, target row 5, column 3 reads
     * source row 10, column 6.
     */
    public static Image scale(final Image image, final int width, 
                                                         final int height) {
	final int w = image.getWidth();
	final int h = image.getHeight();
	// All source ARGB pixels are read into one array with a row stride of `w`, so pixel (x, y)
	// sits at `y*w + x`.
	final int[] data = new int[w * h];
	image.getRGB(data, 0, w, 0, 0, w, h);
	final int[] temp = new int[width * height];
	for (int i = 0; i < height; i++) {
	    final int base = i * width;
	    // This is the offset of the source row for target row i. It uses integer division, so
	    // several target rows can share one source row when enlarging.
	    final int bases = (i * h / height) * w;
	    for (int j = 0; j < width; j++) {
		// j * w / width is below w for every j < width, so the index stays within the row.
		temp[base + j] = data[bases + j * w / width];
	    }
	}
	return Image.createRGBImage(temp, width, height, true);
    }
    
    public IntTriple getConfig() {
        return config;
    }
    
    public void setConfig(final IntTriple pars) {
        config = pars;
    }
}
// end of CellBox

// end of file
