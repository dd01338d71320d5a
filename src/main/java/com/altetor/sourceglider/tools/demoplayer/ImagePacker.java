/*
 * Reads numbered pairs of bitmaps from one directory, a plain frame and the same frame with a
 * speech balloon drawn on it, and takes each balloon as the bounding box of the pixels that
 * differ. Each box is serialized to a coordinates file, and each balloon crop is kept. A frame is
 * kept only when it changed from the one before. One pass over the inputs fills both lists; kept
 * frames are then laid side by side into bundle bitmaps, and balloon crops are stacked into one
 * sheet.
 */
package com.altetor.sourceglider.tools.demoplayer;

import com.sun.imageio.plugins.bmp.BMPImageReader;
import com.sun.imageio.plugins.bmp.BMPImageReaderSpi;
import com.sun.imageio.plugins.bmp.BMPImageWriter;
import com.sun.imageio.plugins.bmp.BMPImageWriterSpi;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.FileImageOutputStream;

public class ImagePacker
{
  /**
   * Upper bound of frames placed side by side in each frames-N.bmp; 14 kept frames give bundles of
   * 6, 6 and 2.
   */
  static final int MAX_IMAGES_IN_BUNDLE = 6;

  public static void main(String[] args)
    throws Exception
  {
    if (args.length != 1)
    {
      System.err.println("Usage: ImagePacker <directory>");
      System.exit(1);
    }

    BMPImageReader reader = new BMPImageReader(new BMPImageReaderSpi());
    // Receives one serialized Rectangle per input pair, in input order, including pairs without a
    // balloon, whose width is not positive.
    ObjectOutputStream coords = new ObjectOutputStream(new FileOutputStream(
        new File(args[0], "balloons-coords.bin")));
    Vector frames = new Vector();
    Vector balloons = new Vector();
    BufferedImage frame = null;
    // last non-null frame
    BufferedImage prevFrame = null;
    int balloonsWidth = 0;
    int balloonsHeight = 0;

    // Indices with no frame file are skipped, so numbering may have gaps; a frame file without its
    // balloon file makes the read throw.
    for (int i = 0; i < 1000; i++)
    {
      String filename = "frame-";

      // Pads the index to three digits: 7 gives frame-007, 42 gives frame-042, 123 gives
      // frame-123.
      if (i < 10)
        filename += '0';
      if (i < 100)
        filename += '0';

      File file = new File(args[0], filename + i + ".bmp");
      if (file.exists())
      {
        FileImageInputStream input = new FileImageInputStream(file);
        reader.setInput(input);
        frame = reader.read(0);
        input.close();

        file = new File(args[0], filename.replace("frame", "balloon") + i + ".bmp");
        input = new FileImageInputStream(file);
        reader.setInput(input);
        BufferedImage frameWithBalloon = reader.read(0);
        input.close();

        Rectangle balloonRect = compareImages(frame, frameWithBalloon);
        coords.writeObject(balloonRect);

        if (balloonRect.width > 0)
        {
          balloonsWidth = Math.max(balloonsWidth, balloonRect.width);
          balloonsHeight += balloonRect.height;
          // The child raster's origin is set to 0,0, so the later setRect at the stacking offset
          // places the crop exactly there.
          balloons.add(frameWithBalloon.getRaster().
            createChild(balloonRect.x, balloonRect.y, balloonRect.width, balloonRect.height, 0, 0, null));
        }
        else
        {
          System.out.println("No balloon found in " + file.getName());
        }

        // A frame is kept when it is the first one or differs from the last frame read.
        if (prevFrame == null || compareImages(prevFrame, frame).width > 0)
        {
          frames.add(frame);
        }

        // The output frame number is the count of kept frames, so repeated frames show the same
        // number.
        System.out.println("Input frame " + i + " -> output frame " +
            frames.size() + ", balloon " + balloons.size());

        prevFrame = frame;
      }
    }
    coords.flush();
    coords.close();

    if (frame == null)
    {
      System.err.println("No images found");
      System.exit(1);
    }

    int framesIndex = 0;
    int packedIndex = 0;
    while (framesIndex < frames.size())
    {
      BMPImageWriter writer = new BMPImageWriter(new BMPImageWriterSpi());
      FileImageOutputStream stream = new FileImageOutputStream(new File(args[0], "frames-" + (packedIndex + 1) + ".bmp"));
      writer.setOutput(stream);
      // Width is one frame width times the frames left for this bundle, capped at six; it is taken
      // from the current frame, so all frames must share one size.
      BufferedImage renderedImage = new BufferedImage(frame.getWidth(null) * Math.min(
        frames.size() - framesIndex, MAX_IMAGES_IN_BUNDLE),
        frame.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
  
      for (int i = 0; i < MAX_IMAGES_IN_BUNDLE && framesIndex < frames.size(); i++, framesIndex++)
      {
        frame = (BufferedImage)frames.get(framesIndex);
        // Frame i of the bundle goes at x equal to i times the frame width.
        renderedImage.getRaster().setRect(frame.getWidth() * i, 0, frame.getRaster());
      }
  
      writer.write(renderedImage);
      stream.flush();
      stream.close();
      packedIndex++;
    }

    FileImageOutputStream stream = new FileImageOutputStream(new File(args[0], "balloons.bmp"));
    BMPImageWriter writer = new BMPImageWriter(new BMPImageWriterSpi());
    writer.setOutput(stream);

    // Balloons are stacked vertically: the image is as wide as the widest balloon and as tall as
    // all balloons combined, and at least one pixel, so a demo with no balloon still gets a sheet.
    BufferedImage renderedImage = new BufferedImage(Math.max(balloonsWidth, 1), Math.max(balloonsHeight, 1),
      BufferedImage.TYPE_3BYTE_BGR);
    // Reused as the running y offset while stacking.
    balloonsHeight = 0;

    for (int i = 0; i < balloons.size(); i++)
    {
      Raster balloonRaster = (Raster)balloons.get(i);
      renderedImage.getRaster().setRect(0, balloonsHeight, balloonRaster);
      balloonsHeight += balloonRaster.getHeight();
    }

    writer.write(renderedImage);
    stream.flush();
    stream.close();

    System.out.println(frames.size() + " frames packed.");
    System.out.println(balloons.size() + " balloons packed.");
  }

  /**
   * Returns the bounding box of pixels whose RGB differs, scanning the whole area of image1, so
   * image2 must be at least as large. With no difference the start stays at the image size and the
   * end at -1: for identical 640x480 images the width is -1 - 640 + 1 = -640, which is why callers
   * test width > 0. One differing pixel at (5,7) gives (5,7,1,1).
   */
  private static Rectangle compareImages(BufferedImage image1, BufferedImage image2)
  {
    int x1 = image1.getWidth();
    int x2 = -1;
    int y1 = image1.getHeight();
    int y2 = -1;

    for (int x = 0; x < image1.getWidth(); x++)
    {
      for (int y = 0; y < image1.getHeight(); y++)
      {
        if (image1.getRGB(x, y) != image2.getRGB(x, y))
        {
          x1 = Math.min(x1, x);
          x2 = Math.max(x2, x);
          y1 = Math.min(y1, y);
          y2 = Math.max(y2, y);
        }
      }
    }

    return new Rectangle(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
  }
}
