package unnamed;

/* fighter attributes */

public final class FighterDef {
  public String name;
  public String script;
  /**
   * Stored as strings of decimal digits; the leading digit is the count of digits after it.
   */
  public String hpDigits, attackDigits; // default digits

  /* initialization */

  public FighterDef(String name, String script, String hp, String adigits, int jmp, int jmpv) {
    this.name = name;
    this.script = script;
    hpDigits = hp;
    attackDigits = adigits;
  }

} // class FighterDef
