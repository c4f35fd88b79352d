/*
 * Holds a name and value pair with a numeric id.
 */
package unnamed;

public final class Tag {
	public String name;
	public String value;
	public int id;

	public Tag(String name, String value, int id)
	{
		this.name=name;
		this.value=value;
		this.id=id;
	}
}
