/*
 * Two-stage stop picker: a grid of first letters, then a scrollable list of the names from
 * owner.stopNames that start with the chosen one. letterIndex sets the stage: -1 shows the grid, 0
 * lists names whose first character is at most '9', and n > 0 lists the n-th letter present. The
 * grid holds only letters that occur in the names, so paint() computes lastCell and keyPressed()
 * relies on it. Both stages filter names with the same first-character test in three places.
 * Choosing a name passes its index in owner.stopNames to owner.routeCanvas.setIndex and shows that
 * canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class PickerCanvas
  extends Canvas
{
  transport owner;
  
  int width;
  
  int height;
  
  int index;
  
  int cellWidth;
  
  /**
   * Character of the chosen cell; it is 0 until paint derives it from letterIndex.
   */
  int letter;
  
  int letterCount;
  
  /**
   * One flag per Cyrillic capital from 1040 to 1071, set when some stop name starts with it.
   */
  boolean[] hasLetter;
  
  String name;
  
  /**
   * Grid cursor column; together with gridRow it is kept across shows.
   */
  int column;
  
  int gridRow;
  
  // -1 while the letter grid is shown, else the chosen cell
  int letterIndex;
  
  /**
   * Number of the last grid cell, set by paint and used by the grid navigation.
   */
  int lastCell;
  
  int lineHeight;
  
  int cell;
  
  /**
   * Count of names passing the filter; 0 makes the next paint recount it and reset the scroll.
   */
  int itemCount;
  
  int y;
  
  int counter;
  
  /**
   * Filtered position of the first visible name.
   */
  int scrollTop;
  
  /**
   * Filtered position of the highlighted name.
   */
  int selected;
  
  int visibleRows;
  
  PickerCanvas(transport owner)
  {
    this.owner = owner;
    scanLetters();
  }
  
  /**
   * Rebuilds hasLetter from the first character of each name in owner.stopNames and resets the
   * grid cursor to the top-left cell.
   */
  final void scanLetters()
  {
    this.gridRow = 0;
    this.column = 0;
    this.letterCount = 32;
    this.hasLetter = new boolean[this.letterCount];
    for (this.index = 0; this.index < this.letterCount; this.index += 1) {
      this.hasLetter[this.index] = false;
    }
    for (this.index = 0; this.index < this.owner.stopNames.size(); this.index += 1)
    {
      this.letter = ((String)this.owner.stopNames.elementAt(this.index)).charAt(0);
      // 1040 is the Cyrillic capital A
      if (this.letter >= 1040) {
        this.hasLetter[(this.letter - 1040)] = true;
      }
    }
  }
  
  final void show()
  {
    Display.getDisplay(this.owner).setCurrent(this);
    this.letterIndex = -1;
  }
  
  protected final void paint(Graphics graphics)
  {
    this.width = (getWidth() - 2);
    this.height = getHeight();
    this.lineHeight = (this.owner.renderer.getLineHeight() + 1);
    this.visibleRows = (this.height / this.lineHeight);
    graphics.setColor(0xC8DEDE);
    graphics.fillRect(0, 0, this.width + 2, this.height);
    graphics.setColor(0);
    if (this.letterIndex < 0)
    {
      // Cells run row by row, so cell c sits at column c % columns and row c / columns; with 4
      // columns, cell 6 is at column 2, row 1.
      this.cellWidth = (this.width / this.owner.columns);
      this.owner.renderer.setAlignment(TextRenderer.ALIGN_HCENTER, TextRenderer.ALIGN_TOP);
      this.cell = 0;
      // cell 0 holds the names starting with a digit
      for (this.index = 0; this.index <= this.letterCount; this.index += 1) {
        // Only letters present get a cell, so cell numbers skip absent letters.
        if ((this.index <= 0) || (this.hasLetter[(this.index - 1)]))
        {
          if ((this.column == this.cell % this.owner.columns) && (this.gridRow == this.cell / this.owner.columns))
          {
            graphics.setColor(0xDD5555);
            graphics.fillRect(this.column * this.cellWidth, this.gridRow * this.lineHeight, this.cellWidth, this.lineHeight);
            graphics.setColor(0);
          }
          this.owner.renderer.drawText(graphics, this.cellWidth * (this.cell % this.owner.columns) + this.cellWidth / 2, this.lineHeight * (this.cell / this.owner.columns), "" + (char)(this.index != 0 ? 1040 + this.index - 1 : 8470));
          this.cell += 1;
        }
      }
      this.lastCell = (this.cell - 1);
      return;
    }
    this.owner.renderer.setAlignment(TextRenderer.ALIGN_LEFT, TextRenderer.ALIGN_TOP);
    int firstChar;
    if (this.letter == 0)
    {
      // Turns the cell number back into a character by counting set flags: with flags set only at
      // indexes 0 and 2, cell 2 stops the loop at index 3, giving 1040 + 2.
      if (this.letterIndex > 0)
      {
        this.counter = 0;
        for (this.index = 0; this.counter < this.letterIndex; this.index += 1) {
          if (this.hasLetter[this.index]) {
            this.counter += 1;
          }
        }
        firstChar = 1040 + this.index - 1;
      }
      else
      {
        // Cell 0 filters on the first character being at most '9', so here letter only needs to be
        // nonzero to avoid recomputing.
        firstChar = 49;
      }
      this.letter = firstChar;
    }
    // The count and reset run once per new choice, because FIRE in the grid sets itemCount to 0.
    if (this.itemCount == 0)
    {
      for (this.index = 0; this.index < this.owner.stopNames.size(); this.index += 1)
      {
        this.name = ((String)this.owner.stopNames.elementAt(this.index));
        // Cell 0 keeps names whose first character is at most '9', and other cells keep names
        // starting with letter; this test must match the ones in the drawing loop and in FIRE.
        if (((this.letterIndex <= 0) || (this.name.charAt(0) == this.letter)) && ((this.letterIndex != 0) || (this.name.charAt(0) <= '9'))) {
          this.itemCount += 1;
        }
      }
      this.selected = 0;
      this.scrollTop = 0;
    }
    graphics.setColor(0xDD5555);
    graphics.fillRect(1, 1 + (this.selected - this.scrollTop) * this.lineHeight, this.width, this.lineHeight);
    graphics.setColor(0);
    this.y = 1;
    this.counter = 0;
    // Names before scrollTop are counted but not drawn, and drawing stops once y passes the screen
    // height.
    for (this.index = 0; (this.y < this.height) && (this.index < this.owner.stopNames.size()); this.index += 1)
    {
      this.name = ((String)this.owner.stopNames.elementAt(this.index));
      if (((this.letterIndex <= 0) || (this.name.charAt(0) == this.letter)) && ((this.letterIndex != 0) || (this.name.charAt(0) <= '9')))
      {
        if (this.counter >= this.scrollTop)
        {
          this.owner.renderer.drawText(graphics, 1, this.y, this.name);
          this.y += this.lineHeight;
        }
        this.counter += 1;
      }
    }
    if (this.visibleRows < this.itemCount)
    {
      graphics.setColor(0x229933);
      graphics.fillRect(this.width + 1, 0, 1, this.height);
      graphics.setColor(0x112233);
      // The thumb top moves from 0 to nine tenths of the height as selected goes from 0 to
      // itemCount - 1; height 100, 21 items and selected 10 give 45.
      graphics.fillRect(this.width - 1, this.selected * 9 * this.height / 10 / (this.itemCount - 1), 3, this.height / 10);
    }
  }
  
  public final void keyPressed(int keyCode)
  {
    // the menu key or key 3 goes back
    if (((this.owner.menuKey != -1) && (this.owner.menuKey == keyCode)) || (keyCode == KEY_NUM3))
    {
      // Back from the list returns to the grid; back from the grid leaves the picker.
      if (this.letterIndex >= 0) {
        this.letterIndex = -1;
      } else {
        Display.getDisplay(this.owner).setCurrent(this.owner.routeCanvas);
      }
    }
    else
    {
      switch (getGameAction(keyCode))
      {
      case FIRE: 
        if (this.letterIndex < 0)
        {
          // Cell number under the cursor, counting row by row.
          this.letterIndex = (this.gridRow * this.owner.columns + this.column);
          this.letter = 0;
          this.itemCount = 0;
        }
        else
        {
          this.counter = 0;
          // Finds the name whose filtered position equals selected and hands its index in
          // owner.stopNames to the route canvas.
          for (this.index = 0; this.index < this.owner.stopNames.size(); this.index += 1)
          {
            this.name = ((String)this.owner.stopNames.elementAt(this.index));
            if (((this.letterIndex <= 0) || (this.name.charAt(0) == this.letter)) && ((this.letterIndex != 0) || (this.name.charAt(0) <= '9'))) {
              if (this.selected == this.counter++)
              {
                this.letterIndex = -1;
                this.owner.routeCanvas.setIndex(this.index);
                Display.getDisplay(this.owner).setCurrent(this.owner.routeCanvas);
                return;
              }
            }
          }
        }
        break;
      case UP: 
        if (this.letterIndex < 0)
        {
          if (this.gridRow > 0)
          {
            this.gridRow -= 1;
          }
          else
          {
            // UP from the top row wraps to the last row, pulling the column left if that row is
            // short; with 4 columns and lastCell 9, column 3 becomes column 1 of row 2.
            this.gridRow = (this.lastCell / this.owner.columns);
            if (this.gridRow * this.owner.columns + this.column > this.lastCell) {
              this.column = (this.lastCell - this.gridRow * this.owner.columns);
            }
          }
        }
        else if (this.selected > 0)
        {
          this.selected -= 1;
          // Scrolling starts once the selection rises above the middle of the visible rows.
          if (this.selected - this.scrollTop < this.visibleRows / 2) {
            if (this.scrollTop > 0) {
              this.scrollTop -= 1;
            }
          }
        }
        else
        {
          // UP at the first name wraps to the last one, scrolled so the list ends at the bottom.
          this.selected = (this.itemCount - 1);
          this.scrollTop = (this.itemCount - this.visibleRows);
          if (this.scrollTop < 0) {
            this.scrollTop = 0;
          }
        }
        break;
      case DOWN: 
        if (this.letterIndex < 0)
        {
          this.gridRow += 1;
          // Past the last cell, DOWN wraps to row 0 if the whole row is empty, and otherwise moves
          // to that row's last cell.
          if (this.gridRow * this.owner.columns + this.column > this.lastCell) {
            if (this.gridRow * this.owner.columns > this.lastCell) {
              this.gridRow = 0;
            } else {
              this.column = (this.lastCell - this.gridRow * this.owner.columns);
            }
          }
        }
        else if (this.selected < this.itemCount - 1)
        {
          this.selected += 1;
          if (this.selected - this.scrollTop > this.visibleRows / 2) {
            if (this.scrollTop + this.visibleRows < this.itemCount) {
              this.scrollTop += 1;
            }
          }
        }
        else
        {
          this.scrollTop = 0;
          this.selected = 0;
        }
        break;
      case LEFT: 
        if (this.letterIndex < 0)
        {
          this.column -= 1;
          if (this.column < 0) {
            // LEFT from column 0 wraps to the end of the row: the last column on full rows, and
            // the last cell's column on the final row.
            if (this.gridRow < this.lastCell / this.owner.columns) {
              this.column = (this.owner.columns - 1);
            } else {
              this.column = (this.lastCell - this.gridRow * this.owner.columns);
            }
          }
        }
        else
        {
          // LEFT and RIGHT page by visibleRows - 1 rows so one row stays in view, clamped to the
          // list bounds.
          this.selected -= (this.visibleRows - 1);
          this.scrollTop -= (this.visibleRows - 1);
          if (this.selected < 0) {
            this.selected = 0;
          }
          if (this.scrollTop < 0) {
            this.scrollTop = 0;
          }
        }
        break;
      case RIGHT: 
        if (this.letterIndex < 0)
        {
          this.column += 1;
          // RIGHT wraps to column 0 at the row end or after the last cell.
          if ((this.column == this.owner.columns) || (this.gridRow * this.owner.columns + this.column > this.lastCell)) {
            this.column = 0;
          }
        }
        else
        {
          this.selected += (this.visibleRows - 1);
          this.scrollTop += (this.visibleRows - 1);
          if (this.selected >= this.itemCount) {
            this.selected = (this.itemCount - 1);
          }
          if (this.scrollTop > this.itemCount - this.visibleRows) {
            this.scrollTop = (this.itemCount - this.visibleRows);
          }
          if (this.scrollTop < 0) {
            this.scrollTop = 0;
          }
        }
        break;
      default: 
        break;
      }
    }
    repaint();
  }
}
