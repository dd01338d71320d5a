/*
 * Plays a scripted screen demo as an applet: demo.xml and its image and coordinate resources
 * become a list of Screen records, each holding a background image region, an optional balloon
 * region, a cursor path and frame counts. A background thread advances a frame counter, switches
 * screens and moves the cursor by per-frame deltas, and DemoPane paints the current state. The
 * slider and the stop, pause and speed buttons act on the same fields (screen, screenIndex,
 * frameIndex, globalFrameIndex, cursorX, cursorY, isRunning) as that thread. init must read the
 * screens before building controls, because the slider maximum, the layout and initFrames all
 * depend on them.
 */
package com.altetor.sourceglider.tools.demoplayer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * DemoPlayer parses demo.xml and create a sequence of Screen objects
 * with all information for producing animated ballons on specific locations
 * and smooth animation of mouse cursor between balloons.
 */
public class DemoPlayer extends JApplet implements Runnable
{
	/**
	 * Delays are in milliseconds and become frame counts through ms*FRAMES_PER_SEC/1000,
	 * truncated, so 1200 ms gives 30 frames and 1500 ms gives 37.
	 */
	private static final int DEFAULT_DELAY = 1500, DEFAULT_PRE_BALLOON_DELAY = 1200;
	private static final int DEFAULT_PRE_DELAY = 3000;
	private static final int DEFAULT_POST_DELAY = 1500;
	private static final int FRAMES_PER_SEC = 25;
	/**
	 * Cursor speed in pixels per second, which at 25 frames per second is a step of 14 pixels per
	 * frame.
	 */
	private static final int CURSOR_VELOCITY = 350;
	/**
	 * Pixel sizes for the control row under the demo area: square buttons are BUTTONS_SIZE1 wide,
	 * speed buttons BUTTONS_SIZE2 wide.
	 */
	private static final int BUTTONS_SIZE1 = 20, BUTTONS_SIZE2 = 45, BUTTONS_VERTICAL_MARGIN = 10, BUTTONS_SPACE = 6;
	private static final int BUTTONS_MARGIN_PERCENT = 10;
	/**
	 * Milliseconds per 25 frames; run sleeps speed/FRAMES_PER_SEC, so 72, 40 or 20 ms per frame.
	 */
	private static final int SLOW = 1800, NORMAL = 1000, FAST = 500;

	/**
	 * One step of the demo, with its own timeline: the balloon is hidden for frames below
	 * preBalloonFramesCnt, the cursor moves in frames from preDelayFramesCnt up to totalFramesCnt
	 * minus postDelayFramesCnt, and it rests for the remaining frames.
	 */
	private static class Screen
	{
		Image frame, balloon;
		Point balloonPos, mouseStartPos, mouseEndPos, frameImagePos, balloonImagePos, balloonSize;
		double deltaX, deltaY; // absolute deltas per single frame
		/**
		 * Once readScreens finishes, preDelayFramesCnt already includes preBalloonFramesCnt, so it
		 * is measured from frame 0 of the screen.
		 */
		int preBalloonFramesCnt;
		int preDelayFramesCnt;
		int postDelayFramesCnt;
		int totalFramesCnt;
	}

	private static final long serialVersionUID = 1L;

	private Thread timer; // null when in "stopped" state
	/**
	 * Set when loading fails; paint then draws only an error message and the timer thread stops.
	 */
	private boolean wasError;
	/**
	 * Screen objects in document order.
	 */
	private Vector screens;
	/**
	 * Demo area width and height, stored in x and y.
	 */
	private Point bounds;
	/**
	 * Sum of all screens' frame counts and the slider maximum, so a slider value is a global frame
	 * number.
	 */
	private int totalFramesCnt;
	private Screen screen;
	/**
	 * screenIndex equals screens.size() once playback has passed the last screen, which is the
	 * finished state.
	 */
	private int screenIndex, frameIndex, globalFrameIndex;
	private double cursorX, cursorY;
	/**
	 * sliderChangeVeto is raised while updateControls moves the slider itself, so the change
	 * listener does not treat that as a user seek.
	 */
	private boolean isRunning, sliderChangeVeto;
	private int speed, prevPhase = -1; // for random access

	private DemoPane demoPane;
	private Image cursorImage;
	private Icon pauseIcon, playIcon;
	private JSlider slider;
	private JButton stopButton, pauseButton, fastButton, normalButton, slowButton;
	private Color buttonsDefaultColor;

