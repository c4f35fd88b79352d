/*
 * Holds a piece of text with the x and y where it is placed.
 */
package unnamed;

public final class Label{
    public String text;
    public int x;
    public int y;

    public Label(String text, int x, int y){
        this.text=text;
        this.x=x;
        this.y=y;
    }
}
