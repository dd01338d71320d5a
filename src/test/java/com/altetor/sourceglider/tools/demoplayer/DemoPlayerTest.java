/*
 * Runs DemoPlayer the way its host does, inside a JFrame with a proxy stub, and checks playback
 * through the content pane's components: the slider at index 1 and the five buttons from index 2.
 * join must run first, because it sets controls, which slider() and button() read. Most checks
 * rely on Thread.sleep, so they assume playback moves on within those pauses. appletRepaints is
 * written only by the RepaintManager installed in seekToAnotherScreenRepaints.
 */
package com.altetor.sourceglider.tools.demoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DemoPlayerTest
{
	// The shipped demo.xml: 179 + 126 + 147 frames, then 30 on its last screen until its balloon.
	private static final int SHIPPED_FRAMES = 482;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Container controls;
	private int appletRepaints;

	/** Joins the applet as its host does: a stub that answers getImage, a window, then init(). */
	private JApplet join(JApplet applet)
	{
		// One proxy implements both AppletStub and AppletContext, so getAppletContext returns the
		// proxy itself, getImage loads through Toolkit, and any other call answers null.
		applet.setStub((AppletStub)Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] {AppletStub.class, AppletContext.class}, new InvocationHandler(){
				public Object invoke(Object host, Method method, Object[] args){
					if(method.getName().equals("getImage"))
						return Toolkit.getDefaultToolkit().getImage((URL)args[0]);
					return method.getName().equals("getAppletContext") ? host : null;
				}
			}));
		// The preferred size is set before pack so the applet is laid out at 480x360, the same
		// size as the offscreen image in brokenDemoPaintsTheErrorMessage.
		applet.setPreferredSize(new Dimension(480, 360));
		JFrame frame = new JFrame();
		frame.add(applet);
		frame.pack();
		applet.init();
		frame.setVisible(true);
		// The content pane's child order is what slider() and button() index into.
		controls = applet.getContentPane();
		return applet;
	}

	private JSlider slider()
	{
		return (JSlider)controls.getComponent(1);
	}

	// stop, pause, fast, normal, slow
	private JButton button(int index)
	{
		// button(1), for example, is child 3.
		return (JButton)controls.getComponent(2 + index);
	}

	private void click(final JButton button) throws Exception
	{
		// invokeAndWait runs the click on the event thread and returns only after its listeners
		// have finished, so the assertions that follow see the result.
		SwingUtilities.invokeAndWait(new Runnable(){
			public void run(){
				button.doClick();
			}
		});
	}

	private void seek(final int value) throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable(){
			public void run(){
				slider().setValue(value);
			}
		});
	}

	@Test
	public void playsPausesPlaysOnAndMarksTheSpeed() throws Exception
	{
		join(new DemoPlayer()).start();
		// The slider's maximum is the demo's frame count.
		assertEquals(SHIPPED_FRAMES, slider().getMaximum());
		Thread.sleep(500);
		assertTrue(slider().getValue() > 0);

		// The 100 ms wait lets the pause settle, so the value read here must not change over the
		// next 300 ms.
		click(button(1));
		Thread.sleep(100);
		int paused = slider().getValue();
		Thread.sleep(300);
		assertTrue(button(1).isSelected());
		assertEquals(paused, slider().getValue());

		click(button(1));
		// Resume, then choose the fast speed; the chosen speed's button gets the marking
		// background, and the normal button must not share it.
		click(button(2));
		Thread.sleep(300);
		assertFalse(button(1).isSelected());
		assertTrue(slider().getValue() > paused);
		assertEquals(new Color(200, 200, 255), button(2).getBackground());
		assertFalse(button(3).getBackground().equals(button(2).getBackground()));
	}

	@Test
	public void seekPausesTheEndPlaysAgainAndStopRewinds() throws Exception
	{
		join(new DemoPlayer()).start();
		// Seeking to the last frame leaves the player paused there.
		seek(SHIPPED_FRAMES);
		Thread.sleep(300);
		assertTrue(button(1).isSelected());
		assertEquals(SHIPPED_FRAMES, slider().getValue());

		// at the end, Play ends again; the next Play starts over
		click(button(1));
		// The long wait lets this Play reach the end and pause again.
		Thread.sleep(2500);
		assertTrue(button(1).isSelected());
		click(button(1));
		Thread.sleep(300);
		assertFalse(button(1).isSelected());
		// Within 300 ms of restarting from frame 0, fewer than 50 frames have played.
		assertTrue(slider().getValue() < 50);

		click(button(0));
		Thread.sleep(300);
		assertTrue(button(1).isSelected());
		assertEquals(0, slider().getValue());
	}

	@Test
	public void brokenDemoPaintsTheErrorMessage() throws Exception
	{
		// DemoPlayer loaded apart, through a class loader that finds an empty demo.xml first
		File broken = new File(folder.getRoot(), DemoPlayer.class.getPackage().getName().replace('.', '/'));
		broken.mkdirs();
		new FileWriter(new File(broken, "demo.xml")).close();
		// The temp folder is searched before DemoPlayer's code location, and the parent is the
		// platform loader, so DemoPlayer is defined anew and its demo.xml lookup finds the empty
		// file.
		URLClassLoader loader = new URLClassLoader(new URL[] {folder.getRoot().toURI().toURL(),
			DemoPlayer.class.getProtectionDomain().getCodeSource().getLocation()},
			ClassLoader.getPlatformClassLoader());
		// The instance is cast to JApplet because its class is not the DemoPlayer this test was
		// compiled against.
		join((JApplet)loader.loadClass(DemoPlayer.class.getName()).getDeclaredConstructor().newInstance());

		final BufferedImage image = new BufferedImage(480, 360, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(new Runnable(){
			public void run(){
				controls.paint(image.getGraphics());
			}
		});
		// Text drawn into the top 30 rows makes at least one pixel differ from the background.
		int background = controls.getBackground().getRGB(), text = 0;
		for(int x = 0; x < 480; x++)
			for(int y = 0; y < 30; y++)
				if(image.getRGB(x, y) != background) text++;
		assertTrue(text > 0);
	}

	@Test
	public void seekToAnotherScreenRepaints() throws Exception
	{
		join(new DemoPlayer());
		// Counts dirty regions added for the applet, which shows whether a seek asked for a
		// repaint.
		RepaintManager.setCurrentManager(new RepaintManager(){
			public void addDirtyRegion(Applet applet, int x, int y, int w, int h){
				appletRepaints++;
				super.addDirtyRegion(applet, x, y, w, h);
			}
		});
		try
		{
			// frames 50 and 355: the balloon is visible on the first screen and on the third
			seek(50);
			// Resetting after the first seek means only repaints caused by the jump to frame 355
			// are counted.
			appletRepaints = 0;
			seek(355);
			assertTrue(appletRepaints > 0);
		}
		finally
		{
			// Passing null puts back the default manager for later tests.
			RepaintManager.setCurrentManager(null);
		}
	}
}
