/*
 * Holds one fighter's attributes as GameDataLoader reads them: the name createFighter looks up,
 * the script it passes to playAnimation, and two combo plans kept as digit strings.
 */
package unnamed;

/* fighter attributes */

public final class FighterDef {
  public String name;
  public String script;
  public String firstPlanDigits, secondPlanDigits; // default digits

  /* initialization */

  public FighterDef(String name, String script, String firstPlan, String secondPlan, int x, int y) {
    this.name = name;
    this.script = script;
    firstPlanDigits = firstPlan;
    secondPlanDigits = secondPlan;
  }

} // class FighterDef
