/*
 * Keeps up to 24 MMAPI Players for sound files and plays or stops them by slot index. getInstance
 * lazily creates one shared manager. addPlayer maps a file extension to a MIME type, checks it
 * against the device's supported content types, loads the file through ResourceLoader, realizes a
 * Player on the bytes and stores it in the next slot, returning that index. startPlayer moves a
 * slot's Player through the MMAPI states to started while enabled is true, stopAll stops each
 * slot, and playerUpdate stops a Player that reports end of media.
 */
package game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager implements PlayerListener
{

  /**
   * Slot count; valid indices are 0 to 23.
   */
  private final static int SOUND_LIMIT = 24;

  private static SoundManager instance;

  /**
   * One flag each for MIDI, WAV, MP3 and AMR, filled by initSupportedTypes.
   */
  private boolean[] supportedTypes = { false, false, false, false };

  /**
   * Field initializers run before the constructor body, so this list is ready when
   * initSupportedTypes reads it; null asks for the types of every protocol.
   */
  private String[] contentTypes = Manager
      .getSupportedContentTypes( null );

  private Player[] players;
  /**
   * Last filled slot, -1 while empty; slots fill in order and this class never empties one.
   */
  private byte playerIndex;
  /**
   * When false startPlayer does nothing; stopAll still works.
   */
  public boolean enabled;

  public SoundManager()
  {
    playerIndex = -1;
    players = new Player[SOUND_LIMIT];
    enabled = true;
    initSupportedTypes();
  }

  public static final SoundManager getInstance()
  {
    if( instance == null )
    {
      instance = new SoundManager();
    }
    return instance;
  }

  /**
   * Returns the new slot index, or -1 for a null path, an unknown or unsupported extension, a full
   * table or a Player that failed to open.
   */
  public final byte addPlayer( String path )
  {
    byte index = -1;

    if( path != null )
    {
      String contentType = getContentType( path );
      // A player is only opened while a slot is free, so none is left unstored.
      if( contentType != null && isSupportedType( contentType )
          && playerIndex < SOUND_LIMIT - 1 )
      {
        Player player = openPlayer( path, contentType );
        if( player != null )
        {
          index = ++playerIndex;
          players[playerIndex] = player;
          // Plays once per start.
          players[playerIndex].setLoopCount( 1 );
        }
      }
    }
    return index;
  }

  public final void startPlayer( int iSound )
  {
    // The range check lets an empty slot through; preparePlayer ignores a null Player.
    if( enabled && iSound >= 0 && iSound < SOUND_LIMIT )
    {
      preparePlayer( players[iSound] );
    }
  }

  private final boolean isSupportedType( String type )
  {
    // Exact string match against the device list.
    int max = contentTypes.length;
    for( int i = 0; i < max; i++ )
    {
      if( type.equals( contentTypes[i] ) )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Populates the local supportedTypes array with boolean values that correspond
   * to device supported content types.
   */
  private final void initSupportedTypes()
  {
    for( int i = 0; i < supportedTypes.length; i++ )
    {
      String type;
      switch( i )
      {
      case 0:
        type = "audio/midi";
        break;
      case 1:
        type = "audio/wav";
        break;
      case 2:
        type = "audio/mp3";
        break;
      default:
        type = "audio/amr";
        break;
      }
      supportedTypes[i] = isSupportedType( type );
    }
  }

  /**
   * Maps the extension after the last dot, lower-cased, so 'theme.MID' gives '.mid' and then
   * 'audio/midi'; no dot or an unlisted extension gives null.
   */
  private static String getContentType( String filePath )
  {
    int nIndex = filePath.lastIndexOf( '.' );
    if( nIndex < 0 )
    {
      return null;
    }
    String szType = filePath.substring( nIndex ).toLowerCase();

    if( szType.equals( ".mid" ) )
    {
      return "audio/midi";
    }
    else if( szType.equals( ".wav" ) )
    {
      return "audio/wav";
    }
    else if( szType.equals( ".amr" ) )
    {
      return "audio/amr";
    }
    else if( szType.equals( ".mp3" ) )
    {
      return "audio/mp3";
    }
    else if( szType.equals( ".mp4" ) )
    {
      return "audio/mp4";
    }
    else
    {
      return null;
    }
  }

  /**
   * Moves a Player forward and recurses until it starts: from UNREALIZED it realizes and
   * prefetches, and the recursive call sees PREFETCHED and starts it. A started Player is left as
   * is, so repeated calls do not restart it, and any exception leaves it in the state reached.
   */
  private final void preparePlayer( Player player )
  {
    if( player != null )
    {
      try
      {
        switch( player.getState() )
        {
        case Player.UNREALIZED:
          player.realize();
          player.prefetch();
          preparePlayer( player );
          break;

        case Player.REALIZED:
          player.prefetch();
          preparePlayer( player );
          break;

        case Player.PREFETCHED:
          player.start();
          break;

        case Player.STARTED:
          break;
        }
      }
      catch( Exception e )
      {
        return;
      }
    }
  }

  /**
   * Calls stop repeatedly until the Player leaves STARTED, ignoring each failure.
   */
  private static void stopPlayer( Player player )
  {
    if( player != null )
    {
      while( player.getState() == Player.STARTED )
      {
        try
        {
          player.stop();
        }
        catch( Exception e )
        {
        }
      }
    }
  }

  public final void stopAll()
  {
    for( int i = 0; i < SOUND_LIMIT; i++ )
    {
      Player p = players[i];
      stopPlayer( p );
    }
  }

  /**
   * Reads a sample file into a realized Player
   *
   * @param source -
   *          The resource path of the media
   * @param contentType -
   *          The type of content contained in the source
   * @return Player -
   *         A realized Player, or null if it fails
   */
  private static Player openPlayer( String source,
      String contentType )
  {
    Player player = null;

    try
    {
      // Read the data and realize a player on it
      byte[] data = ResourceLoader.getInstance().loadBytes( source );
      ByteArrayInputStream stream;
      // The whole file is held in memory and the Player reads from that byte stream.
      player = Manager
          .createPlayer( stream = new ByteArrayInputStream( data ),
              contentType );
      player.realize();
    }
    catch( Exception e )
    {
      // A Player created before the failure is closed and null is returned instead.
      if( player != null )
      {
        player.close();
        player = null;
      }
    }
    return player;

  }

  /**
   * Stops a Player when it reports END_OF_MEDIA, comparing the event by reference; other events
   * and stop failures are ignored.
   */
  public final void playerUpdate( Player player, String event,
      Object eventData )
  {
    if( event == PlayerListener.END_OF_MEDIA )
    {
      try
      {
        player.stop();
      }
      catch( Exception error )
      {
        return;
      }
      return;
    }
  }

}
