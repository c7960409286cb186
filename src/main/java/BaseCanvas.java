import javax.microedition.lcdui.Canvas;

/**
 * The full-screen Canvas that GameCanvas draws on; paint and the key handlers live there.
 */
public abstract class BaseCanvas extends Canvas {
}
