package cn.galvevio.youxi.util;

import java.io.IOException;

/**
 * A serializable type provides functionality to write itself using a {@link Output} and to read itself using a
 * {@link Input}.
 */
public interface Serializable {
	/** Writes the data that describes this instance to the given output. */
	public void serialize(Output output) throws IOException;

	/**
	 * Reads the data that describes this instance from the given input, overwriting all instance data as needed. The
	 * serialization must be compatible with this instance i.e. the same type and id.
	 */
	public void deserialize(Input input) throws IOException;
}
