import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Esta clase permite dibujar un tilesheet.<br>
 * 
 * tipos de dibujo: <br>
 * drawTile <br>
 * drawTileRotated <br>
 * <br>
 * visualiza una región del grafico recortada <br>
 * drawImageClipped <br>
 * 
 */
public final class TileSheet {

    /**
     * imagen del tilesheet
     */
    private Image image;
    /**
     * ancho del tile
     */    
    public int tileWidth = 18;
    /**
     * Altura del tile
     */       
    public int tileHeight = 18;
    /**
     * columnas del tilesheet
     */
    private int columns;
    /**
     * filas del tilesheet
     */    
    private  int rows;
    

    /**
     * Es el constructor de la clase TileSheet; usa tiles de 18x18
     * @param image imagen tile original
     * @param tileWidth no se utiliza
     * @param tileHeight no se utiliza
     */
    public TileSheet(Image image, int tileWidth, int tileHeight) {
        this.image = image;
        // Uses the 18x18 defaults, not the arguments; a 90x36 image gives 5 columns and 2 rows.
        this.columns = this.image.getWidth() / this.tileWidth;
        this.rows = this.image.getHeight() / this.tileHeight;
    }

    /**
     * Es el constructor de la clase TileSheet
     * @param numberOfColumns número de columnas del tilesheet
     * @param numberOfRows número de filas del tilesheet
     * @param image imagen tile
     */
    public TileSheet(int numberOfColumns, int numberOfRows, Image image ) {
        this.image = image;
        // Integer division: a 100-pixel-wide image split into 3 columns gives 33-pixel tiles, and
        // the last pixel column is never shown.
        this.tileWidth = this.image.getWidth() / numberOfColumns;
        this.tileHeight = this.image.getHeight() / numberOfRows;
        this.columns = this.image.getWidth() / this.tileWidth;
        this.rows = this.image.getHeight() / this.tileHeight;
    }

    /**
     * Permite dibujar un tile específico en las coordenadas X y Y
     * @param display objeto donde se dibuja el tile
     * @param x posicion x inicial
     * @param y posicion y inicial
     * @param col columna del tile en el tilesheet
     * @param row fila del tile en el tilesheet
     * @param centered cuando es verdadero las coordenadas son el centro del tile, si no la esquina superior izquierda
     */
    public final void drawTile(Graphics display, int x, int y, int col, int row,  boolean centered ) {

        if(centered) { 
            // Halving by shift: an 18-pixel tile moves 9 pixels left and up.
            x -= this.tileWidth >> 1;
            y -= this.tileHeight >> 1;
        }
        
        // Skips tiles wholly off screen; a tile at x = -18 ends exactly at the left edge.
        if ( x >= GameCanvas.screenWidth   || x <= -this.tileWidth )  return;
        if ( y >= GameCanvas.screenHeight  || y <= -this.tileHeight ) return;
        
        // The clip limits drawing to one tile, so the whole sheet can be drawn offset and only the
        // chosen tile shows.
        GameCanvas.setClipRect(display, x, y, this.tileWidth, this.tileHeight );
        
        // Shifts the sheet so tile (col,row) lands on (x,y): col 2 with 18-pixel tiles draws the
        // image 36 pixels to the left.
        display.drawImage(this.image, x - this.tileWidth *  col , y - this.tileHeight * row , Graphics.TOP|Graphics.LEFT);

        // Restores the full-screen clip so later drawing is not limited to this tile.
        GameCanvas.setClipRect(display, 0,0, GameCanvas.screenWidth, GameCanvas.screenHeight );

    }

   
    /**
     * Dibuja un tile rotado desde la esquina superior izquierda
     * @param display objeto donde se dibuja el tile
     * @param tileX posicion x
     * @param tileY posicion y
     * @param column columna del tile en el tilesheet
     * @param secondRow no se utiliza
     * @param rotation 1 = 90, 2 = 180, 3 = 270 grados; otro valor sin rotación
     * @param centered no se utiliza
     */
    public final void drawTileRotated(Graphics display, int tileX, int tileY,  int column, int secondRow, int rotation, boolean centered ) {
        
        if ( tileX >= GameCanvas.screenWidth  ||  tileX <= -this.tileWidth )  return;
        if ( tileY >= GameCanvas.screenHeight ||  tileY <= -this.tileHeight ) return;         

        int col = 0;
        int row = 0;
        int angle = 0;
        
        DirectGraphics directGraphics = GameCanvas.directGraphics;
        

        GameCanvas.setClipRect(display, tileX, tileY, this.tileWidth, this.tileHeight );
        
        // Without a matching rotation case the tile is taken from row 0 and angle stays 0.
        col = column;
        
        // After DirectGraphics rotates the whole sheet, the wanted tile sits at a new column and
        // row; each case maps column to that position.
        switch(rotation) {
            case 1:
                col = 0;
                row = ((this.columns - 1) - column );
                angle = 90;
                break;
                
            case 2:
                col = (this.columns - 1) - column ;
                row = this.rows - 1;
                angle = 180; 
                break;
                
            case 3:
                col = this.rows - 1;
                row = column;
                angle = 270;
                break;        
           
        }

        // Angle is in degrees as DirectGraphics expects.
        directGraphics.drawImage(this.image, tileX - this.tileWidth *  col,  tileY - this.tileHeight * row,  Graphics.TOP|Graphics.LEFT , angle);

        GameCanvas.setClipRect(display, 0,0, GameCanvas.screenWidth, GameCanvas.screenHeight );

    }
    
    
  
  
  public static void drawImageClipped(Graphics display, Image imgFrame, int tileX, int tileY, int col, int row, int width, int height) {
                
        // col and row here are pixel offsets into the image, not tile indices.
        GameCanvas.setClipRect(display, tileX, tileY, width, height);

        display.drawImage(imgFrame, //Image
            tileX -  col ,          //X
            tileY -  row ,          //Y
            Graphics.TOP | Graphics.LEFT); //ancla


        GameCanvas.setClipRect(display, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);            
        
    }
    

  

}
