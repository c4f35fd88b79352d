/*
 * Holds one line of dialogue: who says it, its text and a mood value.
 */
package unnamed;

public final class Dialogue{
    public String speaker;
    public String line;
    public int mood;

    public Dialogue(String speaker, String line, int mood){
        this.speaker=speaker;
        this.line=line;
        this.mood=mood;
    }
}
