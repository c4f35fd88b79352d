/*
 * Plays one MIDI track at a time from bundled resources through the MIDP media API. play stops the
 * current track, loads the requested one into a new Player and starts it; replay restarts
 * currentTrack, and stop halts and closes the player only while a track is marked playing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {

  public Player player;

  public InputStream stream;

  public String basePath;

  public boolean playing;

  public int currentTrack;

  public MusicPlayer() {
    player = null;
    basePath = "/ru/QuabeTix/Fighting/res/";
    playing = false;
    currentTrack = 0;
  }

  /* load one file */

  private void loadTrack(int track) {
    try {
      // Tracks 0 to 5 map to fixed files; any other number, negative included, falls to Death.mid.
      if(track == 0) stream = getClass().getResourceAsStream(basePath + "Marine.mid");
      else if(track == 1) stream = getClass().getResourceAsStream(basePath + "Coast.mid");
      else if(track == 2) stream = getClass().getResourceAsStream(basePath + "Spanish.mid");
      else if(track == 3) stream = getClass().getResourceAsStream(basePath + "French.mid");
      else if(track == 4) stream = getClass().getResourceAsStream(basePath + "English.mid");
      else if(track == 5) stream = getClass().getResourceAsStream(basePath + "Victory.mid");
      else stream = getClass().getResourceAsStream(basePath + "Death.mid");
      player = Manager.createPlayer(stream, "audio/midi");
      // Tracks below 5 loop forever with count -1; track 5 and above play once.
      if(track < 5) player.setLoopCount(-1); else player.setLoopCount(1);
      // currentTrack changes only after the player is created, so a failed load keeps the old
      // value for replay.
      currentTrack = track;
    } catch(IOException ioe) {
      return;
    } catch(MediaException me) {
      return;
    }
  }

  /* play music file */

  public final void play(int track) {
    // Stops and closes the track still playing before the next one is loaded.
    stop();
    loadTrack(track);
    try {
      player.start();
    } catch(MediaException me) {}
    // playing is set even when start fails, so the next stop still closes the player.
    playing = true;
  }

  /* replay current audio track */

  public final void replay() {
    play(currentTrack);
  }

  /* stop playing and close all tracks */

  public final void stop() {
    // Does nothing unless play ran since the last stop, which keeps an already closed player from
    // being closed again.
    if(!playing) return;
    playing = false;
    try {
      if(player != null) {
        player.stop();
      }
    } catch(MediaException me) {
    } catch(IllegalStateException ise) {}
    try {
      player.close();
    } catch(IllegalStateException ise) {}
  }

} // class MusicPlayer
