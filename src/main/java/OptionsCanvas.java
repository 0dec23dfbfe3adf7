/*
 * Settings screen that pages through four option groups: font size, column count, number of
 * transfer variants and the menu/back key. show() copies the owner's current values into working
 * fields. paint() draws the active page and sets lastRow, the last selectable list row, which
 * keyPressed() then uses for navigation. Focus moves between the option rows and up to three
 * buttons. Only the OK button writes the working values back to the owner and to owner.store
 * before returning to owner.routeCanvas; Cancel returns without saving.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class OptionsCanvas
  extends Canvas
{
  Display display;
  int width;
  int height;
  int lineHeight;
  
  int buttonWidth;
  int buttonX;
  int y;
  // 0 while the option list has the focus, 1 to 3 for the buttons
  int focus;
  /**
   * Page number 0 to 3; only the Next button advances it, and page 3 has no Next button.
   */
  int page;
  /**
   * Selected list row, compared with lastRow when moving between the list and the buttons.
   */
  int row;
  /**
   * Index of the last list row on the current page, set by paint: 2 for font sizes, 4 for
   * transfers and 0 for the one-line pages.
   */
  int lastRow;
  /**
   * Working copies edited on the pages; the owner's values change only on OK.
   */
  int fontSize;
  int columns;
  int transfers;
  int markerOffset;
  int menuKey;
  transport owner;
  
  public OptionsCanvas(transport owner)
  {
    this.owner = owner;
    this.page = 0;
    this.display = Display.getDisplay(this.owner);
  }
  
  final void show()
  {
    this.lastRow = 0;
    this.page = 0;
    // Focus starts on the first button, with the row preset to the last font-size row.
    this.focus = 1;
    this.row = 2;
    this.display.setCurrent(this);
    this.fontSize = this.owner.fontSize;
    this.columns = this.owner.columns;
    this.transfers = this.owner.searchLimit;
    this.menuKey = this.owner.menuKey;
  }
  
  protected final void paint(Graphics graphics)
  {
    this.width = getWidth();
    this.height = getHeight();
    graphics.setColor(0xC8DEDE);
    graphics.fillRect(0, 0, this.width, this.height);
    graphics.setColor(0xEE1111);
    graphics.drawRect(0, 0, this.width - 1, this.height - 1);
    this.lineHeight = this.owner.renderer.getLineHeight();
    this.buttonWidth = (this.owner.renderer.measureText("Отмена") + 20);
    this.buttonX = ((this.width - this.buttonWidth) / 2);
    this.y = 0;
    // Vertical offset that centres a marker within a text line.
    this.markerOffset = (this.lineHeight / 2 + 1);
    graphics.setColor(0xFF);
    if (this.page == 0)
    {
      this.lastRow = 2;
      this.owner.renderer.drawAlignedText(graphics, this.width / 2, 0, "Размер шрифта", TextRenderer.ALIGN_HCENTER, TextRenderer.ALIGN_TOP);
      // Every line is lineHeight + 3 pixels tall, and the title takes the first line.
      this.y += this.lineHeight + 3;
      graphics.setColor(0);
      TextRenderer.drawMarker(graphics, 10, this.y + this.markerOffset, this.fontSize == 0);
      this.owner.renderer.drawAlignedText(graphics, 10 + this.lineHeight, this.y, "Мелкий", TextRenderer.ALIGN_LEFT, TextRenderer.ALIGN_TOP);
      this.y += this.lineHeight + 3;
      TextRenderer.drawMarker(graphics, 10, this.y + this.markerOffset, this.fontSize == 1);
      this.owner.renderer.drawText(graphics, 10 + this.lineHeight, this.y, "Средний");
      this.y += this.lineHeight + 3;
      TextRenderer.drawMarker(graphics, 10, this.y + this.markerOffset, this.fontSize == 2);
      this.owner.renderer.drawText(graphics, 10 + this.lineHeight, this.y, "Крупный");
      this.y += this.lineHeight + 3;
    }
    else if (this.page == 1)
    {
      this.lastRow = 0;
      this.owner.renderer.drawAlignedText(graphics, this.width / 2, 0, "Кол-во столбцов", TextRenderer.ALIGN_HCENTER, TextRenderer.ALIGN_TOP);
      this.y += this.lineHeight + 3;
      graphics.setColor(0);
      this.owner.renderer.drawAlignedText(graphics, 10, this.y, this.columns + " (более 3)", TextRenderer.ALIGN_LEFT, TextRenderer.ALIGN_TOP);
      this.y += this.lineHeight + 3;
    }
    else if (this.page == 2)
    {
      this.lastRow = 4;
      this.owner.renderer.drawAlignedText(graphics, this.width / 2, 0, "Вариантов пересадок", TextRenderer.ALIGN_HCENTER, TextRenderer.ALIGN_TOP);
      this.y += this.lineHeight + 3;
      graphics.setColor(0);
      TextRenderer.drawMarker(graphics, 10, this.y + this.markerOffset, this.transfers == 1);
      this.owner.renderer.drawAlignedText(graphics, 10 + this.lineHeight, this.y, "1", TextRenderer.ALIGN_LEFT, TextRenderer.ALIGN_TOP);
      this.y += this.lineHeight + 3;
      TextRenderer.drawMarker(graphics, 10, this.y + this.markerOffset, this.transfers == 2);
      this.owner.renderer.drawAlignedText(graphics, 10 + this.lineHeight, this.y, "2", TextRenderer.ALIGN_LEFT, TextRenderer.ALIGN_TOP);
      this.y += this.lineHeight + 3;
      TextRenderer.drawMarker(graphics, 10, this.y + this.markerOffset, this.transfers == 3);
      this.owner.renderer.drawAlignedText(graphics, 10 + this.lineHeight, this.y, "3", TextRenderer.ALIGN_LEFT, TextRenderer.ALIGN_TOP);
      this.y += this.lineHeight + 3;
      TextRenderer.drawMarker(graphics, 10, this.y + this.markerOffset, this.transfers == 4);
      this.owner.renderer.drawAlignedText(graphics, 10 + this.lineHeight, this.y, "4", TextRenderer.ALIGN_LEFT, TextRenderer.ALIGN_TOP);
      this.y += this.lineHeight + 3;
      TextRenderer.drawMarker(graphics, 10, this.y + this.markerOffset, this.transfers == 5);
      this.owner.renderer.drawAlignedText(graphics, 10 + this.lineHeight, this.y, "все", TextRenderer.ALIGN_LEFT, TextRenderer.ALIGN_TOP);
      this.y += this.lineHeight + 3;
    }
    else if (this.page == 3)
    {
      this.lastRow = 0;
      this.owner.renderer.drawAlignedText(graphics, this.width / 2, 0, "Клавиша МЕНЮ\\назад", TextRenderer.ALIGN_HCENTER, TextRenderer.ALIGN_TOP);
      this.y += this.lineHeight + 3;
      graphics.setColor(0);
      this.owner.renderer.drawAlignedText(graphics, 10, this.y, (this.menuKey == -1 ? "не " : "") + "назначена", TextRenderer.ALIGN_LEFT, TextRenderer.ALIGN_TOP);
      this.y += this.lineHeight + 3;
      // While the key line is focused, the hint tells whether the working key still equals the
      // owner's saved one.
      if ((this.row == 0) && (this.focus == 0)) {
        this.owner.renderer.drawAlignedText(graphics, 10, this.y, this.owner.menuKey == this.menuKey ? "нажми нужную." : "переназначена.", TextRenderer.ALIGN_LEFT, TextRenderer.ALIGN_TOP);
      }
    }
    if (this.focus == 0) {
      // The focus frame surrounds list row r at (lineHeight + 3) * (r + 1) - 1, skipping the
      // title; with lineHeight 12, row 0 is framed from y 14.
      graphics.drawRect(2, (this.lineHeight + 3) * (this.row + 1) - 1, this.width - 5, this.lineHeight + 3);
    }
    // Page 3 drops the Next button, so there OK is focus 1 and Cancel is focus 2.
    if (this.page != 3)
    {
      this.y += 5;
      this.owner.drawButton(graphics, this.buttonX, this.y, this.buttonWidth, this.lineHeight + 6, this.focus == 1, "Далее");
    }
    this.y += this.lineHeight + 8;
    this.owner.drawButton(graphics, this.buttonX, this.y, this.buttonWidth, this.lineHeight + 6, ((this.page != 3) && (this.focus == 2)) || ((this.page == 3) && (this.focus == 1)), "ОК");
    this.y += this.lineHeight + 8;
    this.owner.drawButton(graphics, this.buttonX, this.y, this.buttonWidth, this.lineHeight + 6, ((this.page != 3) && (this.focus == 3)) || ((this.page == 3) && (this.focus == 2)), "Отмена");
  }
  
  public final void keyPressed(int keyCode)
  {
    // On page 3, with the list focused, any key other than UP, DOWN and FIRE is recorded as the
    // new menu key, and the screen then repaints to show the hint.
    if ((this.page == 3) && (this.focus == 0) && (getGameAction(keyCode) != UP) && (getGameAction(keyCode) != DOWN) && (getGameAction(keyCode) != FIRE)) {
      this.menuKey = keyCode;
    }
    // keys 4 to 8 set the column count
    if ((this.page == 1) && (keyCode > KEY_NUM3) && (keyCode < KEY_NUM9))
    {
      // KEY_NUM0 to KEY_NUM9 are consecutive codes, so KEY_NUM5 gives 5; the early return skips
      // game-action handling for these keys.
      this.columns = (keyCode - KEY_NUM0);
      repaint();
      return;
    }
    switch (getGameAction(keyCode))
    {
    default: 
      break;
    case UP: 
      // UP moves through the buttons first; leaving the top button enters the list at its last
      // row.
      if (this.focus > 0)
      {
        this.focus -= 1;
        if (this.focus == 0) {
          this.row = this.lastRow;
        }
      }
      else if (this.row > 0)
      {
        this.row -= 1;
      }
      break;
    case DOWN: 
      // DOWN walks the list down to lastRow before moving on to the buttons.
      if (this.row < this.lastRow) {
        this.row += 1;
      } else if (this.focus < 3) {
        this.focus += 1;
      }
      break;
    case FIRE: 
      if (this.focus > 0) {
        // Focus 3, or 2 on page 3, is Cancel; focus 2, or 1 on page 3, is OK; the remaining button
        // is Next.
        if ((this.focus != 3) && ((this.page != 3) || (this.focus != 2)))
        {
          if ((this.focus != 2) && ((this.page != 3) || (this.focus != 1))) {
            this.page += 1;
          } else {
            // Each record stores its value as decimal text: id 3 for font size, 6 for columns, 7
            // for the transfer limit and 14 for the menu key.
            this.owner.store.writeRecord((byte)3, "" + (this.owner.fontSize = this.fontSize));
            this.owner.store.writeRecord((byte)6, "" + (this.owner.columns = this.columns));
            this.owner.store.writeRecord((byte)7, "" + (this.owner.searchLimit = this.transfers));
            this.owner.store.writeRecord((byte)14, "" + (this.owner.menuKey = this.menuKey));
            this.display.setCurrent(this.owner.routeCanvas);
          }
        }
        else {
          this.display.setCurrent(this.owner.routeCanvas);
        }
      } else {
        // On page 0, rows 0 to 2 pick the font size; on page 2, rows 0 to 4 give limits 1 to 5,
        // the last shown as all; pages 1 and 3 take no list selection.
        switch (this.page)
        {
        case 0: 
          this.fontSize = this.row;
          break;
        case 2: 
          this.transfers = (this.row + 1);
        }
      }
      break;
    }
    repaint();
  }
}