	private class DemoPane extends JComponent
	{
		private static final long serialVersionUID = -8830730168586253070L;

		/**
		 * Copies a bounds-sized window of the frame image from frameImagePos, which selects one
		 * frame out of a bundle image.
		 */
		public void paint(Graphics g)
		{
			if(wasError)
			{
				g.drawString("Error occured during initialization of applet.", 20, 20);
				return;
			}
			super.paint(g);
			// backround frame
			g.drawImage(screen.frame, 0, 0, bounds.x - 1, bounds.y - 1,
				screen.frameImagePos.x, screen.frameImagePos.y,
				screen.frameImagePos.x + bounds.x - 1,
				screen.frameImagePos.y + bounds.y - 1,
				this);
			// balloon
			if(screen.balloon != null && frameIndex >= screen.preBalloonFramesCnt)
			{
				// The balloon is cut from the shared balloons image at balloonImagePos and drawn
				// at balloonPos, once the pre-balloon frames have passed.
				g.drawImage(screen.balloon,
					screen.balloonPos.x, screen.balloonPos.y,
					screen.balloonPos.x + screen.balloonSize.x - 1,
					screen.balloonPos.y + screen.balloonSize.y - 1,
					screen.balloonImagePos.x, screen.balloonImagePos.y,
					screen.balloonImagePos.x + screen.balloonSize.x - 1,
					screen.balloonImagePos.y + screen.balloonSize.y - 1,
					this);					
			}
			// cursor
			if(!(screenIndex > 0) || (screenIndex >= screens.size())) return;
			// Drawn only from the second screen on and not after the end; the position is
			// truncated from the fractional cursor coordinates.
			g.drawImage(cursorImage, (int)cursorX, (int)cursorY, this);
		}
	}

