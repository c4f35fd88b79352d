/*
 * Loads one of four WAV resources, chosen by index, into a media Player that play starts and stop
 * halts. The playing flag is already true after construction, so stop works before any play, and
 * it is false only after a stop. Load errors are swallowed, and player stays null if createPlayer
 * fails.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundEffect {
	public Player player = null;
	public InputStream is = null;
	public boolean playing;
	public String dir = "/ru/QuabeTix/Fighting/res/";

	public SoundEffect(int index)
	{
		playing = true;
		load(index);
	}

	private void load(int index)
	{
		try {

			// Выбор звука по индексу
			if(index==0)		is = this.getClass().getResourceAsStream(dir+"pain_03.wav");
			else if(index==1)	is = this.getClass().getResourceAsStream(dir+"pain_02.wav");
			else if(index==2)	is = this.getClass().getResourceAsStream(dir+"woman_pain_02.wav");
			else if(index==3)	is = this.getClass().getResourceAsStream(dir+"sword_sword.wav");

			// An index other than 0 to 3 leaves is null here.
			player = Manager.createPlayer(is, "audio/x-wav");
			// Realizing at load time means the player already holds its resources before the first
			// start.
			player.realize();
		} catch(IOException io) {} catch(MediaException m) {}
	}
    public final void play(){
		try{
            player.start();
        } catch(MediaException ex){}
        playing = true;
    }
    public final void stop(){
		if(playing)
		{
			try{
	            player.stop();
	        } catch(MediaException ex){}
	        playing = false;
        }
    }
}
