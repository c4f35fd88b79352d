package unnamed;

/**
 * Tuning values for one fighter's random choices.
 */
public final class AttackTimings {
  public int rangeNear;

  public int rangeMid;

  public int rangeFar;

  public int thresholdA;

  public int thresholdB;

  public int speed;

  public int cooldown;

  public int stepLimit;

  public int thresholdC;

  public int thresholdD;

  public int thresholdE;

  public int thresholdF;

  public AttackTimings(int rangeNear, int rangeMid, int rangeFar, int thresholdA, 
      int thresholdBOffset, int speed, int cooldown, int stepLimit, 
      int thresholdC, int thresholdDOffset, int thresholdEOffset, int thresholdF) {
    this.rangeNear = rangeNear;
    this.rangeMid = rangeMid;
    this.rangeFar = rangeFar;
    this.thresholdA = thresholdA;
    // Thresholds are stored cumulatively, so each offset widens a band. For example, A = 40 with
    // offset 30 gives B = 70.
    this.thresholdB = this.thresholdA + thresholdBOffset;
    this.speed = speed;
    this.cooldown = cooldown;
    this.stepLimit = stepLimit;
    this.thresholdC = thresholdC;
    // D and E build on C, so non-negative offsets keep C <= D <= E, which the strike bands in
    // decideAction assume.
    this.thresholdD = this.thresholdC + thresholdDOffset;
    this.thresholdE = this.thresholdD + thresholdEOffset;
    this.thresholdF = thresholdF;
  }
}
