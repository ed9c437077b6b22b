/*
 * Draws text, rectangles, images and sprite frames through a MIDP Graphics, shifting every
 * coordinate by a movable origin and clipping to the region set by setClip. configure must run
 * first: it sizes the screen, picks the small system font and, when asked, makes an off-screen
 * buffer. Each frame starts with begin, which chooses the buffer or the screen as the target, then
 * runs the drawing calls and ends with end, which copies the buffer to the screen when one is in
 * use. Drawing calls set the clip themselves.
 */
package kongo;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer {
   private Font font;
   public int lineHeight;
   public int charWidth;
   public int height;
   public int offsetX;
   public int offsetY;
   private Image buffer;
   public int screenHeight;
   public int screenWidth;
   public int width;
   public boolean active = false;
   public Graphics graphics;
   private Graphics bufferGraphics;
   private Graphics screenGraphics;
   public int penStartY;
   public int penStartX;
   public int penX;
   public int penY;
   public int clipTop;
   public int clipLeft;
   public int indent;
   public int clipBottom;

   public void configure(int width, int height, boolean doubleBuffered) {
      this.active = false;
      this.screenWidth = width;
      this.screenHeight = height;
      this.offsetX = 0;
      this.offsetY = 0;
      this.width = width;
      this.height = height;
      this.penX = 0;
      this.penY = 0;
      this.penStartX = 0;
      this.penStartY = 0;
      this.indent = 0;
      this.clipBottom = 0;
      this.clipLeft = 0;
      this.clipTop = 0;
      // Without double buffering no buffer is made here, and begin then draws straight to the
      // screen Graphics.
      if(doubleBuffered) {
         this.buffer = Image.createImage(width, height);
         this.bufferGraphics = this.buffer.getGraphics();
      }

      // charWidth is the width of one "A".
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.charWidth = this.font.stringWidth("A");
      this.lineHeight = this.font.getHeight();
   }

   public void flush() {
   }

   public int packColor(int red, int green, int blue) {
      // Packs 8-bit channels as 0xRRGGBB, so packColor(255, 128, 0) gives 0xFF8000; a value above
      // 255 spills into the next channel.
      return red << 16 | green << 8 | blue;
   }

   /**
    * Must come before any drawing call, since those calls draw through graphics. The clip set here
    * covers the full screen size from the current origin, not the setClip region.
    */
   public Graphics begin(Graphics target) {
      this.active = true;
      this.screenGraphics = target;
      if(this.buffer != null) {
         target = this.bufferGraphics;
      }

      this.graphics = target;
      this.graphics.setClip(this.offsetX, this.offsetY, this.screenWidth, this.screenHeight);
      return target;
   }

   public void drawBoldText(String text, int x, int y, int color, int shadowColor) {
      int drawX = x + this.offsetX;
      int drawY = y + this.offsetY;
      this.graphics.setClip(this.offsetX, this.offsetY, this.width, this.height);
      this.graphics.setFont(this.font);
      this.graphics.setColor(shadowColor);
      // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y give the text's top-left corner. The
      // shadow is drawn one pixel up, left, down-left, down and down-right, and the text goes on
      // top.
      this.graphics.drawString(text, drawX, drawY - 1, 20);
      this.graphics.drawString(text, drawX - 1, drawY, 20);
      this.graphics.drawString(text, drawX - 1, drawY + 1, 20);
      this.graphics.drawString(text, drawX, drawY + 1, 20);
      this.graphics.drawString(text, drawX + 1, drawY + 1, 20);
      this.graphics.setColor(color);
      this.graphics.drawString(text, drawX, drawY, 20);
   }

   public void drawOutlinedString(String text, int x, int y, int color, int outlineColor) {
      int drawX = x + this.offsetX;
      int drawY = y + this.offsetY;
      this.graphics.setClip(this.offsetX, this.offsetY, this.width, this.height);
      this.graphics.setFont(this.font);
      this.graphics.setColor(outlineColor);
      // Seven outline copies surround the text, which is then drawn twice, at x and at x + 1,
      // making its strokes one pixel thicker.
      this.graphics.drawString(text, drawX + 1, drawY, 20);
      this.graphics.drawString(text, drawX - 1, drawY, 20);
      this.graphics.drawString(text, drawX - 1, drawY - 1, 20);
      this.graphics.drawString(text, drawX, drawY - 1, 20);
      this.graphics.drawString(text, drawX + 2, drawY, 20);
      this.graphics.drawString(text, drawX, drawY + 1, 20);
      this.graphics.drawString(text, drawX + 1, drawY + 1, 20);
      this.graphics.setColor(color);
      this.graphics.drawString(text, drawX, drawY, 20);
      this.graphics.drawString(text, drawX + 1, drawY, 20);
   }

   public void fillRect(int x1, int y1, int x2, int y2, int color) {
      int left = x1 + this.offsetX;
      int right = x2 + this.offsetX;
      int top = y1 + this.offsetY;
      int bottom = y2 + this.offsetY;
      this.graphics.setClip(this.offsetX, this.offsetY, this.width, this.height);
      this.graphics.setColor(color);
      // Corners may come in any order: fillRect(10, 5, 2, 1) swaps to left 2 and top 1 and fills 8
      // by 4 pixels from there, plus the origin.
      if(right < left) {
         int swap = left;
         left = right;
         right = swap;
      }

      if(bottom < top) {
         int swap = top;
         top = bottom;
         bottom = swap;
      }

      int rectWidth = right - left;
      int rectHeight = bottom - top;
      this.graphics.fillRect(left, top, rectWidth, rectHeight);
   }

   public void drawImage(Image image, int x, int y) {
      if(image != null) {
         int drawX = x + this.offsetX;
         int drawY = y + this.offsetY;
         this.graphics.setClip(this.offsetX, this.offsetY, this.width, this.height);
         this.graphics.drawImage(image, drawX, drawY, 20);
      }
   }

   public void drawFrame(Image image, int frame, int frameWidth, int frameHeight, int x, int y) {
      if(image != null) {
         // Frames sit side by side in one strip, so frame 2 of 16-pixel frames starts 32 pixels
         // in. The clip is the frame's cell on screen and the strip is drawn 32 pixels left of it,
         // so only that frame shows.
         int sourceX = frame * frameWidth;
         int drawX = x + this.offsetX;
         int drawY = y + this.offsetY;
         // Nothing is drawn when the frame lies wholly above or left of the screen, or starts past
         // its right or bottom edge. This clip ignores the setClip region.
         if(drawX + frameWidth > 0 & drawY + frameHeight > 0) {
            if(drawX < this.screenWidth & drawY < this.screenHeight) {
               this.graphics.setClip(drawX, drawY, frameWidth, frameHeight);
               this.graphics.drawImage(image, -sourceX + drawX, drawY, 20);
            }
         }
      }
   }

   public void drawRect(int x1, int y1, int x2, int y2, int color) {
      int left = x1 + this.offsetX;
      int right = x2 + this.offsetX;
      int top = y1 + this.offsetY;
      int bottom = y2 + this.offsetY;
      this.graphics.setClip(this.offsetX, this.offsetY, this.width, this.height);
      this.graphics.setColor(color);
      if(right < left) {
         int swap = left;
         left = right;
         right = swap;
      }

      if(bottom < top) {
         int swap = top;
         top = bottom;
         bottom = swap;
      }

      // Uses the same corner swap as fillRect; Graphics.drawRect outlines a shape one pixel wider
      // and taller than these sizes.
      int rectWidth = right - left;
      int rectHeight = bottom - top;
      this.graphics.drawRect(left, top, rectWidth, rectHeight);
   }

   public void drawString(String text, int x, int y, int color) {
      int drawX = x + this.offsetX;
      int drawY = y + this.offsetY;
      this.graphics.setClip(this.offsetX, this.offsetY, this.width, this.height);
      this.graphics.setColor(color);
      this.graphics.setFont(this.font);
      this.graphics.drawString(text, drawX, drawY, 20);
   }

   public void end() {
      // The target differs from the screen only when begin swapped in the buffer. end must follow
      // a begin, which is what sets screenGraphics.
      if(this.graphics != this.screenGraphics) {
         this.screenGraphics.drawImage(this.buffer, 0, 0, 20);
      }

      this.active = false;
   }

   public int stringWidth(String text) {
      return this.font.stringWidth(text);
   }

   public boolean isActive() {
      return this.active;
   }

   /**
    * Moves the origin to (x, y) and limits later drawing to width by height from there; the
    * Graphics clip itself changes only at the next drawing call.
    */
   public void setClip(int x, int y, int width, int height) {
      this.offsetX = x;
      this.offsetY = y;
      this.width = width;
      this.height = height;
      this.penX = 0;
      this.penY = 0;
      this.penStartX = width;
      this.penStartY = y;
      this.clipBottom = y + height;
      this.indent = 0;
      this.clipLeft = width;
      this.clipTop = y;
   }
}