	public void init()
	{
		// The demo pane also draws the error message, so it is added before anything can fail.
		demoPane = new DemoPane();
		getContentPane().add(demoPane);
		// Any failure while reading, including a parse exception or an empty screen list, leaves
		// only the error message.
		try
		{
			// read demo definition
			if(!readScreens() || screens.size() == 0)
			{
				wasError = true;
				return;
			}
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			wasError = true;
			return;
		}
		// check icon images
		URL cursorURL = getClass().getResource("cursor.gif");
		URL stopURL = getClass().getResource("stop.gif");
		URL pauseURL = getClass().getResource("pause.gif");
		URL playURL = getClass().getResource("play.gif");
		URL slowURL = getClass().getResource("slow.gif");
		URL normalURL = getClass().getResource("normal.gif");
		URL fastURL = getClass().getResource("fast.gif");
		// Without these icons the controls cannot be built, so the applet falls back to the error
		// message.
		if(cursorURL == null || stopURL == null || pauseURL == null || playURL == null)
		{
			System.err.println("Unable to find some icons");
			wasError = true;
			return;
		}
		// initialize images
		cursorImage = Toolkit.getDefaultToolkit().getImage(cursorURL);
		// create pause/play icons
		pauseIcon = new ImageIcon(pauseURL);
		playIcon = new ImageIcon(playURL);
		// create slider
		slider = new JSlider();
		// Slider values therefore run from 0 to the last global frame.
		slider.setMaximum(totalFramesCnt);
		slider.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e){
				// Only user moves reach randomAccess; updateControls raises the veto first.
				if(!sliderChangeVeto) randomAccess(slider.getValue());
			}
		});
		// create buttons
		stopButton = new JButton();
		stopButton.setAction(new AbstractAction("", 
			new ImageIcon(stopURL)){
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e){
				// initFrames rewinds to the first screen and sets isRunning, which is then
				// cleared, so stop means rewind and pause.
				initFrames();
				isRunning = false;
				// Selected state shows the play icon.
				pauseButton.setSelected(true);
				updateControls();
				repaint();
			}
		});
		stopButton.setToolTipText("Stop");
		pauseButton = new JButton();
		pauseButton.setAction(new AbstractAction(){
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e){
				if(isRunning){
					isRunning = false;
					pauseButton.setSelected(true);
				}
				else
				{
					// Playing after the demo has finished restarts it from the first screen.
					if(screenIndex == screens.size()) initFrames();
					isRunning = true;
					pauseButton.setSelected(false);
				}
				repaint();
			}
		});
		pauseButton.setToolTipText("Pause/Play");
		pauseButton.setIcon(pauseIcon);
		pauseButton.setSelectedIcon(playIcon);
		slowButton = new JButton();
		slowButton.setAction(new AbstractAction("", 
			new ImageIcon(slowURL)){
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e){
				// Takes effect at the next sleep; the button highlight changes when updateControls
				// runs next.
				speed = SLOW;
			}
		});
		slowButton.setToolTipText("Slow play");
		normalButton = new JButton();
		normalButton.setAction(new AbstractAction("", 
			new ImageIcon(normalURL)){
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e){
				speed = NORMAL;
			}
		});
		normalButton.setToolTipText("Normal play");
		fastButton = new JButton();
		fastButton.setAction(new AbstractAction("", 
			new ImageIcon(fastURL)){
			private static final long serialVersionUID = 1L;
			public void actionPerformed(ActionEvent e){
				speed = FAST;
			}
		});
		fastButton.setToolTipText("Fast play");
		// Kept so updateControls can restore buttons that are not the current speed.
		buttonsDefaultColor = normalButton.getBackground();
		// populate content pane
		getContentPane().add(slider);
		getContentPane().add(stopButton);
		getContentPane().add(pauseButton);
		getContentPane().add(fastButton);
		getContentPane().add(normalButton);
		getContentPane().add(slowButton);
		getContentPane().add(new JLabel()); // filler
		// Layout uses absolute bounds based on the demo size read from demo.xml.
		arrangeControls();
		updateControls();
		// set default speed
		speed = NORMAL;
		// init animation
		initFrames();
	}

	/**
	 * Each start creates a new thread; run keeps looping only while timer refers to it.
	 */
	public void start()
	{
		timer = new Thread(this);
		timer.start();
	}

	public void stop()
	{
		// The running thread notices this after its current sleep and leaves its loop.
		timer = null;
	}

	/**
	 * Highlights the button for the current speed and moves the slider to globalFrameIndex without
	 * triggering a seek.
	 */
	public void updateControls()
	{
		slowButton.setBackground(speed == SLOW ?
			new Color(200, 200, 255) : buttonsDefaultColor);
		normalButton.setBackground(speed == NORMAL ?
			new Color(200, 200, 255) : buttonsDefaultColor);
		fastButton.setBackground(speed == FAST ?
			new Color(200, 200, 255) : buttonsDefaultColor);
		sliderChangeVeto = true;
		slider.setValue(globalFrameIndex);
		sliderChangeVeto = false;
	}

	/**
	 * Example with width 800: the margin x is 80, and the slider width is 800-160-36-40-135 = 429,
	 * so the row ends 80 pixels from the right edge; the extra space before the slow button is
	 * counted in the 6*BUTTONS_SPACE.
	 */
	private void arrangeControls()
	{
		demoPane.setBounds(0, 0, bounds.x, bounds.y);
		int x = bounds.x * BUTTONS_MARGIN_PERCENT / 100, y = bounds.y + BUTTONS_VERTICAL_MARGIN,
			sliderWidth = bounds.x - 2*x - 6*BUTTONS_SPACE - 2*BUTTONS_SIZE1 -
			3*BUTTONS_SIZE2,
			sliderHeight = Math.max(BUTTONS_SIZE1, slider.getPreferredSize().height);
		slider.setBounds(x, y, sliderWidth, sliderHeight);
		x += sliderWidth + BUTTONS_SPACE;
		stopButton.setBounds(x, y, BUTTONS_SIZE1, BUTTONS_SIZE1);
		x += BUTTONS_SIZE1 + BUTTONS_SPACE;
		pauseButton.setBounds(x, y, BUTTONS_SIZE1, BUTTONS_SIZE1);
		x += BUTTONS_SIZE1 + 2*BUTTONS_SPACE;
		slowButton.setBounds(x, y, BUTTONS_SIZE2, BUTTONS_SIZE1);
		x += BUTTONS_SIZE2 + BUTTONS_SPACE;
		normalButton.setBounds(x, y, BUTTONS_SIZE2, BUTTONS_SIZE1);
		x += BUTTONS_SIZE2 + BUTTONS_SPACE;
		fastButton.setBounds(x, y, BUTTONS_SIZE2, BUTTONS_SIZE1);		
	}

	/**
	 * Each pass sleeps one frame, then, if playing, advances by one frame, moves to the next
	 * screen when the current one is used up, and moves the cursor.
	 */
	public void run()
	{
		Thread me = Thread.currentThread();
		while(timer == me)
		{
			// wait for next frame
			try
			{
				Thread.sleep(speed/FRAMES_PER_SEC);
			} catch(InterruptedException e){}
			if(wasError)
			{
				repaint();
				break;
			}
			// When paused the loop keeps sleeping so it can resume without a new thread.
			if(!isRunning) continue;
			// advance to next frame
			frameIndex++;
			globalFrameIndex++;
			// A new screen starts with the cursor at its own start position, not where the last
			// one ended.
			if(frameIndex >= screen.totalFramesCnt)
			{
				screenIndex++;
				// At the end screenIndex stays equal to screens.size(), which hides the cursor and
				// makes the next Play restart.
				if(screenIndex >= screens.size())
				{
					// demo stopped when last items has disappeared
					isRunning = false;
					pauseButton.setSelected(true);
					updateControls();
					repaint();
					continue;
				}
				screen = (Screen)screens.get(screenIndex);
				cursorX = screen.mouseStartPos.x;
				cursorY = screen.mouseStartPos.y;
				frameIndex = 0;
			}
			// The cursor moves only inside the movement window, not during the delays.
			if(frameIndex >= screen.preDelayFramesCnt &&
				frameIndex < screen.totalFramesCnt - screen.postDelayFramesCnt)
			{
				// animate cursor if animation is active at this moment
				cursorX += screen.deltaX;
				cursorY += screen.deltaY;
				// Added deltas can fall short; for example a distance of 100 gives 7 moving frames
				// of 14 pixels, reaching 98, so the last moving frame snaps to the end point.
				if(frameIndex == screen.totalFramesCnt - screen.postDelayFramesCnt - 1)
				{
					// take some special care to finish precisely at desired position
					cursorX = screen.mouseEndPos.x;
					cursorY = screen.mouseEndPos.y;
				}
			}
			updateControls();
			repaint();
		}
	}

	/**
	 * Needs at least one screen; init checks this before calling it.
	 */
	public void initFrames()
	{
		screenIndex = 0;
		screen = (Screen)screens.get(screenIndex);
		cursorX = screen.mouseStartPos.x;
		cursorY = screen.mouseStartPos.y;
		globalFrameIndex = 0;
		frameIndex = 0;
		isRunning = true;
	}

	/**
	 * Finds the screen holding global frame value by adding up screen lengths; with lengths 100,
	 * 80 and 30, value 150 is frame 50 of screen 1.
	 */
	private void randomAccess(int value)
	{
		int i, frames = 0;
		for(i = 0; i < screens.size(); i++)
		{
			screen = (Screen)screens.get(i);
			// value is a global frame number. Whole screens are skipped until the one that
			// contains it; the last screen also takes the end, where its balloon shows.
			if(value < frames + screen.totalFramesCnt || i == screens.size() - 1)
			{
				frameIndex = value - frames;
				globalFrameIndex = value;
				cursorX = screen.mouseStartPos.x;
				cursorY = screen.mouseStartPos.y;
				int phase;
				// phase is the number of cursor steps taken, capped at the end of movement; the
				// negative values mark the two still states before movement.
				if(frameIndex > screen.preDelayFramesCnt)
				{
					// cursor animating
					phase = Math.min(frameIndex, screen.totalFramesCnt -
						screen.postDelayFramesCnt) - screen.preDelayFramesCnt;
					cursorX += screen.deltaX * phase;
					cursorY += screen.deltaY * phase;
				}
				else if(frameIndex >= screen.preBalloonFramesCnt)
					phase = -2; // balloon visible
				else
					phase = -3; // balloon not shown yet
				// Seeking always pauses playback.
				isRunning = false;
				pauseButton.setSelected(true);
				// Repaints only when the visible state changes, so seeks within a delay or on an
				// unchanged screen do not redraw.
				if(phase != prevPhase || i != screenIndex)
					repaint();
				prevPhase = phase;
				screenIndex = i;
				break;
			}
			frames += screen.totalFramesCnt;
		}
	}

	/**
	 * The root element gives width, height, balloons-image, balloons-coords and frames-image-N
	 * resource names, and each child element becomes a Screen.
	 */
	private boolean readScreens() throws Exception
	{
		Document document = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		factory.setIgnoringElementContentWhitespace(true);
		factory.setIgnoringComments(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		document = builder.parse(getClass().getResourceAsStream("demo.xml"));
		// A false result makes init show the error message; number parsing errors propagate to
		// init's catch.
		if(document == null) return false;
		// read general settings
		bounds = new Point(
			Integer.parseInt(document.getDocumentElement().getAttribute("width")),
			Integer.parseInt(document.getDocumentElement().getAttribute("height")));
		screens = new Vector();
		// read balloon imagge and coordinates
		Image balloons = Toolkit.getDefaultToolkit().getImage(getClass().getResource(
			document.getDocumentElement().getAttribute("balloons-image")));
		// Holds one serialized Rectangle per screen element, read in document order.
		ObjectInputStream coords = new ObjectInputStream(getClass().getResource(
			document.getDocumentElement().getAttribute("balloons-coords")).openStream());
		// start loading image bundles
		Vector waitingForImages = new Vector();
		// Starts loading asynchronously so the images are ready sooner when first painted.
		Toolkit.getDefaultToolkit().prepareImage(balloons, -1, -1, null);
		waitingForImages.add(balloons);
		// parse demo definition
		Screen prevScreen = null;
		NodeList kids = document.getDocumentElement().getChildNodes();
		int i, j, balloonsHeight = 0, prevFrameIndex = -1, bundleIndex = 0;
		// get first frame bundle
		Image frames = getImage(getClass().getResource(
			document.getDocumentElement().getAttribute("frames-image-1")));
		Toolkit.getDefaultToolkit().prepareImage(frames, -1, -1, null);
		waitingForImages.add(frames);
		// Only element children count; text and comments are skipped.
		for(i = 0; i < kids.getLength(); i++)
		{
			if(!(kids.item(i) instanceof Element)) continue;
			Screen screen = new Screen();
			screens.add(screen);
			Element element = (Element)kids.item(i);
			// Stays -2 when image-index is not a number; the next screen's same-frame check then
			// also compares the images.
			int frameIndex = -2;
			// image-index is 1-based across all bundles, so subtracting the bundles already passed
			// gives a position inside the current bundle.
			try
			{
				// try to get background frame from bundle
				frameIndex  = Integer.parseInt(element.getAttribute("image-index")) -
					bundleIndex*ImagePacker.MAX_IMAGES_IN_BUNDLE - 1;
				// frame belongs to the next bundle of six frames
				if(frameIndex >= ImagePacker.MAX_IMAGES_IN_BUNDLE)
				{
					bundleIndex++;
					frameIndex -= ImagePacker.MAX_IMAGES_IN_BUNDLE;
					// fetch next bundle
					frames = getImage(getClass().getResource(
						document.getDocumentElement().getAttribute(
						"frames-image-" + (bundleIndex+1))));
					Toolkit.getDefaultToolkit().prepareImage(frames, -1, -1, null);
					waitingForImages.add(frames);
				}
				screen.frame = frames;
				// Frames in a bundle are placed side by side, each bounds.x wide.
				screen.frameImagePos = new Point(bounds.x*frameIndex, 0);
			}
			catch(NumberFormatException e)
			{
				// screenshot is stored as separate file
				screen.frame = Toolkit.getDefaultToolkit().getImage(getClass().getResource(
					element.getAttribute("image-index")));
				screen.frameImagePos = new Point(0, 0);
				Toolkit.getDefaultToolkit().prepareImage(screen.frame, -1, -1, null);
				waitingForImages.add(screen.frame);
			}
			// get balloon image locations
			Rectangle balloonCoord = (Rectangle)coords.readObject();
			// A width of 0 means the screen has no balloon.
			if(balloonCoord.width > 0)
			{
				screen.balloon = balloons;
				// Balloon images are stacked vertically in the order of screens that have one;
				// with heights 40 and 60 the second starts at y=40.
				screen.balloonImagePos = new Point(0, balloonsHeight);
				screen.balloonSize = new Point(balloonCoord.width, balloonCoord.height);
				screen.balloonPos = balloonCoord.getLocation();
				balloonsHeight += balloonCoord.height;
			}
			// get mouse animation data
			NodeList elementKids = element.getChildNodes();
			for(j = 0; j < elementKids.getLength(); j++)
			{
				if(!(elementKids.item(j) instanceof Element)) continue;
				Element kid = (Element)elementKids.item(j);
				if(kid.getTagName().equals("start-pos"))
					screen.mouseStartPos = parseCoord(kid);
				else if(kid.getTagName().equals("end-pos"))
					screen.mouseEndPos = parseCoord(kid);
			}
			if(screen.mouseStartPos == null)
			{
				// use end position of previous screen, or the center for the first one
				if(prevScreen == null)
					screen.mouseStartPos = new Point(bounds.x/2, bounds.y/2);
				else
					screen.mouseStartPos = prevScreen.mouseEndPos;
			}
			if(screen.mouseEndPos == null)
			{
				// use common position
				screen.mouseEndPos = screen.mouseStartPos;
			}
			// get timming info
			String preBalloonDelay = element.getAttribute("pre-balloon-delay");
			String preDelay = element.getAttribute("pre-delay");
			String postDelay = element.getAttribute("post-delay");
			// Given delays are in milliseconds and are converted like the defaults.
			if(preBalloonDelay.length() > 0)
				screen.preBalloonFramesCnt = Integer.parseInt(preBalloonDelay)*FRAMES_PER_SEC/1000;
			else
				// show balloon at once if the background frame is the same
				//	as on the previous screen
				screen.preBalloonFramesCnt = prevFrameIndex == frameIndex &&
					prevScreen.frame == screen.frame ? 0 :
					DEFAULT_PRE_BALLOON_DELAY*FRAMES_PER_SEC/1000;
			if(preDelay.length() > 0)
				screen.preDelayFramesCnt = Integer.parseInt(preDelay)*FRAMES_PER_SEC/1000;
			else
				screen.preDelayFramesCnt = DEFAULT_PRE_DELAY*FRAMES_PER_SEC/1000;
			if(postDelay.length() > 0)
				screen.postDelayFramesCnt = Integer.parseInt(postDelay)*FRAMES_PER_SEC/1000;
			else
				screen.postDelayFramesCnt = DEFAULT_POST_DELAY*FRAMES_PER_SEC/1000;
			// The cursor wait starts after the balloon delay; with defaults this gives 30+75 = 105
			// frames, and the total before movement is 105+37 = 142.
			screen.preDelayFramesCnt += screen.preBalloonFramesCnt;
			screen.totalFramesCnt = screen.preDelayFramesCnt + screen.postDelayFramesCnt;
			if(!screen.mouseStartPos.equals(screen.mouseEndPos))
			{
				// calculate mouse movement animation deltas
				screen.deltaX = screen.mouseEndPos.x - screen.mouseStartPos.x;
				screen.deltaY = screen.mouseEndPos.y - screen.mouseStartPos.y;
				double dist = Math.sqrt(screen.deltaX*screen.deltaX +
					screen.deltaY*screen.deltaY);
				screen.deltaX = screen.deltaX * CURSOR_VELOCITY / dist / FRAMES_PER_SEC;
				screen.deltaY = screen.deltaY * CURSOR_VELOCITY / dist / FRAMES_PER_SEC;
				// Movement frames are distance*25/350, truncated; 100 pixels add 7 frames.
				screen.totalFramesCnt += (int)dist * FRAMES_PER_SEC / CURSOR_VELOCITY;
			}
			else
			{
				// no animation
				screen.totalFramesCnt += DEFAULT_DELAY*FRAMES_PER_SEC/1000;				
			}
			// Adds up the global frame count that the slider maximum uses.
			totalFramesCnt += screen.totalFramesCnt;
			prevScreen = screen;
			prevFrameIndex = frameIndex;
		}
		// last screen ends as soon as its balloon appears
		totalFramesCnt -= prevScreen.totalFramesCnt;
		// The last screen keeps only its pre-balloon frames, with no movement or post delay; a
		// pre-balloon value of 30 leaves 30 frames.
		prevScreen.postDelayFramesCnt = 0;
		prevScreen.totalFramesCnt = prevScreen.preDelayFramesCnt =
			prevScreen.preBalloonFramesCnt;
		totalFramesCnt += prevScreen.totalFramesCnt;
		coords.close();
		return true;
	}

	/**
	 * Reads integer x and y attributes; a missing or non-numeric one throws and fails loading.
	 */
	private Point parseCoord(Element element)
	{
		return new Point(Integer.parseInt(element.getAttribute("x")),
			Integer.parseInt(element.getAttribute("y")));
	}
}
