/*
 * Pairs a label with a value for the debug overlay to show on each frame.
 */
package unnamed;

/**
 * A labelled value that DebugOverlay draws as ":label=value".
 */
public interface DebugEntry {

	public String getLabel();

	public Object getValue();
}
