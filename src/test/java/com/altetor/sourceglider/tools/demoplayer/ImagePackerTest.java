/*
 * Writes eight 4x3 BMP frames, each with a matching balloon image, into a temp folder, then runs
 * ImagePacker.main on that folder and reads back what it wrote. Input 1 repeats input 0, so seven
 * distinct screens remain: six are packed side by side in frames-1.bmp and the seventh in
 * frames-2.bmp. The seven balloons are stacked one per row in balloons.bmp. balloons-coords.bin
 * holds exactly one serialized Rectangle for each input frame.
 */
package com.altetor.sourceglider.tools.demoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImagePackerTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private BufferedImage image(int rgb)
  {
    BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_3BYTE_BGR);
    for (int x = 0; x < 4; x++)
      for (int y = 0; y < 3; y++)
        image.setRGB(x, y, rgb);
    return image;
  }

  private int pixel(String name, int x, int y)
    throws Exception
  {
    // Masking with 0xffffff drops the alpha bits, so only RGB is compared.
    return ImageIO.read(new File(folder.getRoot(), name)).getRGB(x, y) & 0xffffff;
  }

  @Test
  public void packsDistinctFramesStackedBalloonsAndOneRectanglePerInputFrame()
    throws Exception
  {
    // Input 1 repeats input 0 with no balloon; the other seven are distinct screens, each with a
    // one-pixel balloon of its own colour at (1, 2).
    int[] screens = { 0x100000, 0x100000, 0x200000, 0x300000, 0x400000, 0x500000, 0x600000, 0x700000 };
    for (int i = 0; i < screens.length; i++)
    {
      BufferedImage frame = image(screens[i]);
      // Names run from frame-000 to frame-007; this pattern holds only for single-digit i.
      ImageIO.write(frame, "bmp", new File(folder.getRoot(), "frame-00" + i + ".bmp"));
      if (i != 1)
        frame.setRGB(1, 2, 0x08 + 0x10 * i);
      ImageIO.write(frame, "bmp", new File(folder.getRoot(), "balloon-00" + i + ".bmp"));
    }

    ImagePacker.main(new String[] { folder.getRoot().getPath() });

    // 24 is six frames of width 4; the loop reads the first column of each frame, 0x100000 through
    // 0x600000.
    assertEquals(24, ImageIO.read(new File(folder.getRoot(), "frames-1.bmp")).getWidth());
    for (int k = 0; k < 6; k++)
      assertEquals(0x100000 * (k + 1), pixel("frames-1.bmp", 4 * k, 0));
    assertEquals(4, ImageIO.read(new File(folder.getRoot(), "frames-2.bmp")).getWidth());
    assertEquals(0x700000, pixel("frames-2.bmp", 0, 0));
    // With input 1 skipped, row 1 holds input 2's balloon, 0x28, and row 6 holds input 7's, 0x78.
    assertEquals(7, ImageIO.read(new File(folder.getRoot(), "balloons.bmp")).getHeight());
    assertEquals(0x08, pixel("balloons.bmp", 0, 0));
    assertEquals(0x28, pixel("balloons.bmp", 0, 1));
    assertEquals(0x78, pixel("balloons.bmp", 0, 6));

    ObjectInputStream coords = new ObjectInputStream(new FileInputStream(
        new File(folder.getRoot(), "balloons-coords.bin")));
    for (int i = 0; i < screens.length; i++)
    {
      Rectangle balloon = (Rectangle)coords.readObject();
      // Input 1 has no balloon, so its rectangle has a width of 0 or less.
      if (i == 1)
        assertEquals(true, balloon.width <= 0);
      else
        assertEquals(new Rectangle(1, 2, 1, 1), balloon);
    }
    try
    {
      // Reaching end of file here shows there are exactly eight rectangles.
      coords.readObject();
      fail("more rectangles than input frames");
    }
    catch (EOFException e)
    {
    }
    coords.close();
  }
}
