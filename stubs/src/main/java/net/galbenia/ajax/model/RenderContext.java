/* Stand-in for the host web framework: one rendering of modules, with the ids already written. */
package net.galbenia.ajax.model;

import java.util.HashSet;
import java.util.Set;

public class RenderContext {
    final Set<String> written = new HashSet<String>();
}
