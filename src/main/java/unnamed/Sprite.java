package unnamed;

import Main.Main;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image strip cut into equal frames and drawn one frame at a time through a clip.
 */
public class Sprite
{
    public Image image;

    public int frameWidth = 0;
    public int frameHeight = 0;
    private int resourceId;
    public int frameColumns;
    public int frameRows;

    /**
     * row is the column count and col is the row count. A 0 leaves that axis as one full-size
     * frame. Example: a 64px-wide image with row 4 gives 16px frames.
     */
    public Sprite(int res, int row, int col) throws IOException
    {
        frameColumns = row;
        frameRows = col;
        resourceId = res;
        image = Main.loadImage(resourceId);
        frameWidth = row != 0 ? image.getWidth() / row : image.getWidth();
        frameHeight = col != 0 ? image.getHeight() / col : image.getHeight();
    }

    /**
     * Only single-strip sprites draw. The frame runs along x when frameRows is 0, or along y when
     * only frameColumns is 0. With both nonzero, nothing is drawn.
     */
    public void drawAt(Graphics g, int frame, int x, int y, int anchor)
    {
        if(frameRows == 0)
            drawAligned(g, frame, 0, x, y, anchor);
        else if(frameColumns == 0)
            drawAligned(g, 0, frame, x, y, anchor);
    }

    /**
     * Shifts the whole image so the chosen frame sits at x,y, then clips to that frame. The anchor
     * bits are the MIDP Graphics values LEFT 4, HCENTER 1, RIGHT 8, TOP 16, VCENTER 2 and BOTTOM
     * 32. Example: frameWidth 16, col 2, x 100 and LEFT draw the image at 68 with the clip at
     * 100..116.
     */
    public void drawAligned(Graphics g, int col, int row, int x, int y, int anchor)
    {
        int oldX = x;
        int oldY = y;
        x -= frameWidth * col;
        y -= frameHeight * row;
        int clipX = 0;
        int clipY = 0;

        if((anchor & 4) == 4)
            clipX = oldX;
        else if((anchor & 1) == 1)
        {
            clipX = oldX - frameWidth / 2;
            x -= frameWidth / 2;
        }
        else if((anchor & 8) == 8)
        {
            clipX = oldX - frameWidth;
            x -= frameWidth;
        }

        if((anchor & 16) == 16)
            clipY = oldY;
        else if((anchor & 2) == 2)
        {
            clipY = oldY - frameHeight / 2;
            y -= frameHeight / 2;
        }
        else if((anchor & 32) == 32)
        {
            clipY = oldY - frameHeight;
            y -= frameHeight;
        }

        int clipWidth = frameWidth;
        int clipHeight = frameHeight;

        // The clip is trimmed to stay one pixel inside the screen. An empty clip skips drawing.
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

        if(clipX + clipWidth >= MapView.screenWidth)
            clipWidth = (short)(MapView.screenWidth - 1 - clipX);

        if(clipY + clipHeight >= MapView.screenHeight)
            clipHeight = (short)(MapView.screenHeight - 1 - clipY);

        if(clipWidth > 0 && clipHeight > 0)
        {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            loadImage();

            if(image != null)
                g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);

            // Restores the full-screen clip for later drawing.
            g.setClip(0, 0, MapView.screenWidth, MapView.screenHeight);
        }
    }

    public void loadImage()
    {
        if(image == null)
            image = Main.loadImage(resourceId);
    }
}
