/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * It holds only what this game uses: the DirectGraphics type and its drawImage, whose last
 * argument is a rotation in degrees. A device supplies the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
