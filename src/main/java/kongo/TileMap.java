/*
 * Keeps one tile map and its drawing state in static fields. loadMap reads /map/<id>.map, unpacks
 * its foreground and collision grids through the loader and loads tile images from /pak/<id>.pak.
 * setTileSize then derives the map sizes, the collision row offsets and each tile's source
 * position. setViewport fixes the screen rectangle, centerViewport moves the camera, draw paints
 * through that rectangle, and flagsAt answers collision queries on half-tile cells. setLoader must
 * come before loadMap, and loadMap before flagsAt or draw.
 */
package kongo;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
   private static short[][] tileOffsetX = new short[3][];
   private static short[][] tileOffsetY = new short[3][];
   public static byte depth;
   private static byte[] foregroundData;
   private static byte[] backgroundData;
   public static byte mapHeader0;
   public static int mapId;
   private static Image[] layerImages = new Image[3];
   public static int boundsWidth;
   public static int boundsHeight;
   private static byte[] collisionData;
   /**
    * Start index of each collision row, built by setTileSize: row r begins at r * indexStride.
    */
   private static short[] rowOffsets;
   public static int tileSize;
   public static int scrollX;
   public static int mapWidth;
   public static int columns;
   public static int scrollY;
   public static int mapHeight;
   public static int rows;
   public static byte lastImageId0;
   public static byte lastImageId1;
   public static byte lastFlags;
   private static int viewportHeight;
   private static int viewportHalfHeight;
   private static int viewportHalfWidth;
   private static int viewportX;
   private static int viewportY;
   private static int viewportWidth;
   private static int viewportLeft;
   private static int viewportRight;
   private static int viewportTop;
   private static int viewportBottom;
   public static int halfTile;
   public static int indexStride;
   public static int indexCount;
   public static int cameraX;
   public static int cameraY;
   private static GameState loader;
   public static byte imageId0;
   public static byte imageId1;
   public static byte mapHeader3;

   private TileMap() {
   }

   public static void setLoader( GameState newLoader) {
      loader = newLoader;
      reset();
   }

   public static void release() {
      reset();
      loader = null;
   }

   public static void reset() {
      mapId = 0;
      columns = 0;
      rows = 0;
      tileSize = 0;
      imageId0 = 0;
      imageId1 = 0;
      mapHeader3 = 0;
      lastImageId0 = 0;
      lastImageId1 = 0;
      lastFlags = 0;
      backgroundData = null;
      foregroundData = null;
      collisionData = null;
      rowOffsets = null;
      layerImages[0] = null;
      layerImages[1] = null;
      layerImages[2] = null;
      tileOffsetX[0] = null;
      tileOffsetX[1] = null;
      tileOffsetX[2] = null;
      tileOffsetY[0] = null;
      tileOffsetY[1] = null;
      tileOffsetY[2] = null;

      try {
         // Blocks the calling thread for one second on every reset, including the resets made by
         // setLoader and release.
         Thread.sleep(1000L);
      } catch (Exception e) {
      }

      viewportX = 0;
      viewportY = 0;
      viewportWidth = 0;
      viewportHeight = 0;
      viewportHalfWidth = 0;
      viewportHalfHeight = 0;
      cameraX = 0;
      cameraY = 0;
   }

   public static int flagsAt(int x, int y) {
      if(x >= 0 && y >= 0 && x < boundsWidth && y < boundsHeight) {
         // Collision cells are half a tile wide and tall, so with tileSize 16 the point (20, 9)
         // falls in column 2, row 1, at index indexStride + 2.
         int col = x / halfTile;
         int row = y / halfTile;
         // The + binds before the &, so this is the stored byte read as unsigned, 0 to 255: a byte
         // of -1 gives 255 and a byte of 5 gives 5.
         return 256 + collisionData[rowOffsets[row] + col] & 255;
      } else {
         return 0;
      }
   }

   public static void loadMap(int id) {
      // Reloading the current map, or id 0, does nothing. mapId is set before reading, so after a
      // failed read a repeat call with the same id is skipped.
      if(mapId != id && id != 0) {
         byte[] header = new byte[16];
         byte[] chunkHeader = new byte[4];
         backgroundData = null;
         foregroundData = null;
         collisionData = null;
         System.gc();
         mapId = id;

         try {
            DataInputStream stream = new DataInputStream(loader.getClass().getResourceAsStream("/map/" + id + ".map"));
            stream.readFully(header);
            mapHeader0 = header[0];
            imageId0 = header[1];
            imageId1 = header[2];
            mapHeader3 = header[3];
            // Header bytes are signed, so columns, rows, tileSize and depth each fall within -128
            // to 127.
            columns = header[4];
            rows = header[5];
            tileSize = header[6];
            depth = header[7];
            scrollX = 0;
            scrollY = 0;
            mapWidth = columns * tileSize;
            mapHeight = rows * tileSize;
            boundsWidth = columns * tileSize;
            boundsHeight = rows * tileSize;
            indexStride = columns * 2;
            indexCount = rows * 2;
            halfTile = tileSize / 2;
            int dataSize = 0;
            // the first chunk is skipped
            stream.readFully(chunkHeader);
            int skippedSize = (loader.unsignedByte(chunkHeader[1]) << 8) + loader.unsignedByte(chunkHeader[0]);
            int skippedLength = (loader.unsignedByte(chunkHeader[3]) << 8) + loader.unsignedByte(chunkHeader[2]);
            stream.skipBytes(skippedLength);
            byte[] packed;
            // A foreground chunk exists only when depth is at least 2; the collision chunk always
            // follows.
            if(depth >= 2) {
               stream.readFully(chunkHeader);
               dataSize = (loader.unsignedByte(chunkHeader[1]) << 8) + loader.unsignedByte(chunkHeader[0]);
               int foregroundLength = (loader.unsignedByte(chunkHeader[3]) << 8) + loader.unsignedByte(chunkHeader[2]);
               packed = new byte[foregroundLength];
               stream.readFully(packed);
               foregroundData = new byte[dataSize];
               loader.decompress(packed, foregroundLength, foregroundData);
               packed = null;
            }

            stream.readFully(chunkHeader);
            dataSize = (loader.unsignedByte(chunkHeader[1]) << 8) + loader.unsignedByte(chunkHeader[0]);
            int collisionLength = (loader.unsignedByte(chunkHeader[3]) << 8) + loader.unsignedByte(chunkHeader[2]);
            packed = new byte[collisionLength];
            stream.readFully(packed);
            collisionData = new byte[dataSize];
            loader.decompress(packed, collisionLength, collisionData);
            packed = null;
            stream.close();
            // A layer image is reloaded only when its id is positive and differs from the previous
            // map's; otherwise the old image stays in place.
            if(imageId0 > 0 && imageId0 != lastImageId0) {
               layerImages[0] = loadImage(imageId0);
            }

            if(imageId1 > 0 && imageId1 != lastImageId1) {
               layerImages[1] = loadImage(imageId1);
            }

            // Recomputes the sizes set above and builds rowOffsets and the tile offsets for the
            // layers now loaded.
            setTileSize(tileSize);
            lastImageId0 = imageId0;
            lastImageId1 = imageId1;
            lastFlags = mapHeader3;
         } catch (Exception e) {
         }

      }
   }

   /**
    * Reads a 4-byte header of two little-endian 16-bit values, the data length and then the
    * compressed length. The following bytes are decoded as an image only when the compressed
    * length is 0; any other value, a missing file or a read error gives null.
    */
   public static Image loadImage(int id) {
      if(id == 0) {
         return null;
      } else {
         byte[] header = new byte[4];
         Image image = null;

         try {
            DataInputStream stream = new DataInputStream(loader.getClass().getResourceAsStream("/pak/" + id + ".pak"));
            stream.readFully(header);
            int length = (loader.unsignedByte(header[1]) << 8) + loader.unsignedByte(header[0]);
            int compressedLength = (loader.unsignedByte(header[3]) << 8) + loader.unsignedByte(header[2]);
            if(compressedLength == 0) {
               byte[] data = new byte[length];
               stream.readFully(data);
               image = Image.createImage(data, 0, length);
               data = null;
            }

            stream.close();
            return image;
         } catch (Exception e) {
            return null;
         }
      }
   }

   /**
    * Places the camera so that (x, y) sits at the viewport centre, held inside the map. With
    * mapWidth 320, a 176-wide viewport and x = 300, x + 88 passes the edge and cameraX becomes 320
    * - 176 = 144. A map smaller than the viewport clamps the camera to 0.
    */
   public static void centerViewport(int x, int y) {
      if(x + viewportHalfWidth >= mapWidth) {
         cameraX = x - (x + viewportHalfWidth - mapWidth) - viewportHalfWidth;
      } else {
         cameraX = x - viewportHalfWidth;
      }

      if(cameraX < 0) {
         cameraX = 0;
      }

      if(y + viewportHalfHeight >= mapHeight) {
         cameraY = y - (y + viewportHalfHeight - mapHeight) - viewportHalfHeight;
      } else {
         cameraY = y - viewportHalfHeight;
      }

      if(cameraY < 0) {
         cameraY = 0;
      }

   }

   /**
    * Reads columns and rows, so it must follow a map load.
    */
   public static void setTileSize(int size) {
      tileSize = size;
      scrollX = 0;
      scrollY = 0;
      mapWidth = columns * tileSize;
      mapHeight = rows * tileSize;
      boundsWidth = columns * tileSize;
      boundsHeight = rows * tileSize;
      indexStride = columns * 2;
      indexCount = rows * 2;
      halfTile = tileSize / 2;
      rowOffsets = null;
      rowOffsets = new short[indexCount];

      int i;
      for(i = 0; i < indexCount; ++i) {
         // The cast to short stays exact only while indexStride * (indexCount - 1) is below 32768.
         rowOffsets[i] = (short)(indexStride * i);
      }

      for(i = 0; i < 3; ++i) {
         // Offsets are built for a layer whose image is loaded; layers 0 and 1 also need their
         // grid to be present, while layer 2 needs only its image.
         if((i != 0 || backgroundData != null) && (i != 1 || foregroundData != null) && layerImages[i] != null) {
            int tilesAcross = layerImages[i].getWidth() / tileSize;
            int tilesDown = layerImages[i].getHeight() / tileSize;
            int tileTotal = tilesAcross * tilesDown;
            tileOffsetX[i] = null;
            tileOffsetY[i] = null;
            tileOffsetX[i] = new short[tileTotal];
            tileOffsetY[i] = new short[tileTotal];
            int index = 0;

            for(int row = 0; row < tilesDown; ++row) {
               for(int col = 0; col < tilesAcross; ++index) {
                  // Tiles are numbered row by row across the image: a 64 by 32 image with 16-pixel
                  // tiles has 4 across, so tile 5 starts at (16, 16).
                  tileOffsetX[i][index] = (short)(col * tileSize);
                  tileOffsetY[i][index] = (short)(row * tileSize);
                  ++col;
               }
            }
         }
      }

   }

   /**
    * Stores the on-screen rectangle and its half sizes, which centerViewport and draw read.
    */
   public static void setViewport(int x, int y, int width, int height) {
      viewportX = x;
      viewportY = y;
      viewportWidth = width;
      viewportHeight = height;
      viewportHalfWidth = width / 2;
      viewportHalfHeight = height / 2;
      viewportLeft = x;
      viewportTop = y;
      viewportRight = x + width;
      viewportBottom = y + height;
   }

   /**
    * Draws layer 0 as one image at the viewport origin, then the visible foreground tiles from
    * layer 1 on top, when the map has them. Nothing is drawn until layer 0 is loaded.
    */
   public static void draw(Graphics graphics, int offsetX, int offsetY) {
      if(layerImages[0] != null) {
         if(graphics != null) {
            int originX = offsetX + viewportX;
            int originY = offsetY + viewportY;
            graphics.setClip(viewportX, viewportY, viewportWidth, viewportHeight);
            // Layer 0 is drawn once at the viewport origin and does not follow the camera.
            graphics.drawImage(layerImages[0], originX, originY, 20);
            int firstCol = cameraX / tileSize;
            int firstRow = cameraY / tileSize;
            // At most 12 columns and 11 rows are visited from the camera's first tile, and fewer
            // at the map edge.
            int lastCol = firstCol + 12;
            if(lastCol >= columns) {
               lastCol = columns;
            }

            int lastRow = firstRow + 11;
            if(lastRow >= rows) {
               lastRow = rows;
            }

            // Shifts the first tile back by the camera's offset inside it: cameraX 37 with
            // 16-pixel tiles gives firstCol 2 and a start 5 pixels left of the origin.
            int startX = originX - (cameraX - firstCol * tileSize);
            int startY = originY - (cameraY - firstRow * tileSize);
            // The foreground grid has one byte per tile with a row stride of columns, unlike the
            // half-tile collision grid.
            int rowStart = firstRow * columns;
            int row = firstRow;

            for(int drawY = startY; foregroundData != null && row < lastRow && drawY < viewportBottom; drawY += tileSize) {
               int drawX = startX;

               for(int col = firstCol; col < lastCol && drawX < viewportRight; ++col) {
                  // Stored values are tile numbers plus one, so 0 means no tile. Bytes above 127
                  // read as negative and are skipped as well.
                  int tile = foregroundData[rowStart + col] - 1;
                  if(tile >= 0) {
                     short srcX = tileOffsetX[1][tile];
                     short srcY = tileOffsetY[1][tile];
                     graphics.setClip(drawX, drawY, tileSize, tileSize);
                     graphics.drawImage(layerImages[1], -srcX + drawX, -srcY + drawY, 20);
                  }

                  drawX += tileSize;
               }

               ++row;
               rowStart += columns;
            }

         }
      }
   }
}
