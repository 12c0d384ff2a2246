package unnamed;

/**
 * The page under the name that GameScreen and some BookScreen parts use; every page is one.
 */
public class Widget extends Page {
}
