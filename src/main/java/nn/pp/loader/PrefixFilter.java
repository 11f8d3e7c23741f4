/*
 * Accepts file names that start with the prefix and end with the current OS library extension, as
 * NativeLoader's cleanup needs.
 */
package nn.pp.loader;

import java.io.File;
import java.io.FilenameFilter;

final class PrefixFilter implements FilenameFilter{
	private String prefix;

	PrefixFilter(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public final boolean accept(File dir, String name) {
		try {
			if (name.startsWith(this.prefix) && name.endsWith(NativeLoader.getLibraryExtension())) 
				return true;
		} catch (Exception e) {
			// On an unsupported OS the extension lookup throws, so nothing matches.
			return false;
		}
		return false;
	}

}
