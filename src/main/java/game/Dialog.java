/*
 * Runs the game's modal screens: windowed text, a high-score list, scrolling text over an image, a
 * timed game-over card, a three-item menu and name entry. A static run method builds a Dialog,
 * stores it in owner.dialog, calls runLoop, then reads selection (or the shared name buffer) and
 * clears owner.dialog; runLoading only paints once while it waits for a thread. runLoop calls
 * update at a fixed step. update advances timers and scrolling and, once finished is set, reads
 * GameCanvas key taps to set selection and clear running. paint draws the current state by
 * screenType and mode, using layout and scroll limits the constructor computes once on a 352 by
 * 416 screen.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.alexa.GameMIDlet;

public final class Dialog
{

  /**
   * Result that runScreen returns; it stays 0 unless a key handler sets it, such as 1 for confirm
   * and 2 for back in mode 1, or the cursor index in menu mode 5.
   */
  public int selection = 0;

  /**
   * Chooses key handling and how content is drawn: 0 to 2 show text, 2 also skips the
   * drawUnlockIcons call, 4 is name entry and 5 is the menu's own handling.
   */
  public int mode = 0;
  /**
   * Chooses layout and paint: 0, 1, 2 and 4 get the window layout in the constructor, but 4 is
   * painted as full-screen text over overlayImage; 3 is near-full-screen text, 5 the timed
   * game-over card and 6 the menu.
   */
  public int screenType = 0;

  /**
   * Set only for screen types 4 and 5; type 5 measures its 2000 ms wait from it.
   */
  public long startTime;

  /**
   * While false, update skips all key handling, so timed and auto-scrolling screens cannot be left
   * early; scrollDown or the type 5 timer sets it.
   */
  public boolean finished = false;

  public BitmapFont renderer;

  public GameCanvas owner;

  public char[] content = "".toCharArray();

  /**
   * Wrapped rows of content from renderer.buildTiles; its length is the row count used for content
   * height and scroll limits.
   */
  public short[][] tiles;

  public char[] title = "".toCharArray();

  /**
   * Window geometry; screen type 5 matches no layout case and keeps these defaults.
   */
  public int areaWidth = 312;
  public int areaHeight = 0;
  public int areaTop = 0;

  public int contentWidth = 0;
  public int contentLeft = 0;
  public int contentHeight = 0;
  public int contentTop = 0;

  /**
   * Vertical middle of the window, where mode 4 draws its name-entry box.
   */
  public int labelY = 0;

  private int cursor;
  /**
   * Indices into GameCanvas.strings for the menu items; item 1 gets the sound state appended.
   */
  private int[] menuItems = new int[] { 30, 17, 31 };

  private byte menuCount = (byte)menuItems.length;

  public Image overlayImage;

  public int pendingAction = -1; // -1=nothing, 1=scroll up, 2=scroll down

  public boolean scrollable = false;

  /**
   * Pixels scrolled from the top of the content, from 0 up to the limit in scrollDown.
   */
  public int scrollOffset = 0;

  /**
   * Whole rows that fit in contentHeight, the count drawTileMap draws.
   */
  public int visibleRows = 0;

  /**
   * Passed to GameCanvas.drawUnlockIcons; in mode 4 update sets it from the name length, and only
   * an odd value lets confirm end entry.
   */
  public int commandIndex;

  /**
   * Scroll limit in pixels for the high-score list; other screens leave it at 0.
   */
  public int maxScroll = 0;

  /**
   * runLoop repeats while true; key handlers and backspace clear it to end the screen.
   */
  private boolean running;

  private Dialog( int mode, int screenType, char[] content,
      char[] title, BitmapFont renderer, GameCanvas owner,
      int commandIndex )
  {
    this.mode = mode;
    this.screenType = screenType;
    this.content = content;
    this.title = title;
    // Narrowed through byte, so values outside -128 to 127 wrap.
    this.commandIndex = (byte)commandIndex;
    this.renderer = renderer;
    this.owner = owner;

    // Cases 0, 1, 2 and 4 fall through to share the window layout.
    switch( screenType )
    {
    case 0: // text

    case 1: // highscores

    case 2:

    case 4: // text
      areaHeight = 266;
      areaWidth = 276;
      areaTop = 98;

      this.contentLeft = 46;
      this.contentTop = this.areaTop + 10;
      this.contentWidth = this.areaWidth - 20;
      // Middle of the window: 98 + (266 >> 1) = 231.
      this.labelY = this.areaTop + (this.areaHeight >> 1);
      break;
    case 3: // full screen text
      // When content is non-null these tiles are rebuilt below at the 352-pixel width set in this
      // case.
      tiles = renderer.buildTiles( content, contentWidth );
      // set up for near-full-screen display

      this.areaHeight = 416;
      this.areaTop = 0;
      this.contentLeft = 0;
      this.contentTop = 0;
      this.contentWidth = 352;
      break;
    // The menu needs no tiles or scroll layout, so the constructor stops here with finished set,
    // letting update pass keys to handleInput at once.
    case 6:
      finished = true;
      scrollable = false;
      return;
    }

    // the timed screen (5) and the scrolling screen (4) start unfinished
    finished = ( screenType == 5 || screenType == 4 ) ? false
        : true;
    if( screenType == 5 || screenType == 4 )
    {
      startTime = System.currentTimeMillis();
    }

    // Leaves a 10-pixel margin above and below: 266 - 20 = 246 for the window, 396 for type 3.
    this.contentHeight = this.areaHeight - 20;

    if( title != null )
    {
      // Only the high-score list moves its top 2 pixels down and shrinks by the same amount when a
      // title is given.
      if( screenType == 1 )
      {
        contentTop += 2;
        contentHeight -= 2;
      }
    }

    if( content != null )
    {
      tiles = renderer.buildTiles( content, contentWidth );
    }

    // Local total height of the content; it shadows the field, which keeps the visible height.
    int contentHeight;

    switch( screenType )
    {
    case 1: // highscores
      if( GameCanvas.highscoreEntries == null )
      {
        // drawScores shows its no-records message, which needs no scrolling.
        contentHeight = 0;
        break;
      }
      // Each entry is a 48-pixel row with a 2-pixel gap between rows; 8 entries give 8 * 48 + 7 *
      // 2 = 398.
      contentHeight = ( GameCanvas.highscoreEntries.length
          * 48 )
          + ( ( GameCanvas.highscoreEntries.length - 1 ) * 2 );

      // Overflow past the window height, 398 - 266 = 132 for 8 entries, and below 0 when the rows
      // fit.
      maxScroll = ( GameCanvas.highscoreEntries.length
          * 48 )
          + ( ( GameCanvas.highscoreEntries.length - 1 ) * 2 )
          - areaHeight;

      // When highscoreCount exceeds the loaded entries, 48 more pixels are allowed, the height
      // drawScores adds for a '. . .' gap row.
      if( GameCanvas.highscoreCount > GameCanvas.highscoreEntries.length )
      {
        maxScroll += 48;
      }

      if( maxScroll > areaHeight )
      {
        scrollable = true;
      }
      else
      {
        scrollable = false;
      }
      break;
    default:
      // Rows times row pitch minus the trailing gap: 30 rows of a 12-pixel line with a 2-pixel gap
      // give 30 * 14 - 2 = 418.
      contentHeight = ( tiles.length * ( renderer.lineHeight + renderer.lineGap ) )
          - renderer.lineGap;
    }

    this.pendingAction = -1;

    // maxScroll stays 0 for text, and for highscores it is below 0 when every row fits the
    // window.
    if( contentHeight > this.contentHeight && maxScroll >= 0 )
    {
      scrollable = true;
    }
    // With a 14-pixel row pitch 246 / 14 = 17 rows fit, and contentTop then centres them: 108 +
    // 123 - 119 = 112, plus lineGap when scrollable.
    visibleRows = this.contentHeight
        / ( renderer.lineHeight + renderer.lineGap );
    // align on row for textBox display
    this.contentTop = scrollable
        ? this.contentTop
            + ( this.contentHeight >> 1 )
            - ( ( visibleRows * ( renderer.lineHeight + renderer.lineGap ) ) >> 1 )
            + renderer.lineGap
        : this.contentTop
            + ( this.contentHeight >> 1 )
            - ( ( visibleRows * ( renderer.lineHeight + renderer.lineGap ) ) >> 1 );
  }

  /**
   * Outlines the title bar at y 54, a narrower strip under it and the 276 by 266 content window at
   * y 98 that window screens and drawScores clip to.
   */
  private static void drawFrame( Graphics g )
  {
    g.setColor( -12990985 );
    g.drawRect( 36, 54, 276, 30 );
    g.drawRect( 60, 84, 228, 14 );
    g.drawRect( 36, 98, 276, 266 );
  }

  /**
   * Boxes a menu item 30 pixels high and runs a line from each side of the box, at its vertical
   * middle, out to the window edges at x 37 and 311.
   */
  private static void drawHighlight( Graphics g, int x, int y, int width )
  {
    g.setColor( -12990985 );
    g.drawRect( x, y, width, 30 );
    g.drawLine( 37, y + 15, x, y + 15 );
    g.drawLine( x + width, y + 15, 311, y + 15 );
  }

  private final void drawMenu( Graphics g )
  {
    final int center = 176;
    final int top = 129;
    int y = top;

    final int selectH = 30;
    final int reverse = -1;

    // Half the spare height of a 30-pixel box around one text line; with reverse = -1 the
    // highlight starts that far above the text so the text sits centred in it.
    int txtOffY = ( ( selectH - GameCanvas.font.lineHeight ) >> 1 );

    g.setColor( 0xFF000000 );
    g.fillRect( 0, 0, 352, 416 );

    drawFrame( g );

    if( title != null && title.equals( "" ) == false )
    {
      renderer.drawText( g, title, 36, 54, 276, 30,
          Graphics.VCENTER | Graphics.HCENTER );
    }

    // Sound label for item 1: strings[19] when music is on, strings[20] when off.
    String sound = GameMIDlet.musicEnabled ? GameCanvas.strings[19]
        : GameCanvas.strings[20];

    for( int i = 0; i < menuCount; i++ )
    {
      // Only the middle item of a three-item menu gets the sound label.
      final boolean special = ( i == 1 && menuCount == 3 );

      if( i == cursor )
      {
        drawHighlight( g, 66, ( y + ( txtOffY * reverse ) ), 216 );
      }
      g.setClip( 0, 0, 352, 416 );
      // draw item
      if( special )
      {
        renderer.drawText( g,
            new StringBuffer().append( GameCanvas.strings[menuItems[i]] )
                .append( " " )
                .append( sound )
                .toString(), center, y, Graphics.HCENTER
                    | Graphics.TOP );
      }
      else
      {
        renderer.drawText( g, GameCanvas.strings[menuItems[i]], center, y,
            Graphics.HCENTER | Graphics.TOP );
      }

      // Items sit 40 pixels apart from y 129: 129, 169, 209.
      y += 40;
    }

    g.setClip( 0, 0, 352, 416 );

    // Footer at the bottom-left, lineHeight + 3 pixels above the bottom edge; screen types 4 and 5
    // draw the same footer.
    GameCanvas.font.drawText(
        g,
        GameCanvas.strings[32],
        2,
        416
            - ( GameCanvas.font.lineHeight + 3 ),
        Graphics.TOP | Graphics.LEFT );

  }

  /**
   * Redraws the whole screen for the current state; each branch sets its own clip and resets it to
   * the full screen before drawing outside the content area.
   */
  public final void paint( Graphics g )
  {
    switch( screenType )
    {
    case 1: // highscores
      drawScores( g );
      break;
    case 3: // full screen text
      g.setClip( 0, 0, 352, 416 );
      g.setColor( 0xFF000000 );
      g.fillRect( 0, 0, 352, 416 );

      if( title != null && title.equals( "" ) == false )
      {
        renderer.drawText( g, title, 36, 54, 276, 30,
            Graphics.VCENTER | Graphics.HCENTER );
      }
      // Clipping to the content area cuts partly scrolled rows at its edges.
      g.setClip( contentLeft, contentTop, contentWidth, contentHeight );

      switch( mode )
      {
      case 0:
      case 1:
      case 2:
        if( scrollable )
        {
          // The first row is scrollOffset / pitch and drawing is shifted up by the remainder:
          // offset 30 with pitch 14 starts at row 2, placed 2 pixels above contentTop.
          renderer.drawTileMap( g, content, tiles, contentLeft,
              contentTop
                  - scrollOffset
                      % ( renderer.lineHeight + renderer.lineGap ),
              contentWidth - 5, 1, scrollOffset
                  / ( renderer.lineHeight + renderer.lineGap ),
              visibleRows );
        }
        else
        {
          renderer.drawText( g, content, contentLeft, contentTop,
              contentWidth, contentHeight, Graphics.VCENTER
                  | Graphics.HCENTER );
        }
        break;
      // Name-entry text is top-aligned rather than centred.
      case 4:
        renderer.drawText( g, content, contentLeft, contentTop,
            contentWidth, contentHeight, Graphics.HCENTER
                | Graphics.TOP );
        break;
      }

      g.setClip( 0, 0, 352, 416 );

      switch( mode )
      {
      case 4:
        // Name-entry box at labelY showing the typed name across the full width.
        g.drawRect( 36, labelY, 276, 15 );
        renderer.drawText( g,
            GameCanvas.nameBuffer.toString(), 4, labelY,
            344, 16, Graphics.VCENTER
                | Graphics.HCENTER );
      }

      if( scrollable )
      {
        drawBottomChevrons( g, -13925469 );
      }

      if( mode != 2 ) GameCanvas.drawUnlockIcons( g,
          commandIndex );

      break;
    case 4: // full screen scrolling text over an image
      g.setClip( 0, 0, 352, 416 );
      g.setColor( 0xFF000000 );
      g.fillRect( 0, 0, 352, 416 );

      // Screens 4 and 5 need overlayImage, which only runScreenWithImage assigns before the loop;
      // the image is centred vertically at (416 - height) / 2.
      g.drawImage( overlayImage, 0,
          ( 416 - overlayImage.getHeight() ) >> 1,
          Graphics.TOP | Graphics.LEFT );

      // Drawn as a tile map even when not scrollable, since type 4 scrolls itself in update.
      renderer.drawTileMap(
          g,
          content,
          tiles,
          contentLeft,
          contentTop
              - scrollOffset
                  % ( renderer.lineHeight + renderer.lineGap ),
          contentWidth - 5,
          1,
          scrollOffset
              / ( renderer.lineHeight + renderer.lineGap ),
          visibleRows );

      GameCanvas.font.drawText(
          g,
          GameCanvas.strings[32],
          2,
          416
              - ( GameCanvas.font.lineHeight + 3 ),
          Graphics.TOP | Graphics.LEFT );

      break;
    case 5: // Game Over
      g.setClip( 0, 0, 352, 416 );
      g.setColor( 0xFF000000 );
      g.fillRect( 0, 0, 352, 416 );
      g.drawImage( overlayImage, 0,
          ( 416 - overlayImage.getHeight() ) >> 1,
          Graphics.TOP | Graphics.LEFT );

      GameCanvas.font.drawText(
          g,
          "GAME OVER",
          0,
          0,
          352,
          416,
          Graphics.VCENTER | Graphics.HCENTER );

      GameCanvas.font.drawText(
          g,
          GameCanvas.strings[32],
          2,
          416
              - ( GameCanvas.font.lineHeight + 3 ),
          Graphics.TOP | Graphics.LEFT );
      break;

    case 6:
      drawMenu( g );
      break;

    default:
      g.setClip( 0, 0, 352, 416 );
      // window frame
      drawFrame( g );

      if( title != null && title.equals( "" ) == false )
      {
        renderer.drawText( g, title, 36, 54, 276, 30,
            Graphics.VCENTER | Graphics.HCENTER );
      }

      // Same rectangle as the frame's content window.
      g.setClip( 36, 98, 276, 266 );

      switch( mode )
      {
      case 0:
      case 1:
      case 2:
        if( scrollable )
        {
          renderer.drawTileMap( g, content, tiles, contentLeft,
              contentTop
                  - scrollOffset
                      % ( renderer.lineHeight + renderer.lineGap ),
              contentWidth, 1, scrollOffset
                  / ( renderer.lineHeight + renderer.lineGap ),
              visibleRows );
        }
        else
        {
          renderer.drawText( g, content, contentLeft, contentTop,
              contentWidth, contentHeight, Graphics.VCENTER
                  | Graphics.HCENTER );
        }
        break;
      case 4:
        renderer.drawText( g, content, contentLeft, contentTop,
            contentWidth, contentHeight, Graphics.HCENTER
                | Graphics.TOP );
        break;
      }

      g.setClip( 0, 0, 352, 416 );

      switch( mode )
      {
      case 4:
        g.drawRect( 36, labelY, 276, 15 );
        renderer.drawText( g,
            GameCanvas.nameBuffer.toString(), 4, labelY,
            344, 16, Graphics.VCENTER
                | Graphics.HCENTER );
        break;
      }

      if( scrollable )
      {
        drawBottomChevrons( g, -13925469 );
      }

      if( mode != 2 ) GameCanvas.drawUnlockIcons( g,
          commandIndex );

      break;
    }
  }

  /**
   * Draws two small five-row triangles side by side near the bottom edge, the left one pointing up
   * and the right one down, and leaves the clip at the full screen.
   */
  public static final void drawBottomChevrons( Graphics g,
      int color )
  {
    g.setColor( color );
    g.setClip( 0, 0, 352, 416 );
    for( int i = 0; i < 5; i++ )
    {
      // Widths 9, 7, 5, 3, 1 shrink each row; at i = 0, col = ((352 - 11) >> 1) - 4 = 166.
      int width = 9 - ( i << 1 );
      int col = ( ( 352
          - ( ( width + 2 ) ) ) >> 1 ) - 4;
      // Left triangle, widest at y 381 and narrowing upward to y 377.
      g.drawLine( col, ( 416 - 40 )
          - i + 5, col + width, ( 416 - 40 )
          - i + 5 );
      // Right triangle, 11 pixels further right, widest at y 376 and narrowing downward to y 380.
      g.drawLine( col + 11, ( 416 - 40 )
          + i, col + width + 11, ( 416 - 40 )
          + i );
    }
  }

  /**
   * Draws the high-score rows shifted up by scrollOffset inside the content window, or a centred
   * NO RECORDS message when no entries are loaded.
   */
  private void drawScores( Graphics g )
  {
    // window frame
    g.setClip( 0, 0, 352, 416 );
    drawFrame( g );

    if( title != null && title.equals( "" ) == false )
    {
      renderer.drawText( g, title, 36, 54, 276, 30,
          Graphics.VCENTER | Graphics.HCENTER );
    }

    int top = 98;
    // Starts at 0 so a first entry ranked 1 gets no gap row.
    int lastRank = 0;
    int left = 36;

    if( GameCanvas.highscoreEntries == null )
    {
      GameCanvas.font.drawText( g, "NO RECORDS", 0, 0,
          352, 416,
          Graphics.VCENTER | Graphics.HCENTER );
    }
    else
    {
      top -= scrollOffset;

      g.setClip( left, 98, 276, 266 );

      for( int i = 0; i < GameCanvas.highscoreEntries.length; i++ )
      {
        g.setColor( -12990985 );
        g.drawRect( left, top, 276, 48 );
        int rank = GameCanvas.highscoreEntries[i].rank;
        // gap between ranks
        if( rank > lastRank + 1 )
        {
          // For ranks 1, 2, 3 then 17, a '. . .' row is drawn in the current box and the entry
          // moves 48 pixels down.
          String dots = ". . .";
          GameCanvas.font.drawText( g, dots, left, top,
              276, 48,
              Graphics.VCENTER | Graphics.HCENTER );
          top += 48;
        }
        String name = GameCanvas.highscoreEntries[i].code;
        String id = GameCanvas.highscoreEntries[i].name;
        long score = GameCanvas.highscoreEntries[i].score;

        // highlight the current player's entry
        boolean myEntry = GameMIDlet.login.toString().equals( id );

        // The entry whose name field equals GameMIDlet.login gets a full-width fill, cut to the
        // window by the clip.
        if( myEntry )
        {
          g.setColor( -15376720 );
          g.fillRect( 0, top, 352, 48 );
        }

        // rank
        GameCanvas.font.drawText( g, Integer.toString(
            rank ), 46, top + 3,
            60, 8, Graphics.VCENTER
                | Graphics.HCENTER );

        // name
        GameCanvas.font.drawText( g, name, 136, top + 3, 36, 8,
            Graphics.VCENTER | Graphics.HCENTER );
        // id
        GameCanvas.font.drawText( g, id, 116, top + 14, 120, 8,
            Graphics.VCENTER | Graphics.HCENTER );
        // score
        GameCanvas.font.drawText( g, new StringBuffer().append( "" ).append(
            score ).toString(), 310, top + 3,
            Graphics.TOP | Graphics.RIGHT );

        lastRank = rank;
        // Same 48 + 2 pitch the constructor uses for contentHeight and maxScroll.
        top += 48 + 2;
      }

    }

    if( scrollable )
    {
      drawBottomChevrons( g, -13925469 );
    }

    if( mode != 2 ) GameCanvas.drawUnlockIcons( g,
        commandIndex );

  }

  /**
   * Installs a new Dialog as owner.dialog, blocks in runLoop until a handler clears running, then
   * clears owner.dialog and returns selection.
   */
  public static final int runScreen( int mode, int screenType,
      char[] content, char[] title, BitmapFont renderer,
      GameCanvas owner, int commandIndex )
  {
    owner.dialog = new Dialog( mode, screenType, content, title,
        renderer, owner, commandIndex );

    owner.dialog.runLoop();

    int result = owner.dialog.selection;

    owner.dialog = null;
    GameScene.triggerPressure();

    return result;
  }

  /**
   * Same as runScreen but sets overlayImage before the loop, as screen types 4 and 5 need.
   */
  public static final int runScreenWithImage( int mode,
      int screenType, char[] content, char[] title,
      BitmapFont renderer, GameCanvas owner, int commandIndex,
      Image overlayImage )
  {
    owner.dialog = new Dialog( mode, screenType, content, title,
        renderer, owner, commandIndex );

    owner.dialog.overlayImage = overlayImage;

    owner.dialog.runLoop();

    int result = owner.dialog.selection;

    owner.dialog = null;
    GameScene.triggerPressure();

    return result;
  }

  /**
   * Runs a name-entry window (mode 4, type 2) on the shared GameCanvas.nameBuffer, emptied first,
   * and returns its text; the result is empty when backspace on an empty buffer ends the loop.
   */
  public static final String runTextInput( char[] content,
      char[] title, BitmapFont renderer, GameCanvas owner )
  {
    GameCanvas.nameEntryMode = true;

    if( GameCanvas.nameBuffer.length() > 0 )
    {
      GameCanvas.nameBuffer.delete( 0,
          GameCanvas.nameBuffer.length() );
    }

    // commandIndex 4 matches the value update assigns for an empty name.
    owner.dialog = new Dialog( 4, 2, content, title, renderer,
        owner, 4 );

    owner.dialog.runLoop();

    GameCanvas.nameEntryMode = false;

    owner.dialog = null;
    GameScene.triggerPressure();

    return GameCanvas.nameBuffer.toString();
  }

  /**
   * Shows a mode 2 text window while task runs: it paints once, then waits in join with no input
   * loop, so the screen stays as first drawn.
   */
  public static void runLoading( char[] content,
      BitmapFont renderer, Thread task, GameCanvas onscreen )
      throws Exception

  {
    onscreen.dialog = new Dialog( 2, 0, content, "".toCharArray(),
        renderer, onscreen, -1 );

    onscreen.repaint();
    // serviceRepaints makes the paint finish before join blocks this thread.
    onscreen.serviceRepaints();

    task.join();

    onscreen.dialog = null;

    System.gc();
  }

  /**
   * One fixed step: timers and auto-scroll, name-entry command state, key handling once finished,
   * then held-key scrolling.
   */
  private void update()
  {
    switch( screenType )
    {
    case 4:
      // Type 4 scrolls one pixel per step until scrollDown reaches the limit and sets finished.
      scrollDown();
      break;
    case 5:
      long currentTime = System.currentTimeMillis();
      long elapsedTime = currentTime - startTime;

      // After 2000 ms finished is set, so handleGameKeys runs in this same step.
      if( elapsedTime > 2000 )
      {
        finished = true;
      }
      break;
    }

    switch( mode )
    {
    case 4:
      // Name length picks the command: 4 for none, 8 for one or two characters, 9 for three or
      // more; only 9 is odd, so confirm works from three characters.
      if( GameCanvas.nameBuffer.length() == 0 )
      {
        commandIndex = 4;
      }
      else if( GameCanvas.nameBuffer.length() < 3 )
      {
        commandIndex = 8;
      }
      else if( GameCanvas.nameBuffer.length() >= 3 )
      {
        commandIndex = 9;
      }
      break;
    }

    if( finished )
    {
      switch( screenType )
      {
      case 6: // menu
        handleInput();
        break;
      default:
        handleGameKeys();
        break;
      }
    }

    // Continues a held scroll one pixel per step; after a tap handleGameKeys has already moved one
    // pixel, so that first step moves two.
    if( scrollable )
    {
      if( pendingAction == 1 )
      {
        scrollUp();
      }
      else if( pendingAction == 2 )
      {
        scrollDown();
      }
    }
  }

  /**
   * Menu keys: up stops at the first item while down wraps from the last item to the first;
   * confirm and back end the loop with a selection that depends on mode.
   */
  private final void handleInput()
  {
    // up
    if( GameCanvas.keyTaps[0] > 0
        || GameCanvas.keyTaps[9] > 0 )
    {

      cursor--;

      if( cursor < 0 )
      {
        cursor = 0;
      }
    }
    // down
    else if( GameCanvas.keyTaps[1] > 0
        || GameCanvas.keyTaps[15] > 0 )
    {
      // With three items, cursor 2 becomes (2 + 1) % 3 = 0.
      cursor = ( cursor + 1 ) % menuCount;
    }

    if( GameCanvas.keyTaps[5] > 0
        || GameCanvas.keyTaps[4] > 0
        || GameCanvas.keyTaps[12] > 0 )
    {
      // Mode 0 ends with selection left at 0, mode 1 returns 1, and mode 5 returns the cursor
      // index except on the sound item.
      switch( mode )
      {
      case 1:
        selection = 1;
        running = false;
        break;
      case 0:
        running = false;
        break;
      case 5:
        if( menuCount == 3 && cursor == 1 )
        { // sound toggle item
          // Toggles music without closing the menu, keeping SoundManager.enabled equal to the
          // flag.
          GameMIDlet.musicEnabled = !GameMIDlet.musicEnabled;
          SoundManager.getInstance().enabled = GameMIDlet.musicEnabled;
          if( GameMIDlet.musicEnabled )
          {
            SoundManager.getInstance().startPlayer(
                GameCanvas.gameMusicId );
          }
          else
          {
            SoundManager.getInstance().stopAll();
          }
        }
        else
        {
          selection = cursor;
          running = false;
        }
        break;
      }

    }

    if( GameCanvas.keyTaps[6] > 0 )
    {
      // Back returns 2 in mode 1 and 0 in mode 5, the same value as choosing the first menu item.
      switch( mode )
      {
      case 0:
        running = false;
        break;
      case 1:
        selection = 2;
        running = false;
        break;
      case 5:
        selection = 0;
        running = false;
        break;
      }
    }

  }

  /**
   * Keys for every non-menu screen once finished: scroll taps, confirm, back, and a counted delete
   * key for name entry.
   */
  private void handleGameKeys()
  {
    // stop scrolling when no scroll key is held
    if( scrollable && GameCanvas.keyDown[0] == false
        && GameCanvas.keyDown[9] == false
        && GameCanvas.keyDown[1] == false
        && GameCanvas.keyDown[15] == false )
    {
      // Clears the held scroll so update stops moving once all four scroll keys are released.
      pendingAction = -1;
    }

    // up
    if( scrollable && ( GameCanvas.keyTaps[0] > 0
        || GameCanvas.keyTaps[9] > 0 ) )
    {
      pendingAction = 1;
      scrollUp();
    }
    // down
    else if( scrollable && ( GameCanvas.keyTaps[1] > 0
        || GameCanvas.keyTaps[15] > 0 ) )
    {
      pendingAction = 2;
      scrollDown();
    }

    if( GameCanvas.keyTaps[5] > 0
        || GameCanvas.keyTaps[4] > 0
        || GameCanvas.keyTaps[12] > 0 )
    {
      switch( mode )
      {
      case 0:
        selection = 1;
        running = false;
        break;
      case 1:
        selection = 1;
        running = false;
        break;
      case 4: // done typing
        // Only an odd commandIndex ends entry, which update sets for names of three or more
        // characters.
        if( ( commandIndex & 1 ) == 1 )
        {
          running = false;
        }
        break;
      }
    }

    if( GameCanvas.keyTaps[6] > 0 )
    {
      switch( mode )
      {
      case 1:
        selection = 2;
        running = false;
        break;
      case 4: // backspace
        backspace();
        break;
      }
    }

    // Each queued tap of key 19 deletes one character, draining its count to 0.
    while( GameCanvas.keyTaps[19] > 0 )
    {
      backspace();
      GameCanvas.keyTaps[19]--;
    }
  }

  /**
   * Deletes the last typed character; on an empty buffer it ends the loop instead, which cancels
   * name entry.
   */
  private void backspace()
  {
    if( GameCanvas.nameBuffer.length() > 0 )
    {
      GameCanvas.nameBuffer.deleteCharAt(
          GameCanvas.nameBuffer.length() - 1 );
    }
    else
    {
      running = false;
    }
  }

  private void scrollDown()
  {
    scrollOffset++;
    switch( screenType )
    {
    case 1: // highscores
      // Clamps at maxScroll, which the constructor derives from the entry count.
      if( scrollOffset >= maxScroll )
      {
        scrollOffset = maxScroll;
      }
      break;
    default:
      // The scroll limit is (rows - visibleRows) * row height, for example (30 - 17) * 14 = 182,
      // and 0 for a text that fits. Reaching it sets finished, which lets a scrolling screen take
      // keys.
      if( scrollOffset >= ( ( tiles.length - visibleRows )
          * ( renderer.lineHeight + renderer.lineGap ) ) )
      {
        scrollOffset = Math.max( 0, ( tiles.length - visibleRows )
            * ( renderer.lineHeight + renderer.lineGap ) );
        finished = true;
      }
      break;
    }
  }

  /**
   * Moves one pixel up, never below 0, and leaves finished unchanged.
   */
  private void scrollUp()
  {
    scrollOffset--;
    if( scrollOffset < 0 )
    {
      scrollOffset = 0;
    }
  }

  /**
   * Fixed-step loop: time from GameCanvas.frameDelta accumulates, and each full 30 units runs one
   * step of key sampling and update, repeating to catch up after a slow frame.
   */
  private void runLoop()
  {
    GameCanvas.lastFrameTime = System.currentTimeMillis();
    // Reset so time spent before the screen opened does not cause a burst of steps.
    GameCanvas.frameAccumulator = 0;
    running = true;
    while( running )
    {
      GameCanvas.frameUpdated = false;
      GameCanvas.frameAccumulator += GameCanvas.frameDelta();

      // Checking running stops the catch-up once a step ends the screen, so no further keys are
      // handled after the choice.
      while( GameCanvas.frameAccumulator > 30
          && running )
      {
        GameCanvas.updateKeyTaps();
        GameCanvas.frameUpdated = true;
        update();
        GameCanvas.frameAccumulator -= 30;
      }

      // Repaints only when at least one step ran; serviceRepaints waits for the paint to finish.
      if( GameCanvas.frameUpdated )
      {
        owner.repaint();
        owner.serviceRepaints();
      }

      try
      {
        // Short sleep between polls; an interrupt is printed and the loop keeps going.
        Thread.sleep( 5 );
      }
      catch( InterruptedException e )
      {
        e.printStackTrace();
      }
    }

  }
}
