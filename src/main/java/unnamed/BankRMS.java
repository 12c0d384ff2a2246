package unnamed;

/** The save record under the name BookScreen uses. */
public class BankRMS extends Player2 {}
