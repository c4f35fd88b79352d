package unnamed;

/**
 * One behaviour of a computer fighter: the level it is picked by, its health, skill and strike
 * damage, and the bounds that its rolls of 0 to 99 are compared with.
 */
public final class AttackTimings {
  public int level;

  public int health;

  public int skill;

  public int attackBelow;

  public int blockBelow;

  public int strike1Damage;

  public int strike2Damage;

  public int strike3Damage;

  public int strike1Below;

  public int strike2Below;

  public int strike3Below;

  public int block1Below;

  public AttackTimings(int level, int health, int skill, int attackBelow, 
      int blockBand, int strike1Damage, int strike2Damage, int strike3Damage, 
      int strike1Below, int strike2Band, int strike3Band, int block1Below) {
    this.level = level;
    this.health = health;
    this.skill = skill;
    this.attackBelow = attackBelow;
    // Bounds are stored cumulatively, so each band widens the one before. For example,
    // attackBelow 40 with blockBand 30 gives blockBelow 70.
    this.blockBelow = this.attackBelow + blockBand;
    this.strike1Damage = strike1Damage;
    this.strike2Damage = strike2Damage;
    this.strike3Damage = strike3Damage;
    this.strike1Below = strike1Below;
    // strike2Below and strike3Below build on strike1Below, so non-negative bands keep the three
    // in order, which the strike bands in decideAction assume.
    this.strike2Below = this.strike1Below + strike2Band;
    this.strike3Below = this.strike2Below + strike3Band;
    this.block1Below = block1Below;
  }
}
