/*
 * Loads an image by resource id and draws one cell of it, treating the image as a grid of
 * frameColumns by frameRows. drawAligned places the whole image so that the chosen cell lands at
 * the anchor point, clips drawing to that cell trimmed to MapView's screen size, and then resets
 * the clip to the full screen. drawAt selects a cell along a single-row or single-column strip.
 * loadImage reloads the image when the field is null.
 */
package unnamed;

import Main.Main;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    public Image image;

    public int frameWidth = 0;
    public int frameHeight = 0;
    private int resourceId;
    public int frameColumns;
    public int frameRows;

    /**
     * A 0 leaves that axis as one full-size frame. Example: a 64px-wide image with columns 4 gives
     * 16px frames.
     */
    public Sprite(int res, int columns, int rows) throws IOException
    {
        frameColumns = columns;
        frameRows = rows;
        resourceId = res;
        image = Main.loadImage(resourceId);
        frameWidth = columns != 0 ? image.getWidth() / columns : image.getWidth();
        frameHeight = rows != 0 ? image.getHeight() / rows : image.getHeight();
    }

    public void drawAt(Graphics g, int frame, int x, int y, int anchor)
    {
        // Only strips are handled: with rows 0 the frame is a column index, with columns 0 it is a
        // row index. A sprite with both set draws nothing through this method.
        if(frameRows == 0)
            drawAligned(g, frame, 0, x, y, anchor);
        else if(frameColumns == 0)
            drawAligned(g, 0, frame, x, y, anchor);
    }

    /**
     * Shifts the whole image so the chosen frame sits at x,y, then clips to that frame. The anchor
     * takes the MIDP Graphics anchor bits. Example: frameWidth 16, col 2, x 100 and LEFT draw the
     * image at 68 with the clip at 100..116.
     */
    public void drawAligned(Graphics g, int col, int row, int x, int y, int anchor)
    {
        int oldX = x;
        int oldY = y;
        x -= frameWidth * col;
        y -= frameHeight * row;
        int clipX = 0;
        int clipY = 0;

        if((anchor & Graphics.LEFT) == Graphics.LEFT)
            clipX = oldX;
        else if((anchor & Graphics.HCENTER) == Graphics.HCENTER)
        {
            clipX = oldX - frameWidth / 2;
            x -= frameWidth / 2;
        }
        else if((anchor & Graphics.RIGHT) == Graphics.RIGHT)
        {
            clipX = oldX - frameWidth;
            x -= frameWidth;
        }

        if((anchor & Graphics.TOP) == Graphics.TOP)
            clipY = oldY;
        else if((anchor & Graphics.VCENTER) == Graphics.VCENTER)
        {
            clipY = oldY - frameHeight / 2;
            y -= frameHeight / 2;
        }
        else if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
        {
            clipY = oldY - frameHeight;
            y -= frameHeight;
        }

        int clipWidth = frameWidth;
        int clipHeight = frameHeight;

        // The part of the clip past the left or top edge is cut from the size. Example: clipX -4
        // with width 16 leaves width 12 at x 0.
        if(clipX < 0)
        {
            clipWidth += clipX;
            clipX = 0;
        }

        if(clipY < 0)
        {
            clipHeight += clipY;
            clipY = 0;
        }

        if(clipX >= MapView.screenWidth)
            clipX = MapView.screenWidth - 1;

        if(clipY >= MapView.screenHeight)
            clipY = MapView.screenHeight - 1;

        // Right and bottom stay one pixel inside the screen. Example: screenWidth 240, clipX 230
        // and width 16 give width 9.
        if(clipX + clipWidth >= MapView.screenWidth)
            clipWidth = MapView.screenWidth - 1 - clipX;

        if(clipY + clipHeight >= MapView.screenHeight)
            clipHeight = MapView.screenHeight - 1 - clipY;

        // A frame wholly off screen leaves a width or height of 0 or less and is not drawn.
        if(clipWidth > 0 && clipHeight > 0)
        {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            loadImage();

            if(image != null)
                g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);

            // Resets to a full-screen clip rather than the clip the caller had before.
            g.setClip(0, 0, MapView.screenWidth, MapView.screenHeight);
        }
    }

    public void loadImage()
    {
        if(image == null)
            image = Main.loadImage(resourceId);
    }
}
